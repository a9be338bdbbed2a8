// Stand-in for Google Analytics (shrunk name c); nothing is sent anywhere, a dispatch writes the kept hits to the log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class c {

    private static final String TAG = "Analytics";
    private static c instance;

    private final List<g> trackers = new ArrayList<g>();

    private c() {
    }

    /** The single instance. */
    public static synchronized c a(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /** Sets the dispatch period in seconds. */
    public synchronized void a(int dispatchPeriodSeconds) {
        // hits are dispatched only when i() is called here
    }

    /** Creates a new tracker for the tracking id. */
    public synchronized g a(String trackingId) {
        g tracker = new g(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /** Writes every kept hit of every tracker to the log and clears them. */
    public synchronized void i() {
        for (g tracker : trackers) {
            for (Map<String, String> hit : tracker.takeHits()) {
                Log.i(TAG, "hit " + tracker.trackingId() + " " + hit);
            }
        }
    }
}
