/*
 * The Builder gathers an activity and the customer and market ids, plus an optional app id, log
 * level and activity tracking, and build() hands itself to the private constructor. Each track()
 * call turns an event into a JSON body on the calling thread, looks up the collector URL and
 * queues the POST on one background thread, so sends run one at a time in the order they were
 * queued. With activity tracking on, the application's lifecycle callbacks feed track() a page
 * view on every activity resume.
 */
package com.obbetro.listener.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.obbetro.listener.tracker.events.MEvent;
import com.obbetro.listener.tracker.events.MPageView;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tracker: sends each event, with the customer, market and app it belongs to, as JSON to the collector whose URL
 * is the app's string setting "obbetro_collector_url".
 */
public class MListener {
    private final Context context;
    private final String customerId;
    private final String marketId;
    private final String appId;
    private final MLogger logger;
    /**
     * One thread serves every send of this listener, so a slow collector delays the events queued
     * behind it instead of running them in parallel.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    private MListener(Builder builder) {
        // Keeps the application context, which outlives the activity passed to the builder.
        context = builder.activity.getApplicationContext();
        customerId = builder.customerId;
        marketId = builder.marketId;
        appId = builder.appId;
        logger = new MLogger(builder.logLevel);
        if (builder.activityTracking) {
            // Registered on the application, so every activity resumed after build() is tracked,
            // not only the builder's activity.
            builder.activity.getApplication().registerActivityLifecycleCallbacks(new ActivityTracker());
        }
    }

    public void track(MEvent event) {
        final JSONObject body = new JSONObject();
        try {
            body.put("event", event.getEvent());
            body.put("customerId", customerId);
            body.put("marketId", marketId);
            body.put("appId", appId);
            body.put("time", System.currentTimeMillis());
            // Event fields go in after the fixed keys, so a field named "time" or "appId" replaces
            // that value in the body.
            for (Map.Entry<String, String> field : event.getFields().entrySet()) {
                body.put(field.getKey(), field.getValue());
            }
        } catch (Exception e) {
            logger.log(MLogger.LogLevel.ERROR, "event not built: " + e);
            return;
        }
        // Looked up on each call; getIdentifier gives 0 when the app defines no such string, which
        // leaves url null.
        int id = context.getResources().getIdentifier("obbetro_collector_url", "string", context.getPackageName());
        final String url = id == 0 ? null : context.getString(id);
        if (url == null) {
            logger.log(MLogger.LogLevel.ERROR, "no collector set (string obbetro_collector_url)");
            return;
        }
        sender.execute(() -> send(url, body));
    }

    private void send(String url, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the stream ends the request body before getResponseCode reads the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Codes under 300 log at DEBUG and others at ERROR: 204 logs at DEBUG and 404 at
            // ERROR, and at the default ERROR level only the 404 is written.
            logger.log(code < 300 ? MLogger.LogLevel.DEBUG : MLogger.LogLevel.ERROR, "sent " + body + ": " + code);
        } catch (Exception e) {
            // A failure is logged once and the event is not retried.
            logger.log(MLogger.LogLevel.ERROR, "not sent " + body + ": " + e);
        }
    }

    /** Tracks each activity the app shows as a page view of type "activity". */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        public void onActivityResumed(Activity activity) {
            // The title is the activity's simple class name, so a class named ReaderActivity is
            // sent as pageTitle "ReaderActivity"; coming back to an activity sends it again.
            track(new MPageView.Builder().pageType("activity").pageTitle(activity.getClass().getSimpleName()).build());
        }

        public void onActivityCreated(Activity activity, Bundle state) { }
        public void onActivityStarted(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        public void onActivityDestroyed(Activity activity) { }
    }

    public static class Builder {
        private final Activity activity;
        private final String customerId;
        private final String marketId;
        private String appId;
        /**
         * ERROR by default, which hides DEBUG messages such as those for successful sends.
         */
        private MLogger.LogLevel logLevel = MLogger.LogLevel.ERROR;
        private boolean activityTracking;

        public Builder(Activity activity, String customerId, String marketId) {
            this.activity = activity;
            this.customerId = customerId;
            this.marketId = marketId;
        }

        public Builder logLevel(MLogger.LogLevel level) {
            logLevel = level;
            return this;
        }

        public Builder appId(String id) {
            appId = id;
            return this;
        }

        public Builder enableActivityTracking(boolean enable) {
            activityTracking = enable;
            return this;
        }

        public MListener build() {
            return new MListener(this);
        }
    }
}
