// Stand-in for the Google Mobile Ads AdSize (shrunk name d); no ad server here.
package com.google.android.gms.ads;

public class d {

    /** The standard banner size, 320x50. */
    public static final d g = new d(320, 50);

    final int width;
    final int height;

    public d(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
