// Stand-in for Google Analytics' GoogleAnalytics (an analytics service): its trackers' hits are kept, not sent.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    /** The hits the trackers sent, each with its tracker's fields. */
    public final List<Map<String, String>> hits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
