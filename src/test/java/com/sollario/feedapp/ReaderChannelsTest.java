package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flutter.host.Host;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "Reader" and "AutoDownload" channels, called as the Dart UI calls them, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderChannelsTest {
    private static final String EDITION = "ed-20240201";
    private final Host host = new Host(System.out);

    @Before
    public void start() {
        host.start();
    }

    private void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) host.waitFor(20);
        assertTrue("timed out", done.getAsBoolean());
    }

    private boolean sent(String prefix, String part) {
        return host.dartLog.stream().anyMatch(l -> l.startsWith(prefix) && l.contains(part));
    }

    /** Sets the API key on this channel and lets the reader open its database. */
    private void ready(String channel) {
        assertEquals("success true", host.call(channel, "setApiKey", Map.of("api", "reader-key-1"), 5000).text());
        host.waitFor(500);
    }

    private void download(String channel, String edition, String percent) {
        ready(channel);
        assertEquals("success true", host.call(channel, "downloadedition", Map.of("pubguid", "pub-daily", "editionguid", edition), 0).text());
        await(() -> sent("invoke Channel" + edition + " progress" + edition, "\"percent\":" + percent));
    }

    @Test
    public void setApiKeyAcceptsAGoodKeyOnly() {
        assertEquals("success false", host.call("Reader", "setApiKey", Map.of("api", ""), 5000).text());
        ready("Reader");
        assertEquals("success []", host.call("Reader", "init", null, 1000).text());
    }

    @Test
    public void downloadedEditionIsListedUntilDeleted() {
        download("Reader", EDITION, "100");
        String downloads = host.call("Reader", "downloads", null, 3000).text();
        assertTrue(downloads, downloads.contains("\"editionguid\":\"" + EDITION + "\"") && downloads.contains("\"pubGUID\":\"pub-daily\""));

        Map<String, Object> edition = Map.of("editionguid", EDITION, "publicationGuid", "pub-daily");
        assertEquals("success true", host.call("Reader", "deletedownloadedition", Map.of("editionJson", edition), 3000).text());
        await(() -> host.call("Reader", "downloads", null, 3000).text().equals("success []"));
    }

    @Test
    public void autoDownloadDownloadsTheEdition() {
        download("AutoDownload", EDITION, "100");
    }

    @Test
    public void aBadEditionEndsInFailureProgress() {
        download("Reader", "ed-nope", "-1");
    }
}
