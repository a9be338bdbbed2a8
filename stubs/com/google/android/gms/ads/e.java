// Stand-in for the Google Mobile Ads banner AdView (shrunk name e); no ad server here, a load shows an empty placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class e extends FrameLayout {

    private final Handler handler = AdDelivery.mainHandler();
    private d size;
    private a listener;
    private boolean loaded;
    private boolean destroyed;

    public e(Context context) {
        super(context);
    }

    /** Sets the ad unit id. */
    public void a(String unitId) {
        // no ad server here: the unit id picks nothing
    }

    /** Sets the ad size. */
    public void a(d size) {
        this.size = size;
    }

    /** Sets the listener; it is read when a load is answered. */
    public void a(a listener) {
        this.listener = listener;
    }

    /** Loads an ad; the answer comes later on the main looper. */
    public void a(c request) {
        if (destroyed) {
            return;
        }
        AdDelivery.answerLater(handler, getContext(), new AdDelivery.Answer() {
            @Override
            public void online() {
                if (destroyed) {
                    return;
                }
                showPlaceholder();
                a current = listener;
                if (current != null) {
                    current.a();
                }
            }

            @Override
            public void offline() {
                if (destroyed) {
                    return;
                }
                a current = listener;
                if (current != null) {
                    current.a(AdDelivery.ERROR_NETWORK);
                }
            }
        });
    }

    /** Resumes the view. */
    public void a() {
        // nothing runs while paused here
    }

    /** Pauses the view. */
    public void b() {
        // nothing runs while paused here
    }

    /** Destroys the view; no answer is delivered after this. */
    public void d() {
        destroyed = true;
        loaded = false;
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (loaded && !destroyed) {
            a current = listener;
            if (current != null) {
                current.b();
                current.d();
            }
        }
        return true;
    }

    private void showPlaceholder() {
        loaded = true;
        removeAllViews();
        View placeholder = new View(getContext());
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (size != null) {
            float density = getResources().getDisplayMetrics().density;
            width = Math.round(size.width * density);
            height = Math.round(size.height * density);
        }
        addView(placeholder, new FrameLayout.LayoutParams(width, height));
    }
}
