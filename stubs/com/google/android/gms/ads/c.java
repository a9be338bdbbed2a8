// Stand-in for the Google Mobile Ads AdRequest and its builder (shrunk names c and c.a); no ad server here.
package com.google.android.gms.ads;

public class c {

    public static class a {

        /** Adds a test device id; every device is a test device here. */
        public a b(String testDeviceId) {
            return this;
        }

        /** Builds the request. */
        public c a() {
            return new c();
        }
    }
}
