package com.zalderia.wallpaper.util;

import android.app.Activity;
import android.os.Process;

public class PermissionUtils {

    /**
     * Returns PackageManager.PERMISSION_GRANTED (0) when this app holds the permission.
     */
    public static int checkPermission(Activity activity, String permission) {
        return activity.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
