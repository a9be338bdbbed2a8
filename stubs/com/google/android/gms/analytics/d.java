// Stand-in for the Google Analytics HitBuilders (shrunk name d); builds plain maps, nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class d {

    static final String HIT_TYPE = "hitType";

    private static void putOrRemove(Map<String, String> map, String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /** Screen view hit builder. */
    public static class a {

        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public a() {
            fields.put(HIT_TYPE, "screenview");
        }

        public Map<String, String> a() {
            return new LinkedHashMap<String, String>(fields);
        }
    }

    /** Event hit builder. */
    public static class b {

        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public b() {
            fields.put(HIT_TYPE, "event");
        }

        public b a(String category) {
            putOrRemove(fields, "category", category);
            return this;
        }

        public b b(String action) {
            putOrRemove(fields, "action", action);
            return this;
        }

        public b c(String label) {
            putOrRemove(fields, "label", label);
            return this;
        }

        public Map<String, String> a() {
            return new LinkedHashMap<String, String>(fields);
        }
    }

    /** Exception hit builder. */
    public static class c {

        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public c() {
            fields.put(HIT_TYPE, "exception");
        }

        public c a(String description) {
            putOrRemove(fields, "description", description);
            return this;
        }

        public c a(boolean fatal) {
            fields.put("fatal", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> a() {
            return new LinkedHashMap<String, String>(fields);
        }
    }
}
