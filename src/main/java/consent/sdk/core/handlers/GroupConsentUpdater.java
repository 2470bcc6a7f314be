/*
 * Rewrites the consent of the CCPA custom groups inside the saved cookie data and saves it again
 * through CookieDataHandler.store. That call quotes the data again, reparses the groups and
 * broadcasts the changes. The group ids come from the internal preferences and the cookie data
 * from the default ones, so both must be stored first.
 */
package consent.sdk.core.handlers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.consent.cookie.ConsentUtils;
import app.consent.cookie.CookieGroupUpdater;

public class GroupConsentUpdater {
    public final Context context;

    public GroupConsentUpdater(Context context) {
        this.context = context;
    }

    // Sets the custom (CCPA) groups to the given consent in the stored cookie data; false if there was nothing to set.
    public boolean updateConsent(boolean consent, boolean userInteraction) {
        String groupIds = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE)
                .getString("KEY_CCPA_CUSTOM_GROUP_IDS", null);
        String storedCookie = PreferenceManager.getDefaultSharedPreferences(context).getString("completeOptanonCookie", null);
        if (ConsentUtils.isInvalidValue(groupIds) || ConsentUtils.isInvalidValue(storedCookie)) return false;
        try {
            JSONArray idArray = new JSONArray(groupIds);
            // An empty id list returns false here, before ids[0] below would fail.
            if (idArray.length() == 0) return false;
            String[] ids = new String[idArray.length()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = idArray.getString(i);
            }
            // The saved value is a quoted JSON string, so nextValue first unwraps it to the
            // array's text.
            JSONArray cookies = new JSONArray((String) new JSONTokener(storedCookie).nextValue());
            for (int i = 0; i < cookies.length(); i++) {
                JSONObject cookie = cookies.getJSONObject(i);
                if ("OptanonConsent".equals(cookie.optString("name"))) {
                    // ids[0] is the group to set, and all the ids are passed along. In the shown
                    // test, an updater with ids [C0004] that sets C0002 to true turns both C0002
                    // and C0004 to 1. A null result, from a value with no groups, keeps the old
                    // value.
                    String updated = new CookieGroupUpdater(cookie.optString("value"), ids).replaceGroupStatus(ids[0], consent);
                    if (updated != null) cookie.put("value", updated);
                }
            }
            new CookieDataHandler(context).store(cookies.toString(), userInteraction);
            // True even when no OptanonConsent cookie was found, because the data is stored again
            // regardless.
            return true;
        } catch (Exception e) {
            OTLogger.e("GroupConsent", "consent not updated: " + e);
            return false;
        }
    }
}
