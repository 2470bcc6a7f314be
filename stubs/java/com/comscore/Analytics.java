// Stand-in for comScore's Analytics (an analytics service): keeps its configuration and the view events, sends nothing.
package com.comscore;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Analytics {
    private static final Configuration configuration = new Configuration();
    private static Context context;
    public static final List<Map<String, String>> viewEvents = new ArrayList<>();

    public static Configuration getConfiguration() { return configuration; }

    public static void start(Context ctx) { context = ctx; }

    public static boolean isStarted() { return context != null; }

    public static void notifyViewEvent(Map<String, String> labels) { viewEvents.add(new HashMap<>(labels)); }
}
