// Stand-in for the support library's Fragment under its own name; the activities hold it as an l.
package android.support.v4.app;

public class Fragment extends l {
}
