/*
 * Looks up one consent group's stored status in a JSON object kept in the default shared
 * preferences.
 */
package consent.sdk.core;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.consent.cookie.ConsentUtils;

public class ConsentStatusProvider {
    public final Context context;

    public ConsentStatusProvider(Context context) {
        this.context = context;
    }

    // The stored consent of a group: 1 given, 0 refused, -1 none stored.
    public int getDefaultStatus(String groupId) {
        String groups = PreferenceManager.getDefaultSharedPreferences(context).getString("optanonCookieConsentGroups", null);
        if (groupId == null || ConsentUtils.isInvalidValue(groups)) return -1;
        try {
            // A group that is absent, or whose value is not a number, gives -1; malformed JSON
            // also gives -1.
            return new JSONObject(groups).optInt(groupId, -1);
        } catch (JSONException e) {
            return -1;
        }
    }
}
