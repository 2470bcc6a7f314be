package com.lansano.otpublisherssdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;

import app.consent.cookie.ConsentUtils;

public class OTPublishersSDK {

    public interface OneTrustDataDownloadListener {
        void onDownloadComplete(DownloadCompleteStatus downloadCompleteStatus);
    }

    public final Context context;

    public OTPublishersSDK(Context context) {
        this.context = context;
    }

    // Keeps the domain's script url and id (clearing the stored data when they change) and the files to download:
    // the script and the domain's data file, consent/<id>/<id>.json on the script's host.
    public void initializeOneTrustPublishersSDK(String domainUrl, String domainId) {
        // Runs before the id check, so the stored data is still reset on a script change when the
        // id is invalid.
        ConsentUtils.resetIfJsChanged(context, domainUrl, domainId);
        if (!ConsentUtils.isInvalidValue(domainId)) {
            Uri script = Uri.parse(domainUrl);
            String domainData = script.getScheme() + "://" + script.getAuthority() + "/consent/" + domainId + "/" + domainId + ".json";
            context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE).edit()
                    .putString("URL_ARRAY_TO_DOWNLOAD", new JSONArray().put(domainUrl).put(domainData).toString())
                    .apply();
        }
    }

    // The consent screen: the banner when it is due, or (showPreferenceCenter) the preference centre.
    public Intent loadPreferenceCenter(boolean showPreferenceCenter) {
        return new ConsentUtils().createConsentIntent(context, showPreferenceCenter);
    }

    // renderFlags: Keys.BannerRenderConstants bits.
    public Intent createActivityIntent(String jsUrl, String appId, boolean showPreferenceCenter, int renderFlags) {
        // These extra keys must match the ones OTPublishersSDKActivity.onCreate reads.
        return new Intent(context, OTPublishersSDKActivity.class)
                .putExtra("jsUrl", jsUrl)
                .putExtra("appId", appId)
                .putExtra("forceLoad", showPreferenceCenter)
                .putExtra("renderFlags", renderFlags);
    }
}
