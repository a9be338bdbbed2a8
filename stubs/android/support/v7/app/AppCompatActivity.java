// Stand-in for the support library's AppCompatActivity; its action bar accessor g() hands on to the framework's action bar.
package android.support.v7.app;

import android.support.v4.app.m;

public class AppCompatActivity extends m {

    /** getSupportActionBar */
    public ActionBar g() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
