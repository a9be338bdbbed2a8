// Stand-in for the support library's ActionBar; hands on to the framework's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setTitle */
    public void a(int resId) {
        bar.setTitle(resId);
    }

    /** hide */
    public void b() {
        bar.hide();
    }
}
