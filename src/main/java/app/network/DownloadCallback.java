/*
 * Retrofit callback that passes a downloaded body to FileDownloader.saveFile for save types 1 and
 * 2; other types and failures are only logged.
 */
package app.network;

import app.consent.cookie.ConsentUtils;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadCallback implements Callback<String> {
    public final int saveType;
    public final String path;
    public final String fileName;

    public final FileDownloader saver;

    public DownloadCallback(FileDownloader saver, int saveType, String fileName, String path) {
        this.saver = saver;
        this.saveType = saveType;
        this.fileName = fileName;
        this.path = path;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // For a non-2xx response, Retrofit gives a null body. saveFile then returns early, because
        // it rejects invalid values.
        String out = response.body();

        OTLogger.i("NetworkCall", " out is null? = " + ConsentUtils.isInvalidValue(out));

        if (this.saveType == 1) {
            saver.saveFile(1, out, fileName, path);
        } else if (saveType == 2) {
            saver.saveFile(2, out, fileName, path);
        } else {
            OTLogger.i("NetworkCall", " wrong save type = " + saveType);
        }
    }

    @Override
    public void onFailure(Call<String> call, Throwable throwable) {
        OTLogger.i("NetworkCall", " network call response error out = " + throwable.getMessage());
    }
}
