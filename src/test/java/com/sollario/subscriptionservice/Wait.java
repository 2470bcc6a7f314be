/*
 * Holds test helpers for the subscription service. until pumps the Robolectric main looper in 5 ms
 * steps until a condition holds or 5 seconds pass. webLogin posts form credentials to a login page
 * over HTTP. module builds subscription module configs, and Login records a login listener's
 * answer and waits for it through until. Both until and webLogin start SubscriptionServer first,
 * so callers need not start it themselves.
 */
package com.sollario.subscriptionservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import servers.SubscriptionServer;

/** Runs the main looper while the app's background work (HTTP, billing) answers; records login answers. */
public final class Wait {
    public static final String USER = "reader@example.com", PASSWORD = "Sunny-Day-42";
    public static final String PUB = "5f1c7a2e-0000-4000-8000-000000000001", EDITION = "ed-2024-06-01";

    public static void until(BooleanSupplier done) {
        SubscriptionServer.start();
        // The loop ends when the condition holds or after 5000 ms. A timeout throws nothing, so
        // the caller's own assertion reports it.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs main-looper tasks posted just before the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A module of this type that unlocks these keys. */
    public static AppConfig_SubscriptionModule module(String type, String... unlocks) {
        AppConfig_SubscriptionModule module = new AppConfig_SubscriptionModule();
        module.mType = type;
        // Each unlock key maps to true; for example module(type, "reader") gives mUnlocks
        // {reader=true}, with password login enabled.
        module.mPasswordEnabled = true;
        module.mUnlocks = new HashMap<>();
        for (String unlock : unlocks) module.mUnlocks.put(unlock, true);
        return module;
    }

    /** Signs in on a web login page as the person would: the redirect it gives, else its text. */
    public static String webLogin(String url, String user, String password) throws Exception {
        SubscriptionServer.start();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 answer's Location header can be returned as the
        // result.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is a URL-encoded form with username and password fields.
            out.write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() == 302) return connection.getHeaderField("Location");
        // For a status of 400 or more, the error stream is read, since getInputStream throws for
        // those codes.
        return new String((connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A login listener's answer: "successful" or "failed REASON[ message]". */
    public static final class Login implements Listeners.Listener_SubscriptionLogin {
        /**
         * The field is volatile because the listener may set it on another thread while until
         * polls it.
         */
        public volatile String answer;

        @Override
        public void successful() {
            answer = "successful";
        }

        @Override
        public void failed(SubscriptionService.LOGIN_FAILURE failReason, String failureMessage) {
            // A null message leaves no trailing space, giving "failed REASON"; otherwise the
            // result is "failed REASON message".
            answer = "failed " + failReason + (failureMessage == null ? "" : " " + failureMessage);
        }

        public String await() {
            until(() -> answer != null);
            return answer;
        }
    }
}
