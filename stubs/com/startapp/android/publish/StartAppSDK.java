// Stand-in for the StartApp SDK entry point; no ad server here, so init sets nothing up.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String devId, String appId, boolean returnAds) {
        // no ad server here: nothing to set up
    }
}
