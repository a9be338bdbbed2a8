// Stand-in for the Google+ PlusOneButton; no sign-in service here, a click hands over a plain view intent for the url.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {

    /** Receives the intent to start when the button is clicked. */
    public interface b {
        void a(Intent intent);
    }

    private String url;
    private int requestCode;
    private b listener;

    public PlusOneButton(Context context) {
        super(context);
        setText("+1");
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    /** Sets the url to +1 and the request code for the result. */
    public void a(String url, int requestCode) {
        this.url = url;
        this.requestCode = requestCode;
    }

    /** Sets the click listener. */
    public void a(b listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        b current = listener;
        if (current != null) {
            Intent intent = url == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            current.a(intent);
        }
        return true;
    }
}
