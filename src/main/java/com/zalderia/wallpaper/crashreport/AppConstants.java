/*
 * Shared constants: externalStorageDir is read once when the class loads, and timeoutMillis is
 * what computeNextAlarmTime returns when it fails.
 */
package com.zalderia.wallpaper.crashreport;

import android.os.Environment;

public class AppConstants {


    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static int timeoutMillis = 72000000;  //timeInMilliSeconds
    public static int requestCode = 777;
    public static int notificationId = 121;

}
