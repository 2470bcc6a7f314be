/*
 * Tests the analytics plugins by calling their channels through the Host harness: GA360,
 * Dotmetrics, comScore and obbeTro. It checks what each plugin handed on, using the hit maps
 * recorded by GoogleAnalytics, the endpoint and event lists on Dotmetrics and Analytics, and the
 * HTTP requests captured by AnalyticsCollector.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.comscore.Analytics;
import com.google.android.gms.analytics.GoogleAnalytics;

import dotmetrics.analytics.Dotmetrics;

import flutter.host.AnalyticsCollector;
import flutter.host.Host;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Host host = new Host(null);

    @Before
    public void start() {
        host.start();
    }

    @Test
    public void ga360TracksScreenViewsAndEventsAndNeedsItsMaps() {
        assertEquals("success true", host.call("GA360AnalyticsPlugin", "initialise", Map.of("uaCode", "UA-9-1"), 0).text());
        // A screenView becomes a hit with &t screenview and &cd from screen_name. Dimension key 1
        // becomes &cd1 and metric key 2 becomes &cm2, and &tid is the UA code from initialise.
        host.call("GA360AnalyticsPlugin", "trackEvent", Map.of("name", "home", "type", "screenView",
                "params", Map.of("screen_name", "Home"), "dimensions", Map.of(1, "news"), "metrics", Map.of(2, "5")), 0);
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(null).hits;
        assertEquals(Map.of("&tid", "UA-9-1", "&t", "screenview", "&cd", "Home", "&cd1", "news", "&cm2", "5"),
                hits.get(hits.size() - 1));

        // An event maps category, action, label and pageTitle to &ec, &ea, &el and &dt. &ev comes
        // out as "1" although no value is passed.
        host.call("GA360AnalyticsPlugin", "trackEvent", Map.of("name", "share", "type", "event", "params",
                Map.of("category", "article", "action", "share", "label", "42", "pageTitle", "Story"),
                "dimensions", Map.of(), "metrics", Map.of()), 0);
        Map<String, String> event = hits.get(hits.size() - 1);
        assertEquals("event article share 42 1 Story", String.join(" ", event.get("&t"), event.get("&ec"),
                event.get("&ea"), event.get("&el"), event.get("&ev"), event.get("&dt")));

        // With no dimensions or metrics maps the call fails. The two spaces after "error" are an
        // empty error code before the message.
        Host.Reply missing = host.call("GA360AnalyticsPlugin", "trackEvent",
                Map.of("name", "x", "type", "event", "params", Map.of()), 0);
        assertTrue(missing.text(), missing.text().startsWith("error  trackingDimensions is null"));
    }

    @Test
    public void dotmetricsSwitchesToTheKeysEndpointOrAnswers404() {
        assertEquals("success true", host.call("DotmetricsAnalyticsPlugin", "initialise",
                Map.of("dotmetricsApiKey", "k1"), 0).text());
        // The endpoint is the analytics_config_url resource with "?apiKey=" and the key appended.
        assertEquals(host.top().getString(R.string.analytics_config_url) + "?apiKey=k1", Dotmetrics.getEndpoint());
        // initialise with no dotmetricsApiKey answers an error with code 404.
        assertEquals("error 404 apiKey not found", host.call("DotmetricsAnalyticsPlugin", "initialise", Map.of(), 0).text());
    }

    @Test
    public void comscoreStartsAndNotifiesViews() {
        assertEquals("success true", host.call("ComscoreAnalyticsPlugin", "initialise",
                Map.of("publisherId", "pub", "publisherSecret", "secret"), 0).text());
        assertTrue(Analytics.isStarted());
        // The params map is recorded unchanged as the latest comScore view event.
        assertEquals("success true", host.call("ComscoreAnalyticsPlugin", "trackEvent", Map.of("ns_category", "home"), 0).text());
        assertEquals(Map.of("ns_category", "home"), Analytics.viewEvents.get(Analytics.viewEvents.size() - 1));
    }

    @Test
    public void obbeTroSendsThePageViewToTheCollector() throws Exception {
        host.call("obbeTro", "initialise", Map.of("customerId", "c1", "cookieDomain", "x.com", "marketId", "m1"), 0);
        // not in the default yyyy-MM-dd: the plugin falls back to dd/MM/yyyy
        assertEquals("success true", host.call("obbeTro", "trackPage", Map.of("articlePublishTime", "01/03/2024",
                "section", "news", "documentTitle", "Story", "articleId", "a42", "pageUrl", "https://x.com/a42"), 0).text());
        // Polls up to 100 times at 20 ms, about 2 s, for a captured request that mentions the
        // article id, because the page view is sent in the background.
        String sent = null;
        for (int i = 0; i < 100 && sent == null; i++) {
            host.waitFor(20);
            for (String request : AnalyticsCollector.received) if (request.contains("a42")) sent = request;
        }
        // Requests are captured as method, path and body. The body after "POST /obbetro/collect "
        // is the JSON page view.
        assertTrue(sent, sent.startsWith("POST /obbetro/collect "));
        JSONObject pageView = new JSONObject(sent.substring("POST /obbetro/collect ".length()));
        assertEquals("pv c1 m1 v1 news Story", String.join(" ", pageView.getString("event"),
                pageView.getString("customerId"), pageView.getString("marketId"), pageView.getString("appId"),
                pageView.getString("section"), pageView.getString("pageTitle")));
        // 01/03/2024 read as dd/MM/yyyy is 1 March 2024. Only the start is checked, so whatever
        // follows the seconds is ignored.
        assertTrue(pageView.getString("articlePublishTime").startsWith("2024-03-01T00:00:00"));
    }
}
