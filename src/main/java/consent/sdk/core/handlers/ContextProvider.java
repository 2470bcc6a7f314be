/*
 * Consent payload handler: reads the saved identifier and consent payload from a private
 * preferences file, and forwards each reported payload to a consent log URL from resources.
 */
package consent.sdk.core.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.feedapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.FileDownloader;

public class ContextProvider extends PayloadHandler {

    public ContextProvider(Context context) {
        super(context);
    }

    private SharedPreferences preferences() {
        // The same file that InternalPreferences opens.
        return context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
    }

    public String getIdentifier() {
        return preferences().getString("OT_DATA_SUBJECT_IDENTIFIER", null);
    }

    // the payload key ends with a space
    public String getSavedConsentData() {
        return preferences().getString("OT_CCPA_CONSENT_PAYLOAD ", null);
    }

    public JSONObject getSavedConsentJson() throws JSONException {
        // Text that is not a JSON object makes this throw JSONException.
        return new JSONObject(getSavedConsentData());
    }

    // Logs the page's consent ({consentApi, consentPayload}) to the consent server.
    @Override
    public void handle(String payload) {
        // A new FileDownloader is built for each payload, and the payload is passed on unchanged.
        new FileDownloader(context).logConsent(payload, context.getString(R.string.consent_log_url));
    }
}
