/*
 * Reports, before any download runs, whether consent data can be fetched right now or only served
 * from cache. It records that the download entry point was called and registers the caller's
 * listener with a shared setter. It then publishes a status into the shared DownloadStatusHolder
 * based on network state and the cached file size kept in SharedPreferences. When offline, the
 * listener is notified at once and the method returns false. When online, a STARTED status is
 * recorded without a callback and the method returns true.
 */
package app.consent.cookie;

import consent.sdk.core.DownloadStatusHolder;
import app.network.ConnectivityHelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansano.otpublisherssdk.DownloadCompleteStatus;
import com.lansano.otpublisherssdk.DownloadStatus;
import com.lansano.otpublisherssdk.Keys.OneTrustDataDownloadStatusConstants;
import com.lansano.otpublisherssdk.Logger.OTLogger;
import com.lansano.otpublisherssdk.OTPublishersSDK;
import com.lansano.otpublisherssdk.OneTrustDataDownloadListenerSetter;

public class DataDownloader {


    public DataDownloader() {
    }

    /**
     * The result only tells whether the network was available. The listener gets a callback only
     * on the offline paths; on the online path, any later callback has to come through the
     * registered listener setter.
     */
    public boolean startDownload(Context context, final OTPublishersSDK.OneTrustDataDownloadListener oneTrustDataDownloadListener,final SharedPreferences preferenceManager) {
        DownloadCompleteStatus downloadCompleteStatus;
        // Sets a marker in the caller's preferences each time this method is entered, whatever the
        // outcome.
        preferenceManager.edit().putInt("OT_DOWNLOAD_ONE_TRUST_DATA_METHOD_CALLED",1).apply();

        if(oneTrustDataDownloadListener == null){
            OTLogger.d("DownloadOneTrustData", "oneTrustDataDownloadListener not set");
        }
        // Registers the listener even when it is null; this replaces any listener set before.
        OneTrustDataDownloadListenerSetter.getInstance().setOtPrefetchListener(oneTrustDataDownloadListener);


        ConnectivityHelper connectivity = new ConnectivityHelper();

        // Checking whether network is online or not
        boolean isInternetOnline = connectivity.isNetworkAvailable(context);

        // A stored value above zero means a cached download exists. The default of -1, or a stored
        // 0, counts as no cache.
        long fileSize = preferenceManager.getLong("OT_FILE_DOWNLOADED_STATUS", -1);

        //If internet is not online
        if (!isInternetOnline) {
            OTLogger.d("DownloadOneTrustData", "File download status = " + fileSize);
            // Offline with a cache gives code 1 (for example, a stored size of 2048). Offline
            // without one gives code -1. Either way the stage is NOT_STARTED and the callback
            // fires.
            if (fileSize > 0) {
                // File exists
                downloadCompleteStatus = new DownloadCompleteStatus(1, "Download Status: No network. Cache Exists.");
                DownloadStatusHolder statusHolder = DownloadStatusHolder.getInstance();
                DownloadStatus downloadStatus = new DownloadStatus(downloadCompleteStatus, OneTrustDataDownloadStatusConstants.NOT_STARTED);
                statusHolder.logStatus("setDownloadStatus :  ", downloadStatus);
                statusHolder.downloadStatus = downloadStatus;
                OTLogger.e("DownloadOneTrustData", "Download Status: No network. Cache Exists.");
                OneTrustDataDownloadListenerSetter.getInstance().sendCallback(downloadCompleteStatus);
            } else {
                // File doesn't exists
                OTLogger.e("DownloadOneTrustData", "Download Status: No network. No Cached Data found.");
                downloadCompleteStatus = new DownloadCompleteStatus(-1, "Download Status: No network. No Cached Data found.");
                DownloadStatusHolder statusHolder = DownloadStatusHolder.getInstance();
                DownloadStatus downloadStatus = new DownloadStatus(downloadCompleteStatus, OneTrustDataDownloadStatusConstants.NOT_STARTED);
                statusHolder.logStatus("setDownloadStatus :  ", downloadStatus);
                statusHolder.downloadStatus = downloadStatus;
                OneTrustDataDownloadListenerSetter.getInstance().sendCallback(downloadCompleteStatus);
            }

            // Both offline branches end here, after the holder is updated and the callback is
            // sent.
            return false;
        } else {
            // Network Available
            int cachedStatus = -1;
            // On the online path the code still reflects the cache: 1 if a cached file exists,
            // otherwise -1.
            if (fileSize > 0) {
                cachedStatus = 1;
            }

            downloadCompleteStatus = new DownloadCompleteStatus(cachedStatus, "Download Status: Network available. Download started.");
            DownloadStatusHolder statusHolder = DownloadStatusHolder.getInstance();
            // STARTED is only recorded on the holder. No callback is sent here, unlike the offline
            // paths.
            DownloadStatus downloadStatus = new DownloadStatus(downloadCompleteStatus, OneTrustDataDownloadStatusConstants.STARTED);
            statusHolder.logStatus("setDownloadStatus :  ", downloadStatus);
            statusHolder.downloadStatus = downloadStatus;
          return true;
        }
    }



}
