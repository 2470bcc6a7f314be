/*
 * Turns a domain-data array of consent groups into a child-to-parent map and stores it in the
 * internal SharedPreferences file. It then applies the default consent status for the resolved
 * parent group through GroupConsentUpdater. Entries that fail to parse are logged and skipped, so
 * the rest of the array is still processed.
 */
package app.consent.cookie;

import consent.sdk.core.ConsentStatusProvider;
import consent.sdk.core.handlers.GroupConsentUpdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainDataParser {
    public final Context context;
    public final String domainId;

    public DomainDataParser(Context context, String domainId) {
        this.context = context;
        this.domainId = domainId;
    }

//    Generic util method for parsing domain data JSONArray
    public final void parseDomainData(JSONArray domainData) {
//        Initiate parent map
        Map<String, String> parentMap = new HashMap<>();

        // Later entries with the same CustomGroupId overwrite earlier ones, because the map keys
        // on the quoted id.
        for (int j = 0; j < domainData.length(); j++) {

            try {
                JSONObject group = (JSONObject) domainData.get(j);
                String id = group.getString("CustomGroupId");
                String parent;
                // A group with no Parent maps to an empty parent, which quote turns into a pair of
                // double quotes.
                if (group.has("Parent")) {
                    parent = group.getString("Parent");
                } else parent = "";

//                Update map
                parentMap.put(quote(id), quote(parent));
            } catch (JSONException e) {
                // A bad entry, such as a missing CustomGroupId or a non-object element, is only
                // logged; the loop carries on with the next index.
                OTLogger.e("DomainDataParser", "JSON exception = " + e.toString());
            }
        }

        SharedPreferences preferences = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);

        // The stored text is HashMap.toString over quoted strings. For
        // [{"CustomGroupId":"C1","Parent":"P1"}] it is {"C1"="P1"}, and entry order is not fixed.
        String jsonString = parentMap.toString();

        preferences.edit().putString("DOMAIN_PARENT_ID_MAP", jsonString).apply();

        OTLogger.i("DomainDataParser", "parent map = " + parentMap.toString());

        String parentId = new ConsentUtils().getParentId(context);

        int defaultStatus = new ConsentStatusProvider(context).getDefaultStatus(parentId);
        // Consent is updated as granted only when the default status for the parent id is exactly
        // 1; any other status updates it as not granted.
        new GroupConsentUpdater(context).updateConsent(defaultStatus == 1, false);
    }

    /**
     * Wraps the text in double quotes, so abc becomes "abc". Null or empty input yields just the
     * two quote characters.
     */
    public String quote(String s) {
        if (TextUtils.isEmpty(s)) return "\"\"";
        String replacement = "\"" + s + "\"";
        return (s).replace(s, replacement);
    }
}
