// Stands in for Google Analytics (play-services-analytics, not served): keeps the opt-out flag and the hits it is given.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean appOptOut;
    /** The hits it was given (the sender skips them while opted out). */
    public final List<Map<String, String>> hits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setAppOptOut(boolean optOut) { appOptOut = optOut; }

    public boolean getAppOptOut() { return appOptOut; }

    public Tracker newTracker(String trackingId) { return new Tracker(this, trackingId); }
}
