/*
 * Drives "UserConsentPlugin" against a consent host on port 18480, whose received requests collect
 * in ConsentHost.received and are cleared before each test. initialiseAndShow opens
 * OTPublishersSDKActivity, stores the domain data under files/consent/<id>, and loads a page into
 * the WebView that is the first child of the activity's content view. host.js then makes the
 * JavaScript bridge calls that page would make, and the test checks the plugin's reply, its Dart
 * invokes and the consent log request. until() polls up to 200 times with a 25 ms wait.
 */
package com.sollario.feedapp.oneTrustUserConsent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lansano.otpublisherssdk.OTPublishersSDKActivity;

import flutter.host.ConsentHost;
import flutter.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserConsentPluginTest {
    /**
     * The domain id shows up in the stored file's path, its first line and the page's
     * data-domain-script attribute.
     */
    private static final String ID = "0f9a2c1e-feed-4a5b-8c3d-2e7f1a6b9c40";
    private final Host host = new Host(null);
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        host.start();
        ConsentHost.received.clear();
    }

    private Host.Reply call(String method) {
        Map<String, Object> args = new HashMap<>();
        args.put("domainURL", "http://127.0.0.1:18480/scripttemplates/otSDKStub.js");
        args.put("domainId", ID);
        // The Reply comes back before the plugin answers, so a test reads its text only after the
        // bridge calls have run.
        return host.call("UserConsentPlugin", method, args, 0);
    }

    private void until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) host.waitFor(25);
        assertTrue(done.getAsBoolean());
    }

    private String page() {
        WebView webView = (WebView) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void initialiseAndShowDownloadsShowsBannerLogsConsentAndAnswersWithGroupStatuses() throws Exception {
        Host.Reply reply = call("initialiseAndShow");
        assertTrue(host.top() instanceof OTPublishersSDKActivity);
        File domainData = new File(app.getFilesDir(), "consent/" + ID + "/" + ID + ".js");
        until(domainData::exists);
        // The stored domain data starts by assigning window['<id>'].
        assertTrue(new String(Files.readAllBytes(domainData.toPath())).startsWith("window['" + ID + "'] = {"));
        assertTrue(page().contains("otSDKStub.js\" type=\"text/javascript\" charset=\"UTF-8\" data-domain-script=\"" + ID + "\""));

        // Two groups, C0002 and C0004, each holding a cookie with the same SdkId.
        host.js("evalObj", "evaluateDomainData", "{\"Groups\":[{\"CustomGroupId\":\"C0002\",\"Cookies\":[{\"SdkId\":\"C0002\"}]},"
                + "{\"CustomGroupId\":\"C0004\",\"Cookies\":[{\"SdkId\":\"C0004\"}]}]}");
        host.js("evalObj", "evaluateConsentLoggingPayload", "{\"consentApi\":\"request/v1/consentreceipts\",\"consentPayload\":{\"p\":1}}");
        // The cookie value is URL-encoded: %3A is ':' and %2C is ',', so it reads
        // groups=C0002:0,C0004:1. Each group's status then reaches Dart in its own invoke.
        host.js("evalObj", "evaluateOptanonCookieData", "[{\"name\":\"OptanonConsent\",\"value\":\"groups=C0002%3A0%2CC0004%3A1\"}]");

        // The consent payload is POSTed to the given path with isAnonymous true added.
        until(() -> ConsentHost.received.contains("POST /request/v1/consentreceipts {\"p\":1,\"isAnonymous\":true}"));
        assertEquals("success true", reply.text());
        assertTrue(host.dartLog.contains("invoke UserConsentPlugin initialiseAndShow {\"C0002\":\"0\"}"));
        assertTrue(host.dartLog.contains("invoke UserConsentPlugin initialiseAndShow {\"C0004\":\"1\"}"));
    }

    @Test
    public void privacySettingsOpensThePreferenceCentre() {
        call("initialiseAndShow");
        // Back closes the banner, so privacySettings starts from MainActivity.
        host.back();
        Host.Reply reply = call("privacySettings");
        assertTrue(page().contains("Optanon.ToggleInfoDisplay();"));
        host.back();
        // Leaving the preference centre with back makes the reply "success false".
        assertEquals("success false", reply.text());
    }

    @Test
    public void withoutNetworkTheCachedFilesAreUsed() {
        call("initialiseAndShow");
        // The first run must have made its two requests and saved the stub script before the app
        // goes offline.
        until(() -> ConsentHost.received.size() == 2 && new File(app.getFilesDir(), "scripttemplates/otSDKStub.js").exists());
        host.back();
        // A last download time of 0 makes the saved files as old as they can look, and a null
        // active network leaves no way to fetch new ones.
        app.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE).edit()
                .putLong("LAST_DOWNLOADED_TIMESTAMP", 0).apply();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        call("initialiseAndShow");
        host.waitFor(300);
        // Still two requests, so the second run sent nothing to the host.
        assertEquals(2, ConsentHost.received.size());
        // The page now loads the stub script from the saved file instead of the host.
        assertTrue(page().contains("src=\"file://" + app.getFilesDir() + "/scripttemplates/otSDKStub.js\""));
        // The banner activity stays open rather than finishing when offline.
        assertFalse(host.top().isFinishing());
    }
}
