package consent.sdk.core.handlers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.banner.EventBroadcaster;
import app.consent.cookie.ConsentGroups;
import app.consent.cookie.CookieParser;

public class CookieDataHandler extends PayloadHandler {

    public CookieDataHandler(Context context) {
        super(context);
    }

    // Takes the page's cookie data, [{name, value}], after the reader's choice.
    @Override
    public void handle(String cookieData) {
        store(cookieData, true);
    }

    // Stores the cookie data (as the JS string literal WebViewLoader puts back in the page) and its consent groups,
    // then broadcasts the SDK events whose status changed.
    public void store(String cookieData, boolean userInteraction) {
        try {
            JSONArray cookies = new JSONArray(cookieData);
            // Stays null when no OptanonConsent cookie is present. If that name appears twice, the
            // later one wins.
            String optanonConsent = null;
            for (int i = 0; i < cookies.length(); i++) {
                JSONObject cookie = cookies.getJSONObject(i);
                if ("OptanonConsent".equals(cookie.optString("name"))) {
                    optanonConsent = cookie.optString("value");
                }
            }
            ConsentGroups groups = new CookieParser(optanonConsent).parse();
            // The data is stored as a quoted JSON string, so readers must unquote it first, as
            // GroupConsentUpdater does with JSONTokener.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("completeOptanonCookie", JSONObject.quote(cookieData))
                    .putString("optanonCookieConsentGroups", groups.groupsJson)
                    .apply();
            // apply() updates the in-memory preferences at once, so reads made after this point
            // see the new groups.
            EventBroadcaster broadcaster = new EventBroadcaster(context);
            broadcaster.createEvents();
            broadcaster.sendEvents(userInteraction);
        } catch (Exception e) {
            OTLogger.e("CookieData", "cookie data not stored: " + e);
        }
    }
}
