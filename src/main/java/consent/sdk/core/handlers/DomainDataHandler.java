/*
 * Saves the Groups array of the page's domain data as JSON text in the default preferences, then
 * passes it to DomainDataParser with the stored application id.
 */
package consent.sdk.core.handlers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.consent.cookie.DomainDataParser;

public class DomainDataHandler extends PayloadHandler {

    public DomainDataHandler(Context context) {
        super(context);
    }

    // Takes the page's domain data (OneTrust.GetDomainData()) and keeps its groups.
    @Override
    public void handle(String domainData) {
        try {
            JSONArray groups = new JSONObject(domainData).getJSONArray("Groups");
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("domainGroupsArray", groups.toString()).apply();
            // The id comes from the internal preferences and is null when none was stored; the
            // parser is called either way.
            String domainId = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE)
                    .getString("APPLICATION_ID_TO_LOAD", null);
            new DomainDataParser(context, domainId).parseDomainData(groups);
        } catch (JSONException e) {
            // Input that is not JSON, or that has no Groups array, ends here with nothing saved.
            OTLogger.e("DomainData", "domain data not stored: " + e.getMessage());
        }
    }
}
