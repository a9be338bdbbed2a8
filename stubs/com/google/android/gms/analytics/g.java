// Stand-in for the Google Analytics Tracker (shrunk name g); nothing is sent anywhere, hits are kept until dispatched.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class g {

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String appVersion;
    private String appName;
    private String clientId;
    private String screenName;
    private boolean anonymizeIp;

    g(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets the app version. */
    public synchronized void d(String appVersion) {
        this.appVersion = appVersion;
    }

    /** Sets the app name. */
    public synchronized void b(String appName) {
        this.appName = appName;
    }

    /** Sets the client id. */
    public synchronized void c(String clientId) {
        this.clientId = clientId;
    }

    /** Turns exception reporting on or off. */
    public synchronized void a(boolean enabled) {
        // exceptions are kept like any other hit here
    }

    /** Turns advertising id collection on or off. */
    public synchronized void b(boolean enabled) {
        // no advertising id here
    }

    /** Turns automatic activity tracking on or off. */
    public synchronized void c(boolean enabled) {
        // activities are not tracked on their own here
    }

    /** Turns ip anonymizing on or off. */
    public synchronized void d(boolean enabled) {
        this.anonymizeIp = enabled;
    }

    /** Sets the session timeout in seconds. */
    public synchronized void a(long sessionTimeoutSeconds) {
        // no sessions here
    }

    /** Sets the sample rate in percent. */
    public synchronized void a(double sampleRate) {
        // every hit is kept here
    }

    /** Sets the current screen name. */
    public synchronized void a(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit: keeps a copy with the current screen name and app details added. */
    public synchronized void a(Map<String, String> hit) {
        Map<String, String> copy = new LinkedHashMap<String, String>();
        if (hit != null) {
            copy.putAll(hit);
        }
        putIfSet(copy, "trackingId", trackingId);
        putIfSet(copy, "screenName", screenName);
        putIfSet(copy, "appName", appName);
        putIfSet(copy, "appVersion", appVersion);
        putIfSet(copy, "clientId", clientId);
        if (anonymizeIp) {
            copy.put("anonymizeIp", "1");
        }
        hits.add(copy);
    }

    /** The hits kept since the last dispatch. */
    public synchronized List<Map<String, String>> hits() {
        return new ArrayList<Map<String, String>>(hits);
    }

    synchronized List<Map<String, String>> takeHits() {
        List<Map<String, String>> taken = new ArrayList<Map<String, String>>(hits);
        hits.clear();
        return taken;
    }

    String trackingId() {
        return trackingId;
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
