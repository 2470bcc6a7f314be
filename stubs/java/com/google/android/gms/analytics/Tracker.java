// Stand-in for Google Analytics' Tracker: keeps its fields (&tid, &cd screen name, &dt title) and adds them to each hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void setScreenName(String name) { fields.put("&cd", name); }

    public void setTitle(String title) { fields.put("&dt", title); }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        analytics.hits.add(hit);
    }
}
