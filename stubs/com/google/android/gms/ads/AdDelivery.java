// Stand-in helper shared by the ad stand-ins: online check and later answer on the main looper; no ad server here.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class AdDelivery {

    /** Error code handed to a failed load when the device is offline (network error). */
    public static final int ERROR_NETWORK = 2;

    /** What to do once a load is answered. */
    public interface Answer {
        void online();

        void offline();
    }

    private AdDelivery() {
    }

    /**
     * True when the active network is connected, or the mobile or wifi network is connected or
     * connecting. Any failure to ask (no context, no service, no permission) counts as offline.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            NetworkInfo active = manager.getActiveNetworkInfo();
            if (active != null && active.isConnected()) {
                return true;
            }
            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null && mobile.isConnectedOrConnecting()) {
                return true;
            }
            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifi != null && wifi.isConnectedOrConnecting();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** A new handler on the main looper. */
    public static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Posts the answer to a load through the given handler, so it arrives after the caller has
     * returned. The online check is made when the answer is delivered.
     */
    public static void answerLater(Handler handler, final Context context, final Answer answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isOnline(context)) {
                    answer.online();
                } else {
                    answer.offline();
                }
            }
        });
    }
}
