// Stand-in for the support library's FragmentActivity (shrunk name m); hands on to the framework's Activity.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class m extends Activity {

    /** getSupportFragmentManager */
    public q f() {
        return new q(getFragmentManager());
    }

    /** Back first pops the fragment back stack, as FragmentActivity does. */
    @Override
    public void onBackPressed() {
        FragmentManager manager = getFragmentManager();
        if (manager.isStateSaved() || !manager.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
