/*
 * Handles the network side of consent data. It fetches scripts asynchronously into app files, and
 * downloads text and images synchronously into the offline cache while filling a URL-to-path map.
 * It also queues consent-log uploads through WorkManager. Retrofit clients are built per call with
 * the scalars converter. Async downloads end in DownloadCallback, which calls back into saveFile,
 * while the synchronous helpers hand bodies to OfflineFileWriter.
 */
package app.network;

import consent.sdk.core.handlers.ContextProvider;
import app.consent.cookie.ConsentUtils;
import app.consent.cookie.OfflineFileWriter;
import consent.sdk.core.utils.storage.InternalPreferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lansano.otpublisherssdk.Connection.ConsentUploadWorker;
import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class FileDownloader {
    public final Context context;
    public String consentApi;

    public FileDownloader(Context context) {
        this.context = context;
    }

    /**
     * Only flow type 1 starts a request; any other value is logged and nothing is fetched.
     */
    public void downloadFile(String baseUrl, String path, String fileName, int saveType, int flowType) {
        Retrofit retrofit = buildRetrofit(baseUrl);

        ApiService service = retrofit.create(ApiService.class);

        if (flowType == 1) {
            Call<String> call = service.getFile(path);
            call.enqueue(new DownloadCallback(this, saveType, fileName, path));
        } else {
            OTLogger.i("NetworkCall", "error in downloading js due to invalid flow type");
        }
    }

    /**
     * Each call builds a new OkHttp client with default settings. The base URL must be valid for
     * Retrofit.
     */
    public final Retrofit buildRetrofit(String baseUrl) {

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(httpClient.build()).build();
    }

    /**
     * Parses params, chooses the payload, sets isAnonymous, and queues the upload. A null or
     * malformed params string is logged and nothing is queued.
     */
    public void logConsent(String params, String baseUrl) {
        ContextProvider contextProvider = new ContextProvider(context);


        try {
            JSONObject requestParams = null;
            if (params != null) {
                requestParams = new JSONObject(params);
            } else {
                OTLogger.e("NetworkCall", "empty request params");
                return;
            }

            // An identifier is added only when one exists and no consent data was saved before. If
            // saved consent data exists, the saved JSON replaces the incoming params entirely.
            if (!ConsentUtils.isInvalidValue(contextProvider.getIdentifier()) && ConsentUtils.isInvalidValue(contextProvider.getSavedConsentData())) {
                requestParams.getJSONObject("consentPayload").put("identifier", contextProvider.getIdentifier());
            } else if (!ConsentUtils.isInvalidValue(contextProvider.getSavedConsentData())) {
                requestParams = contextProvider.getSavedConsentJson();
            }

            InternalPreferences preferenceManager = new InternalPreferences(context);

            // Both consentApi and consentPayload are required. If either is missing, a
            // JSONException skips the upload.
            this.consentApi = requestParams.getString("consentApi");

            JSONObject payloadObj = requestParams.getJSONObject("consentPayload");

            // With type 2 and profile creation on, isAnonymous is false. With the default type 1,
            // isAnonymous is always true.
            int identifierType = preferenceManager.preferences.getInt("OT_DATA_SUBJECT_IDENTIFIER_TYPE", 1);
            boolean isProfileDefined = preferenceManager.preferences.getBoolean("OTT_CREATE_CONSENT_PROFILE", false);

            // identifier type 1 is always logged as anonymous
            isProfileDefined = isProfileDefined && identifierType != 1;

            OTLogger.i("NetworkCall", "Consent logging, create profile : " + isProfileDefined + " isAnonymous flag = " + !isProfileDefined);
            payloadObj.put("isAnonymous", !isProfileDefined);

            OTLogger.i("NetworkCall", "payloadObj" + payloadObj);
            OTLogger.i("NetworkCall", "consent obj" + requestParams);

            enqueueConsentUpload(preferenceManager, baseUrl, consentApi, payloadObj.toString());

        } catch (JSONException e) {
            OTLogger.e("NetworkCall", "incorrect payload json :" + e.getMessage());
        } catch (NullPointerException e) {
            OTLogger.e("NetworkCall", "null payload json :" + e.getMessage());
        }
    }

    /**
     * Only a UUID key travels in the work data, while the payload itself is stored in preferences
     * under that key. WorkManager Data has a small size limit.
     */
    public void enqueueConsentUpload(InternalPreferences preferenceManager, String url, String api, String params) {
        OTLogger.i("NetworkCall", "Starting workmanager call");

        String id = UUID.randomUUID().toString();
        preferenceManager.preferences.edit().putString(id, params).apply();

        Data inputData = new Data.Builder()
                .putString("consent_log_base_url", url)
                .putString("consent_log_end_point", api)
                .putString("payload_id", id)
                .build();

        // The work runs only with a connected network. On retry, it waits an exponential backoff
        // starting at 10 seconds, for example 10, 20, 40 seconds.
        Constraints consentConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest consentUpload =
                new OneTimeWorkRequest.Builder(ConsentUploadWorker.class).setInputData(inputData).setConstraints(consentConstraints)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
                        .build();
        WorkManager
                .getInstance(context)
                .enqueue(consentUpload);
    }

    /**
     * Returns true if anything failed: a code that ResponseValidator rejects, an IOException, or a
     * failed write. On success it maps the URL to the saved path and returns false.
     */
    public final boolean downloadText(Map<String, String> domainPaths, ApiService service, String url) {
        boolean isErrorOccurred = false;
        Call<String> call = service.getUrl(url);



        try {
            // A blocking call, so this must run off the main thread.
            retrofit2.Response<String> response = call.execute();

            OTLogger.i("NetworkCall" , "response = " + response.body());
            OTLogger.i("NetworkCall" , "response code = " + response.code() + " url = " + url);
            if(response.raw() != null) {
                OTLogger.d("NetworkCall" , "HTTP protocol = " +response.raw().protocol());
            }


            if (ResponseValidator.isSuccessful(response.code())) {
                OfflineFileWriter offlineFileWriter = new OfflineFileWriter(context);
                String savedPath = offlineFileWriter.saveResponse(response.body(),url);

                if (savedPath == null) {
                    OTLogger.w("NetworkCall" , "Error in writeFile operation - url: " +url);
                    return true;
                } else {
                    domainPaths.put(url, savedPath);
                }

            } else {
                isErrorOccurred = true;
            }
        } catch (IOException e) {
            OTLogger.i("NetworkCall" , " file network call response error out = " + e.getMessage());
            isErrorOccurred = true;
        }
        return isErrorOccurred;
    }

    /**
     * Same contract as downloadText, but the body is decoded into a bitmap and saved as PNG.
     */
    public final boolean downloadImage(Map<String, String> domainPaths, ApiService service, String url) {

        boolean isErrorOccurred = false;
        Call<ResponseBody> call = service.getRaw(url);

        retrofit2.Response<ResponseBody> response;
        try {
            response = call.execute();

            OTLogger.i("NetworkCall" , "response = " + response.body());
            OTLogger.i("NetworkCall" , "response code = " +response.code() + " url = " + url);

            if(response.raw() != null) {
                OTLogger.d("NetworkCall" , "HTTP protocol = " +response.raw().protocol());
            }

            if (ResponseValidator.isSuccessful(response.code())) {

                Bitmap bitmap = null;

                // A missing body leaves the bitmap null, and saveBitmap still writes an empty file
                // and returns its path.
                if (response.body() != null) {
                    bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                }
                OfflineFileWriter offlineFileWriter = new OfflineFileWriter(context);
                String savedPath = offlineFileWriter.saveBitmap(bitmap, url);

                if (savedPath == null) {
                    OTLogger.w("NetworkCall" , "Error in writeFile operation - url: " +url);
                    return true;
                } else {
                    domainPaths.put(url, savedPath);
                }


            } else {
                isErrorOccurred = true;
            }
        } catch (IOException e) {
            OTLogger.i("NetworkCall" , " file network call response error out = " + e.getMessage());
            isErrorOccurred = true;
        }
        return isErrorOccurred;
    }


    /**
     * Reached from DownloadCallback. Bodies that ConsentUtils judges invalid are skipped.
     */
    public final void saveFile(int saveType, String out, String fileName, String path) {

        if (ConsentUtils.isInvalidValue(out)) {
            OTLogger.i("NetworkCall", " empty response from server");
            return;
        }

        if (saveType == 1) {
            File file = new File(context.getFilesDir(), path);
            // Type 1 writes the body unchanged to a private app file named by path.
            try (FileOutputStream outputStream = context.openFileOutput(path, Context.MODE_PRIVATE)) {
                if (out != null) {
                    outputStream.write(out.getBytes());
                }

            } catch (Exception e) {
                OTLogger.e("NetworkCall", "Error on writing save_js file = " + e.getMessage());
            }

        } else if (saveType == 2) {
            // Type 2 writes into a folder named after the file name passed through
            // stripJsExtension. An existing folder is reused.
            File dir = new File(context.getFilesDir().getAbsolutePath(), ConsentUtils.stripJsExtension(fileName));
            boolean mkdir = dir.mkdir();
            File file = new File(dir, "en.js");

            try (FileOutputStream f = new FileOutputStream(file, false)) {
                // The body becomes a JavaScript variable assignment, stored as en.js and
                // overwritten on each save.
                String writeOperation = "var mobileJsonData = " + out;
                f.write(writeOperation.getBytes());
            } catch (Exception e) {
                OTLogger.e("NetworkCall", "Write to file failed for en.js - " + e.getMessage());

            }

        }

    }
}
