// Stand-in for Google Analytics' hit builders (com.google.android.gms.analytics), which no Maven
// registry serves.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Unlike the library's builder, this one lacks the shared HitBuilder setters such as
     * setCustomDimension.
     */
    public static class ExceptionBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public ExceptionBuilder() {
            params.put("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            params.put("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            params.put("&exf", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
