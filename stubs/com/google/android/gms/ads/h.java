// Stand-in for the Google Mobile Ads InterstitialAd (shrunk name h); no ad server here, showing it only marks an empty placeholder as shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

public class h {

    private final Context context;
    private final Handler handler = AdDelivery.mainHandler();
    private a listener;
    private boolean loaded;

    public h(Context context) {
        this.context = context;
    }

    /** Sets the ad unit id. */
    public void a(String unitId) {
        // no ad server here: the unit id picks nothing
    }

    /** Loads an ad; the answer comes later on the main looper. */
    public void a(c request) {
        AdDelivery.answerLater(handler, context, new AdDelivery.Answer() {
            @Override
            public void online() {
                loaded = true;
                a current = listener;
                if (current != null) {
                    current.a();
                }
            }

            @Override
            public void offline() {
                loaded = false;
                a current = listener;
                if (current != null) {
                    current.a(AdDelivery.ERROR_NETWORK);
                }
            }
        });
    }

    /** Sets the listener; it is read when a load is answered. */
    public void a(a listener) {
        this.listener = listener;
    }

    /** True when an ad is loaded and not yet shown. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad; does nothing when none is loaded. */
    public void b() {
        if (!loaded) {
            return;
        }
        loaded = false;
        a current = listener;
        if (current != null) {
            current.b();
        }
    }
}
