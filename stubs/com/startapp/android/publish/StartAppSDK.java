// Stand-in for the StartApp SDK entry point; no ad server here, init only records that it happened.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

    static boolean initialised;
    static String developerId;
    static String applicationId;
    static boolean returnAds;

    public static void init(Context context, String devId, String appId, boolean returnAds) {
        developerId = devId;
        applicationId = appId;
        StartAppSDK.returnAds = returnAds;
        initialised = true;
    }
}
