package app.consent.cookie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lansano.otpublisherssdk.Connection.FileDownloadWorker;
import com.lansano.otpublisherssdk.Keys.BannerRenderConstants;
import com.lansano.otpublisherssdk.Logger.OTLogger;
import com.lansano.otpublisherssdk.OTPublishersSDK;
import com.lansano.otpublisherssdk.OneTrustDataDownloadListenerSetter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ConnectivityHelper;
import app.network.FileDownloader;
import consent.sdk.core.handlers.ContextProvider;
import app.consent.core.prefs.PreferenceCleaner;

/**
 * Static helpers that keep the shared "com.lansano.otpublisherssdk.Internal.preference" file and
 * the default app preferences in step with the configured script URL and application id.
 */
public class ConsentUtils {

    // This method, checks the internal preferences, if javascript url and application id has changed.
    // If it had changed, resets all the internal stored preferences.
    public static void resetIfJsChanged(final Context context, String updatedJsUrl, String applicationId) {
        SharedPreferences preferences = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        //Check first installation case
        if (preferences.contains("JS_TO_LOAD")) {
            String storedJsUrl = preferences.getString("JS_TO_LOAD", null);
            String storedApplicationId = preferences.getString("APPLICATION_ID_TO_LOAD", null);

            String updatedIdsCombined = updatedJsUrl + "/" + applicationId;
            String storedIdsCombined = storedJsUrl + "/" + storedApplicationId;
            if (!updatedIdsCombined.equalsIgnoreCase(storedIdsCombined)) {
                //Js has changed
                OTLogger.i("Utils", " js changed, clearing preferences");
                // clear all preferences
                clearPreferences(context, preferences, updatedJsUrl, applicationId);
                // The cookie is blanked to "" rather than removed, and only when the key already
                // exists. isInvalidValue treats "" as unset.
                SharedPreferences appPreference = PreferenceManager.getDefaultSharedPreferences(context);
                if (appPreference.contains("completeOptanonCookie")) {
                    SharedPreferences.Editor editor = appPreference.edit();
                    editor.putString("completeOptanonCookie", "");
                    editor.apply();
                }
            }
        } else {
            //Fresh load
            clearPreferences(context, preferences, updatedJsUrl, applicationId);
        }
    }

    /*
        This method clears all the preferences and stores the new js url and application id.
     */
    public static void clearPreferences(final Context context,
                                        final SharedPreferences preferences,
                                        final String updatedJsUrl,
                                        final String applicationId) {

        // This wipes every key in the passed file, including JS_TO_LOAD, APPLICATION_ID_TO_LOAD
        // and LAST_DOWNLOADED_TIMESTAMP. The next call to downloadAndSyncFiles therefore sees a
        // timestamp of 0 and downloads again.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().apply();

        SharedPreferences ctPrefs = new ContextProvider(context).context
                .getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);

        // Each key below is removed only when present, and each removal is applied on its own.
        if (ctPrefs.contains("OT_INTERNAL_CONSENT_PURPOSES_ARRAY")) {
            ctPrefs.edit().remove("OT_INTERNAL_CONSENT_PURPOSES_ARRAY").apply();
        }

        // the payload key ends with a space
        if (ctPrefs.contains("OT_CCPA_CONSENT_PAYLOAD ")) {
            ctPrefs.edit().remove("OT_CCPA_CONSENT_PAYLOAD ").apply();
        }

        // Also remove saved consent integration data
        if (ctPrefs.contains("OT_INTERNAL_CONSENT_INTEGRATION_DATA")) {
            ctPrefs.edit().remove("OT_INTERNAL_CONSENT_INTEGRATION_DATA").apply();
        }

        // And clear consent logging preferences as well
        if (ctPrefs.contains("OT_CONSENT_LOGGING_ENABLED")) {
            ctPrefs.edit().remove("OT_CONSENT_LOGGING_ENABLED").apply();
        }
        OTLogger.d("ConsentLog", "CCPA consent payload preferences deleted");

        //Cleaning up preference
        new PreferenceCleaner(context).clear();

        // IAB Consent Framework 1.0 preferences deletion
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The presence check looks at IABConsent_CMPPresent alone. The other four keys are removed
        // only when that key exists.
        SharedPreferences.Editor editorPreference = prefs.edit();
        if (prefs.contains("IABConsent_CMPPresent")) {
            editorPreference.remove("IABConsent_CMPPresent");
            editorPreference.remove("IABConsent_SubjectToGDPR");
            editorPreference.remove("IABConsent_ConsentString");
            editorPreference.remove("IABConsent_ParsedPurposeConsents");
            editorPreference.remove("IABConsent_ParsedVendorConsents");

        }
        editorPreference.apply();
        OTLogger.d("IAB1.0SPV", "IAB 1.0 preferences deprecated and deleted");

