// Stand-in for the Google Mobile Ads AdRequest and its builder (shrunk names c and c.a); no ad server here.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c {

    final List<String> testDevices;

    c(List<String> testDevices) {
        this.testDevices = Collections.unmodifiableList(new ArrayList<String>(testDevices));
    }

    public static class a {

        private final List<String> testDevices = new ArrayList<String>();

        /** Adds a test device id. */
        public a b(String testDeviceId) {
            testDevices.add(testDeviceId);
            return this;
        }

        /** Builds the request. */
        public c a() {
            return new c(testDevices);
        }
    }
}
