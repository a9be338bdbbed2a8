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

    /** The fields of one hit, starting with its type; a() builds them. */
    public static class Hit {

        final Map<String, String> fields = new LinkedHashMap<String, String>();

        Hit(String hitType) {
            fields.put(HIT_TYPE, hitType);
        }

        public Map<String, String> a() {
            return new LinkedHashMap<String, String>(fields);
        }
    }

    /** Screen view hit builder. */
    public static class a extends Hit {

        public a() {
            super("screenview");
        }
    }

    /** Event hit builder. */
    public static class b extends Hit {

        public b() {
            super("event");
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
    }

    /** Exception hit builder. */
    public static class c extends Hit {

        public c() {
            super("exception");
        }

        public c a(String description) {
            putOrRemove(fields, "description", description);
            return this;
        }

        public c a(boolean fatal) {
            fields.put("fatal", fatal ? "1" : "0");
            return this;
        }
    }
}
