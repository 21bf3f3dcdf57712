// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which no Maven registry
// serves: every hit is logged and kept in memory, in the order sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracker {
    private static final Logger log = LoggerFactory.getLogger(Tracker.class);

    private static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        log.info("analytics hit to {}: {}", trackingId, params);
        SENT.add(params);
    }

    /** Every hit sent through any tracker of this process. */
    public static List<Map<String, String>> sentHits() {
        return SENT;
    }
}
