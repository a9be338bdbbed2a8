// Stand-in for the StartApp interstitial StartAppAd; no ad server here, showing it only marks an empty placeholder as shown.
package com.startapp.android.publish;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdDelivery;

public class StartAppAd {

    private static final String KEY_READY = "com.startapp.android.publish.StartAppAd.ready";

    public enum AdMode {
        AUTOMATIC
    }

    private final Context context;
    private Handler handler;
    private Ad ad = new Ad();
    private boolean ready;

    /** Only keeps the context; it may not be usable yet (activity field initialisers). */
    public StartAppAd(Context context) {
        this.context = context;
    }

    /** Loads an ad; the answer comes later on the main looper. */
    public void loadAd(AdMode mode, final AdEventListener listener) {
        if (handler == null) {
            handler = AdDelivery.mainHandler();
        }
        final Ad loading = new Ad();
        AdDelivery.answerLater(handler, context, new AdDelivery.Answer() {
            @Override
            public void online() {
                ad = loading;
                ready = true;
                if (listener != null) {
                    listener.onReceiveAd(loading);
                }
            }

            @Override
            public void offline() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(loading);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows the loaded ad if there is one; returns whether it was shown. */
    public boolean showAd(AdDisplayListener listener) {
        if (ready) {
            ready = false;
            if (listener != null) {
                listener.adDisplayed(ad);
            }
            return true;
        }
        if (listener != null) {
            listener.adNotDisplayed(ad);
        }
        return false;
    }

    public void onResume() {
        // nothing runs while paused here
    }

    public void onPause() {
        // nothing runs while paused here
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean(KEY_READY, ready);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ready = savedInstanceState.getBoolean(KEY_READY, ready);
        }
    }

    /** Shows the ad if one is ready. */
    public void onBackPressed() {
        showAd(null);
    }
}