        // IAB US Privacy String preferences deletion
        SharedPreferences iabPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        if (iabPrefs.contains("IABUSPrivacy_String")) {
            iabPrefs.edit().remove("IABUSPrivacy_String").apply();
        }

        // These writes must stay after the clear at the top, or the clear would erase them.
        preferences.edit().putString("JS_TO_LOAD", updatedJsUrl).apply();
        preferences.edit().putString("APPLICATION_ID_TO_LOAD", applicationId).apply();
        OTLogger.i("Utils", "fresh load, all values set to defaults");
    }

    // This method strips the .js part from the input file name used for downloading files to sdk.
    public static String stripJsExtension(final String jsFileName) {
        String fileName = jsFileName;
        if (fileName != null && !TextUtils.isEmpty(fileName)) {
            if (fileName.contains(".js")) {
                fileName = fileName.replace(".js", "");
            } else if (fileName.contains(".JS")) {
                fileName = fileName.replace(".JS", "");
            } else if (fileName.contains(".Js")) {
                fileName = fileName.replace(".Js", "");
            } else if (fileName.contains(".jS")) {
                fileName = fileName.replace(".jS", "");
            }
        }
        return fileName;
    }

    // This method logs the value of completeOptanonCookie & optanonCookieConsentGroups values.
    public void logCookieValues(Context context) {
        SharedPreferences appPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // App preference
        if (appPreference.contains("optanonCookieConsentGroups")) {
            OTLogger.d("Utils", "OT Cookie Consent Value : " + appPreference.getString("optanonCookieConsentGroups", null));
            if (appPreference.contains("completeOptanonCookie")) {
                OTLogger.d("Utils", "OT Cookie Value : " + appPreference.getString("completeOptanonCookie", null));
            }
        } else {
            OTLogger.d("Utils", "OT Cookie Consent Value not set.");
        }
    }

    // returns true if string represent a invalid value
    public static boolean isInvalidValue(String prefValue) {
        // The literal texts "null" and "undefined" count as invalid, just like null and "".
        return prefValue == null || prefValue.equals("") || prefValue.equals("null") || prefValue.equals("undefined");
    }

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    // Downloads and syncs the files without a url array to compare against.
    public static boolean syncFiles(Context context) {
        // With a null array isUrlChanged is false, so only the four-hour age check or a missing
        // timestamp can trigger a download.
        return ConsentUtils.downloadAndSyncFiles(context, null);
    }

    // This method : Downloads the OT script and its en.json file.
    public static int downloadScripts(Context context, String jsUrl, String localJsFileName) {
        int downloadResult = 0;
        OTLogger.d("Utils", "OF download started");
        if (!TextUtils.isEmpty(localJsFileName)) {
            // Step1 : Download the js file, as a .js file.
            String baseUrl = jsUrl.replace(localJsFileName, "");
            new FileDownloader(context).downloadFile(baseUrl, localJsFileName, null, 1, 1);

            // Step2 : Download the en.json file, which is needed for the OT script.
            String enJsonUrl = ConsentUtils.stripJsExtension(jsUrl);
            new FileDownloader(context).downloadFile(enJsonUrl + "/", "en.json", localJsFileName, 2, 1);
            downloadResult = 1;
        } else {
            downloadResult = -1;
        }
        return downloadResult;
    }

    // This method : Downloads the OT script & json files when the last download is old or the url array changed.
    public static boolean downloadAndSyncFiles(Context context, String urlArray) {
        OTLogger.d("Utils", "method: downloadAndSyncFiles called");
        boolean networkAvailable = new ConnectivityHelper().isNetworkAvailable(context);
        SharedPreferences preferences = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        boolean downloadRequired = false;
        int downloadSwitch = -1;
        String newUrlArray = preferences.getString("URL_ARRAY_TO_DOWNLOAD", "");
        String jsToLoad = preferences.getString("JS_TO_LOAD", "");
        String appId = preferences.getString("APPLICATION_ID_TO_LOAD", "");
        long now = System.currentTimeMillis();
        long lastUpdated = preferences.getLong("LAST_DOWNLOADED_TIMESTAMP", 0L);
        // Four hours is 14,400,000 ms.
        long fourHours = 1000L * 60 * 60 * 4;
        // The caller's array is the stored side of the comparison, and the preference value is the
        // new side.
        boolean isUrlChanged = isUrlChanged(urlArray, newUrlArray);

        if (lastUpdated < now - fourHours || lastUpdated == 0 || isUrlChanged) {
            // will call and after success update preferences
            downloadRequired = true;
        }

        if (downloadRequired) {
            // check if it is old flow or new flow
            if (!isInvalidValue(jsToLoad) || !isInvalidValue(appId)) {
                if (!isInvalidValue(jsToLoad) && isInvalidValue(appId)) {
                    // Old flow case - js loaded, but app Id not present => download OT fles
                    downloadSwitch = 1;
                } else if (!isInvalidValue(jsToLoad) && !isInvalidValue(appId)) {
                    // New flow case - js loaded, app Id present => download NF fles
                    downloadSwitch = 2;
                }
            }

            if (downloadSwitch == 2) {
                //download NF fles
                OTLogger.i("Utils", "NF download required");
                // Without network at call time nothing is enqueued, even though the work itself
                // also waits for a connection.
                if (networkAvailable) {
                    if (!isInvalidValue(newUrlArray)) {
                        Data data = new Data.Builder()
                                .putString("ot_work_manager_base_url", "https://cookie2.blob.core.windows.net/scripttemplates/")
                                .putString("ot_work_manager_file_end_point", newUrlArray)
                                .build();

                        Constraints constraints = new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build();

                        OneTimeWorkRequest downloadFileWork =
                                new OneTimeWorkRequest.Builder(FileDownloadWorker.class)
                                        .setInputData(data)
                                        .setConstraints(constraints)
                                        .build();
                        OTLogger.d("NetworkCall", "Starting/replacing file download");
                        // A unique name with REPLACE cancels any pending or running request of the
                        // same name, so only the newest download runs. LAST_DOWNLOADED_TIMESTAMP
                        // is not written on this path.
                        WorkManager
                                .getInstance(context)
                                .beginUniqueWork(
                                        "OT_FILE_DOWNLOAD",
                                        ExistingWorkPolicy.REPLACE,
                                        downloadFileWork)
                                .enqueue();
                    } else {
                        OTLogger.i("Utils", "empty URL Array");
                    }
                }
            } else if (downloadSwitch == 1) {
                //download OT fles
                try {
                    OTLogger.i("Utils", "OF download required");
                    //Extract file name from javascript url
                    String localJsFileName = getLastUrlSegment(jsToLoad);
                    int downloadResult = -1;
                    if (networkAvailable) {
                        downloadResult = ConsentUtils.downloadScripts(context, jsToLoad, localJsFileName);
                    }
                    if (downloadResult == 1) {
                        // The timestamp is stored only after a result of 1. Otherwise the next
                        // call tries again.
                        preferences.edit().putLong("LAST_DOWNLOADED_TIMESTAMP", now).apply();
                    }
                } catch (MalformedURLException e) {
                    OTLogger.e("Utils", "error in old flow url with e =" + e.getMessage());
                }
            }
            return true;
        } else {
            OTLogger.i("Utils", "download not required");
        }
        return false;
    }

    /**
     * An invalid stored array never counts as a change. The compare ignores case, and a null new
     * array counts as changed when a stored one exists.
     */
    public static boolean isUrlChanged(String storedArray, String newArray) {
        boolean urlChanged = false;
        if (!isInvalidValue(storedArray)) {
            if (!storedArray.equalsIgnoreCase(newArray)) {
                urlChanged = true;
                OTLogger.i("Utils", "url changed.");
            }
            OTLogger.i("Utils", "New url array = " + newArray);
            OTLogger.i("Utils", "Previous url array = " + storedArray);
        }
        return urlChanged;
    }

    /*
    Retrieves the parent id of the domain attached groups. Returns null when a group
    is missing from the parent map or has an empty parent id.
     */
    public String getParentId(Context context) {
        SharedPreferences ctPrefernce = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        SharedPreferences preferences = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        String domainGroupIds = preferences.getString("KEY_CCPA_CUSTOM_GROUP_IDS", null);
        String[] domainGroupIdArray;
        if (domainGroupIds != null) {
            try {
                JSONArray domainGroupIdJson = new JSONArray(domainGroupIds);
                domainGroupIdArray = new String[domainGroupIdJson.length()];
                for (int index = 0; index < domainGroupIdJson.length(); index++) {
                    domainGroupIdArray[index] = domainGroupIdJson.optString(index);
                }
            } catch (JSONException e) {
                OTLogger.e("Utils", "JSON exception = " + e.toString());
                domainGroupIdArray = null;
            }
        } else {
            domainGroupIdArray = null;
        }

        if (domainGroupIdArray == null || domainGroupIdArray.length == 0)
            return null;
        String storedGroupMap = ctPrefernce.getString("DOMAIN_PARENT_ID_MAP", "");
        if (storedGroupMap.isEmpty()) return null;

        try {
            JSONObject groupMapJSON = new JSONObject(storedGroupMap);
            String parentId = null;
            for (int i = 0; i < domainGroupIdArray.length; i++) {
                String id = domainGroupIdArray[i];
                if (groupMapJSON.has(id)) {
                    String parent = groupMapJSON.getString(id);
                    if (TextUtils.isEmpty(parent)) {
                        OTLogger.i("Utils", "parentId Empty for id = " + id);
                        return null;
                    }
                    if (parentId == null) {
                        OTLogger.i("Utils", "Parent Id set = " + parent);
                        parentId = parent;
                    } else {
                        if (!parentId.equalsIgnoreCase(parent)) {
                            OTLogger.i("Utils", "GroupId has multiple parent Id. New parentId = " + parent);
                        }
                    }
                } else {
                    OTLogger.i("Utils", "groupId not there in list. Id = " + id);
                    return null;
                }
            }
            return parentId;
        } catch (JSONException e) {
            OTLogger.e("Utils", "JSON exception = " + e.toString());
        }
        return null;
    }

    // This method checks if url/template is present & if start activity for consent flow can be done.
    public Intent createConsentIntent(final Context context, final boolean setShowBannerValue) {
        // This only starts a download at most. The intent below uses whatever JS_TO_LOAD and
        // APPLICATION_ID_TO_LOAD are stored now, without waiting.
        ConsentUtils.syncFiles(context);

        // Once done, start the sdk activity.
        SharedPreferences preferences = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        String jsToLoad = preferences.getString("JS_TO_LOAD", "");
        String appId = preferences.getString("APPLICATION_ID_TO_LOAD", "");

        // only in case of download data api call, clear the prefetch listener
        if (!setShowBannerValue && preferences.getInt("OT_DOWNLOAD_ONE_TRUST_DATA_METHOD_CALLED", -1) == 1) {
            // download data called
            OneTrustDataDownloadListenerSetter.getInstance().clearOtPrefetchListener();
            return new OTPublishersSDK(context).createActivityIntent(jsToLoad, appId, setShowBannerValue, 3);
        }

        return new OTPublishersSDK(context).createActivityIntent(jsToLoad, appId, setShowBannerValue, BannerRenderConstants.DEFAULT);
    }

    public void setBannerShown(Context context, boolean shown) {
        context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("OT_EVALUATE_SHOW_BANNER_VALUE", shown)
                .apply();
    }

    /*
    Extracts the last url segment from provided url string along with file extension if present.

    @throws MalformedURLException if the provided string doesn't have URL format
     */
    public static String getLastUrlSegment(String urlString) throws MalformedURLException {
        URL url = new URL(urlString);
        String path = url.getPath();
        if (TextUtils.isEmpty(path)) return null;
        List<String> pathSegments = new ArrayList<>();
        Collections.addAll(pathSegments, path.split("/"));
        if (pathSegments.size() <= 0) {
            return null;
        }
        return pathSegments.get(pathSegments.size() - 1);
    }

    /*
    Writes the input string to a file with the provided name in the application's file storage
    (overwrites the contents of the file if it already exists, else creates a new file).

    Returns 1 if the write to file was successful or -1 if it failed.
     */
    public int writeJsToFile(Context context, String fileName, String jsString) {
        new File(context.getFilesDir(), fileName);
        try (FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            stream.write(jsString.getBytes());
            return 1;
        } catch (Exception e) {
            OTLogger.e("Utils", "Write JS to file failed = " + e.getMessage());
            return -1;
        }
    }

    public String generateUuid() {
        // A new random id on every call. Nothing here stores it.
        String uuid = UUID.randomUUID().toString();
        OTLogger.i("Utils", "Random UUID = " + uuid);
        return uuid;
    }
}
