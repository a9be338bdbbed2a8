// Stand-in for the StartApp Banner view; no ad server here, a load shows an empty placeholder.
package com.startapp.android.publish.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdDelivery;

public class Banner extends FrameLayout {

    private BannerListener listener;
    private boolean loaded;

    /** Starts loading at once; the answer comes later on the main looper. */
    public Banner(Context context) {
        super(context);
        AdDelivery.answerLater(AdDelivery.mainHandler(), context, new AdDelivery.Answer() {
            @Override
            public void online() {
                loaded = true;
                removeAllViews();
                int height = Math.round(50 * getResources().getDisplayMetrics().density);
                addView(new View(getContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                BannerListener current = listener;
                if (current != null) {
                    current.onReceiveAd(Banner.this);
                }
            }

            @Override
            public void offline() {
                loaded = false;
                BannerListener current = listener;
                if (current != null) {
                    current.onFailedToReceiveAd(Banner.this);
                }
            }
        });
    }

    /** Sets the listener; it is read when the load is answered. */
    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        BannerListener current = listener;
        if (current != null) {
            current.onClick(this);
        }
        return true;
    }
}
