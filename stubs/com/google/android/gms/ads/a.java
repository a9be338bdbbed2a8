// Stand-in for the Google Mobile Ads AdListener (shrunk name a); no ad server here.
package com.google.android.gms.ads;

public class a {

    /** The ad was loaded. */
    public void a() {
    }

    /** The ad failed to load. */
    public void a(int errorCode) {
    }

    /** The ad was opened. */
    public void b() {
    }

    /** The ad was closed. */
    public void c() {
    }

    /** The user left the app from the ad. */
    public void d() {
    }
}
