package com.zalderia.wallpaper.base;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends Activity {

    /** Back first pops the fragment back stack, and leaves the activity only when it is empty. */
    @Override
    public void onBackPressed() {
        FragmentManager manager = getFragmentManager();
        if (manager.isStateSaved() || !manager.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
