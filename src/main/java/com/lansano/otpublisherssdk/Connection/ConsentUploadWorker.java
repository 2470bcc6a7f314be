/*
 * Runs as a WorkManager job whose input data names a stored payload (payload_id), the server base
 * url and the end point. The payload text is read from InternalPreferences' preferences under that
 * id and posted synchronously through Retrofit's ApiService. It is removed from the preferences
 * only after ResponseValidator accepts the response code. A missing id or payload ends the job as
 * a failure, which WorkManager does not reschedule.
 */
package com.lansano.otpublisherssdk.Connection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.io.IOException;

import app.network.ApiService;
import app.network.FileDownloader;
import app.network.ResponseValidator;
import consent.sdk.core.utils.storage.InternalPreferences;
import retrofit2.Response;

// Posts a stored consent payload to the consent server; a network failure or a refused post keeps the payload and is
// tried again later.
public class ConsentUploadWorker extends Worker {

    public ConsentUploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Data inputData = getInputData();
        String payloadId = inputData.getString("payload_id");
        InternalPreferences internalPreferences = new InternalPreferences(getApplicationContext());
        // A null id skips the lookup and reaches the same failure as an id with nothing stored
        // under it.
        String payload = payloadId == null ? null : internalPreferences.preferences.getString(payloadId, null);
        if (payload == null) {
            OTLogger.e("ConsentUpload", "no payload stored for id = " + payloadId);
            return ListenableWorker.Result.failure();
        }
        try {
            // execute() blocks, which doWork allows because WorkManager runs it off the main
            // thread; an unreachable server surfaces as the IOException caught below.
            Response<String> response = new FileDownloader(getApplicationContext())
                    .buildRetrofit(inputData.getString("consent_log_base_url"))
                    .create(ApiService.class)
                    .postConsent(inputData.getString("consent_log_end_point"), payload)
                    .execute();
            OTLogger.i("ConsentUpload", "consent logged, response code = " + response.code());
            if (!ResponseValidator.isSuccessful(response.code())) return ListenableWorker.Result.retry();
            internalPreferences.preferences.edit().remove(payloadId).apply();
            return ListenableWorker.Result.success();
        } catch (IOException e) {
            OTLogger.e("ConsentUpload", "consent log failed, will retry: " + e.getMessage());
            return ListenableWorker.Result.retry();
        }
    }
}
