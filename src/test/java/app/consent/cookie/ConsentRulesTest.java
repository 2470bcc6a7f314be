/*
 * Robolectric tests of the consent rules: parsing and rewriting cookie groups, custom groups
 * following a shared parent, broadcasting only changed group statuses, reporting failed downloads
 * and resending refused consent logs. All tests share the application's internal and default
 * preferences, which the handlers read and write. The network tests go through ConsentHost, whose
 * recorded requests and log answer are static state.
 */
package app.consent.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansano.otpublisherssdk.DownloadCompleteStatus;
import com.lansano.otpublisherssdk.OneTrustDataDownloadListenerSetter;

import app.banner.EventBroadcaster;
import consent.sdk.core.handlers.ContextProvider;
import consent.sdk.core.handlers.CookieDataHandler;
import flutter.host.ConsentHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences internal = app.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void cookieGroupsAreParsedAndUpdated() throws Exception {
        String cookie = "isIABGlobal=false&datestamp=Mon+Jan+01+2024&groups=C0001%3A1%2CC0002%3A0%2CC0004%3A0";
        // The groups parameter is URL-encoded (%3A for ':' and %2C for ','), and each id:status
        // pair becomes a JSON entry.
        assertEquals("{\"C0001\":1,\"C0002\":0,\"C0004\":0}", new CookieParser(cookie).parse().groupsJson);

        // The target C0002 and the listed id C0004 both turn to 1, while C0001 keeps its own
        // status.
        String updated = new CookieGroupUpdater(cookie, new String[]{"C0004"}).replaceGroupStatus("C0002", true);
        assertEquals("isIABGlobal=false&datestamp=Mon+Jan+01+2024&groups=C0001%3A1%2CC0002%3A1%2CC0004%3A1", updated);
        // A cookie with no groups parameter gives null, which GroupConsentUpdater treats as
        // nothing to change.
        assertNull(new CookieGroupUpdater("isIABGlobal=false", new String[0]).replaceGroupStatus("C0002", true));
    }

    @Test
    public void customGroupsFollowTheirCommonParentOrAreRefused() throws Exception {
        internal.edit().putString("KEY_CCPA_CUSTOM_GROUP_IDS", "[\"C0004\",\"C0005\"]").apply();
        new CookieDataHandler(app).store("[{\"name\":\"OptanonConsent\",\"value\":\"groups=C0003%3A1%2CC0004%3A0%2CC0005%3A0\"}]", false);
        JSONArray groups = new JSONArray("[{\"CustomGroupId\":\"C0003\"},{\"CustomGroupId\":\"C0004\",\"Parent\":\"C0003\"},"
                + "{\"CustomGroupId\":\"C0005\",\"Parent\":\"C0003\"}]");

        new DomainDataParser(app, "id").parseDomainData(groups);
        // Both children name C0003 as their parent, so it is the common parent and they take its
        // status of 1.
        assertEquals("C0003", new ConsentUtils().getParentId(app));
        assertEquals("{\"C0003\":1,\"C0004\":1,\"C0005\":1}", prefs.getString("optanonCookieConsentGroups", null));

        groups.getJSONObject(2).remove("Parent");
        // With C0005 no longer under C0003 there is no common parent, and the stored groups go
        // back to the cookie's own values.
        new DomainDataParser(app, "id").parseDomainData(groups);
        assertNull(new ConsentUtils().getParentId(app));
        assertEquals("{\"C0003\":1,\"C0004\":0,\"C0005\":0}", prefs.getString("optanonCookieConsentGroups", null));
    }

    @Test
    public void onlyChangedGroupStatusesAreBroadcast() throws Exception {
        prefs.edit().putString("domainGroupsArray", "[{\"CustomGroupId\":\"C0002\",\"Cookies\":[{\"SdkId\":\"C0002\"}]},"
                + "{\"CustomGroupId\":\"C0003\",\"Cookies\":[{\"SdkId\":\"C0003\"}]}]").apply();
        // The first call sets the known statuses; its intents are cleared, so only the second
        // call's intents are checked.
        broadcast("{\"C0002\":1,\"C0003\":0}");
        shadowOf(app).clearBroadcastIntents();
        broadcast("{\"C0002\":1,\"C0003\":1}");

        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) sent.add(intent.getAction() + "=" + intent.getIntExtra("eventStatus", -2));
        // Only C0003 changed, so one event goes out under its lower-cased id with status 1,
        // followed by an interaction event whose eventStatus reads as the default -2.
        assertEquals("[c0003=1, OTSDKInteractedWith=-2]", sent.toString());
    }

    private void broadcast(String consentGroups) {
        prefs.edit().putString("optanonCookieConsentGroups", consentGroups).apply();
        EventBroadcaster broadcaster = new EventBroadcaster(app);
        broadcaster.createEvents();
        broadcaster.sendEvents(true);
    }

    private static final String HOST = "http://127.0.0.1:18480/";

    private static void until(BooleanSupplier done, int millis) throws InterruptedException {
        // Polls every 25 ms, so 5000 ms gives at most 200 checks, then fails unless the condition
        // holds.
        for (int i = 0; i < millis / 25 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    private DownloadCompleteStatus download(String second) throws Exception {
        ConsentHost.start(app, null);
        internal.edit().putString("JS_TO_LOAD", HOST + "scripttemplates/otSDKStub.js")
                .putString("APPLICATION_ID_TO_LOAD", "id")
                .putString("URL_ARRAY_TO_DOWNLOAD", "[\"" + HOST + "scripttemplates/otSDKStub.js\",\"" + HOST + second + "\"]").apply();
        final DownloadCompleteStatus[] status = new DownloadCompleteStatus[1];
        OneTrustDataDownloadListenerSetter.getInstance().setOtPrefetchListener(s -> status[0] = s);

        assertTrue(ConsentUtils.syncFiles(app));
        until(() -> status[0] != null, 5000);
        return status[0];
    }

    @Test
    public void aFailedDownloadReportsNoCacheAndKeepsNoTimestamp() throws Exception {
        // This second URL is the one meant to fail, giving -1, the no-cache message and no
        // download timestamp.
        DownloadCompleteStatus status = download("consent/id/id.json");
        assertEquals(-1, status.getDownloadCompleteStatus());
        assertEquals("Download Status: Download Interrupted. Cache doesn't Exist", status.getMessage());
        assertFalse(internal.contains("LAST_DOWNLOADED_TIMESTAMP"));
    }

    @Test
    public void aFailedCopyReportsNoCacheAndKeepsNoTimestamp() throws Exception {
        assertTrue(new File(app.getFilesDir(), "scripttemplates/otSDKStub.js").mkdirs()); // the script's copy can't be written
        // Here the second URL is meant to download, so the failure comes only from writing the
        // script's copy.
        DownloadCompleteStatus status = download("consent/0f9a2c1e-feed-4a5b-8c3d-2e7f1a6b9c40/0f9a2c1e-feed-4a5b-8c3d-2e7f1a6b9c40.json");
        assertEquals("Download Status: Download Interrupted. Cache doesn't Exist", status.getMessage());
        assertFalse(internal.contains("LAST_DOWNLOADED_TIMESTAMP"));
    }

    @Test
    public void aRefusedConsentLogIsKeptAndSentAgain() throws Exception {
        ConsentHost.start(app, null);
        // received is static and shared, so it is emptied for the index checks below.
        ConsentHost.received.clear();
        String logged = "POST /request/v1/consentreceipts {\"p\":1,\"isAnonymous\":true}";
        // A 503 makes the host refuse the log; the finally block restores 200 so that the retry
        // and later tests succeed.
        ConsentHost.logAnswer = 503;
        try {
            new ContextProvider(app).handle("{\"consentApi\":\"request/v1/consentreceipts\",\"consentPayload\":{\"p\":1}}");
            until(() -> ConsentHost.received.contains(logged), 5000);
            // Gives the refused request time to be stored in the internal preferences before the
            // check.
            Thread.sleep(200);
            assertTrue(internal.getAll().containsValue("{\"p\":1,\"isAnonymous\":true}"));
        } finally {
            ConsentHost.logAnswer = 200;
        }
        // Waits up to 15 s for a second, identical POST and for the stored log to be removed once
        // it succeeds.
        until(() -> ConsentHost.received.size() == 2 && !internal.getAll().containsValue("{\"p\":1,\"isAnonymous\":true}"), 15000);
        assertEquals(logged, ConsentHost.received.get(1));
    }
}
