// Stand-in for the support library's FragmentManager (shrunk name q); hands on to the framework's FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;

public class q {

    private final FragmentManager manager;

    q(FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction */
    public s a() {
        return new s(manager.beginTransaction());
    }

    /** getBackStackEntryCount */
    public int c() {
        return manager.getBackStackEntryCount();
    }

    /** getBackStackEntryAt */
    public Entry a(int index) {
        return new Entry(manager.getBackStackEntryAt(index));
    }

    /** findFragmentByTag */
    public l a(String tag) {
        return (l) manager.findFragmentByTag(tag);
    }

    /** A back-stack entry. */
    public static class Entry {

        private final FragmentManager.BackStackEntry entry;

        Entry(FragmentManager.BackStackEntry entry) {
            this.entry = entry;
        }

        /** getName */
        public String c() {
            return entry.getName();
        }
    }
}
