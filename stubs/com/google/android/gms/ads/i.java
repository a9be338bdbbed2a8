// Stand-in for the Google Mobile Ads NativeExpressAdView (shrunk name i); no ad server here, it behaves like the banner stand-in.
package com.google.android.gms.ads;

import android.content.Context;

public class i extends e {

    public i(Context context) {
        super(context);
    }
}
