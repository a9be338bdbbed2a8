package com.zalderia.wallpaper.crashreport;

import android.os.SystemClock;

/**
 * The exit window of the dashboard's back button.
 */
public class AdManager {

    private static long exitDeadline = 0;

    /**
     * Opens a window of ms milliseconds in which canExit() is true.
     */
    public static void startExitTimer(long ms) {
        exitDeadline = SystemClock.uptimeMillis() + ms;
    }

    public static boolean canExit() {
        return SystemClock.uptimeMillis() < exitDeadline;
    }
}
