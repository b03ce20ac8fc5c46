// Stands in for Google Analytics' Tracker (play-services-analytics, not served): hands each hit, with its tracking id, to the GoogleAnalytics stand-in unless the app opted out.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        if (analytics.getAppOptOut()) return;
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        analytics.hits.add(hit);
    }
}
