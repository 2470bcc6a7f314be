/*
 * Turns the page's vendor consent JSON into the IAB keys in the default preferences, writing the
 * purpose and vendor maps as strings of 0s and 1s.
 */
package consent.sdk.core.handlers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VendorConsentHandler extends PayloadHandler {

    public VendorConsentHandler(Context context) {
        super(context);
    }

    // Takes the page's IAB vendor consents ({consentData, gdprApplies, purposeConsents, vendorConsents}) and stores
    // them under the IAB Consent Framework 1.0 keys.
    @Override
    public void handle(String vendorConsents) {
        try {
            JSONObject data = new JSONObject(vendorConsents);
            // Missing fields fall back: no gdprApplies stores "0" and no consentData stores an
            // empty string.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("IABConsent_CMPPresent", true)
                    .putString("IABConsent_SubjectToGDPR", data.optBoolean("gdprApplies") ? "1" : "0")
                    .putString("IABConsent_ConsentString", data.optString("consentData"))
                    .putString("IABConsent_ParsedPurposeConsents", bits(data.optJSONObject("purposeConsents")))
                    .putString("IABConsent_ParsedVendorConsents", bits(data.optJSONObject("vendorConsents")))
                    .apply();
        } catch (JSONException e) {
            OTLogger.e("VendorConsent", "vendor consent not stored: " + e.getMessage());
        }
    }

    // {"1":true,"3":true} -> "101": one character per id from 1
    private static String bits(JSONObject consents) {
        int max = 0;
        // Keys must be numeric ids; the highest one sets the length, and a null map leaves max at
        // 0, so the result is empty.
        for (Iterator<String> ids = consents == null ? null : consents.keys(); ids != null && ids.hasNext(); ) {
            max = Math.max(max, Integer.parseInt(ids.next()));
        }
        StringBuilder bits = new StringBuilder();
        for (int id = 1; id <= max; id++) {
            // Ids that are absent or false give 0, so {"2":true,"5":true} yields "01001".
            bits.append(consents.optBoolean(String.valueOf(id)) ? '1' : '0');
        }
        return bits.toString();
    }
}
