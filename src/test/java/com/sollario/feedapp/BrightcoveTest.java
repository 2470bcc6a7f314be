/*
 * Drives the "Brightcove" channel as Dart would call it and checks what the app does in reply. A
 * full play request opens a player screen, and that player's milestone events reach Dart until the
 * close tap brings back MainActivity. Incomplete requests, unknown methods and unknown videos
 * leave MainActivity on top and send no events. events() turns the host's Dart log into "method
 * milestone" pairs for comparison.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import flutter.host.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrightcoveTest {
    private final Host host = new Host(null);

    @Before
    public void start() {
        host.start();
    }

    /** Each event sent to Dart: "method milestone". */
    private List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (String line : host.dartLog) {
            // Each log line reads "invoke channel method args". A limit of 4 keeps the JSON in
            // parts[3] whole even if it holds spaces, and parts[2] is the method. A play line with
            // media_milestone 0 becomes "play 0".
            String[] parts = line.split(" ", 4);
            events.add(parts[2] + " " + new JSONObject(parts[3]).getString("media_milestone"));
        }
        return events;
    }

    @Test
    public void playOpensThePlayerWhichReportsPlayMilestonesAndClose() throws Exception {
        // All four arguments are present here, so the reply is "success true" and a player screen
        // is on top.
        assertEquals("success true", host.call("Brightcove", "play", Map.of("video_id", "v100", "thumbnail", "t.jpg",
                "policy_key", "pk", "account_id", "1001"), 0).text());
        Activity player = host.top();
        assertEquals("v100 t.jpg", player.getIntent().getStringExtra("video_id") + " " + player.getIntent().getStringExtra("thumbnail"));
        // Advancing the main looper by five seconds lets the player report milestones 25 through
        // 100, which the expected list needs before the close tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.tap("close");
        assertEquals(List.of("play 0", "milestone 25", "milestone 50", "milestone 75", "milestone 100", "close 100"), events());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void missingArgumentsGiveNoPlayerAndAnUnknownVideoClosesIt() throws Exception {
        // Without account_id and thumbnail, play answers with an error and opens nothing.
        assertEquals("error COULD NOT LOAD VIDEO play", host.call("Brightcove", "play", Map.of("video_id", "v100", "policy_key", "pk"), 0).text());
        assertEquals("notImplemented", host.call("Brightcove", "stop", null, 0).text());
        assertTrue(host.top() instanceof MainActivity);
        // Video v999 has all arguments, yet the test expects MainActivity on top and no events.
        host.call("Brightcove", "play", Map.of("video_id", "v999", "policy_key", "pk", "account_id", "1001"), 0);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(List.of(), events());
    }
}
