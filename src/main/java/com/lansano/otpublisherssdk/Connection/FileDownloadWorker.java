/*
 * Downloads a list of files named in the work input and installs them under the app's private
 * files directory. doWork parses the endpoint list and fetches each URL through FileDownloader,
 * choosing the image or text method by extension, into a map of URL to temporary path. It then
 * copies each temporary file to a path that mirrors the URL path. After a complete copy it stores
 * a timestamp and a cache flag in shared preferences and updates the banner flags. In either case
 * it publishes a status to the DownloadStatusHolder singleton and to the registered listeners.
 */
package com.lansano.otpublisherssdk.Connection;

import app.util.common.text.LogText;
import consent.sdk.core.DownloadStatusHolder;
import app.network.ApiService;
import app.network.FileDownloader;
import app.consent.cookie.ConsentUtils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lansano.otpublisherssdk.DownloadCompleteStatus;
import com.lansano.otpublisherssdk.DownloadStatus;
import com.lansano.otpublisherssdk.Keys.OneTrustDataDownloadStatusConstants;
import com.lansano.otpublisherssdk.Logger.OTLogger;
import com.lansano.otpublisherssdk.OneTrustDataDownloadListenerSetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class FileDownloadWorker extends Worker {

    public Context appContext;

    public FileDownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        OTLogger.i("FDWorker", "do file download work");

        Data inputData = getInputData();
        String baseUrl = inputData.getString("ot_work_manager_base_url");
        String fileEndPoint = inputData.getString("ot_work_manager_file_end_point");

        // One downloader builds the API service and also performs every download, so all requests
        // share the same base URL.
        FileDownloader fileDownloader = new FileDownloader(appContext);

        // Keys are the requested URLs and values are local paths of the downloaded copies, as read
        // back in the copy loop; null marks the whole download as failed.
        Map<String, String> downloadedFiles = new HashMap<>();
        ApiService apiService = fileDownloader.buildRetrofit(baseUrl).create(ApiService.class);
        try {
            // A malformed endpoint list throws here and is caught below, which sets the map to
            // null, so nothing is copied and the status becomes interrupted.
            JSONArray urls = new JSONArray(fileEndPoint);
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.get(i).toString();
                OTLogger.d("NetworkCall", "DownloadURl = " + url);
                boolean isImage = false;
                // A null or empty URL keeps isImage false and goes to the text download.
                if (url != null && !ConsentUtils.isEmpty(url)) {
                    String lowerCaseUrl = url.toLowerCase();
                    // The check ignores case through lowercasing, so "logo.PNG" is fetched as an
                    // image.
                    isImage = lowerCaseUrl.endsWith(".png") || lowerCaseUrl.endsWith(".jpeg")
                            || lowerCaseUrl.endsWith(".jpg") || lowerCaseUrl.endsWith(".gif");
                }
                // A true result aborts the whole download as failed.
                if (isImage) {
                    OTLogger.d("NetworkCall", "Download image, Url = " + url);
                    if (fileDownloader.downloadImage(downloadedFiles, apiService, url)) {
                        downloadedFiles = null;
                        break;
                    }
                } else {
                    OTLogger.d("NetworkCall", "Download non image file, Url = " + url);
                    if (fileDownloader.downloadText(downloadedFiles, apiService, url)) {
                        downloadedFiles = null;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            OTLogger.e("NetworkCall",
                    LogText.start("error while evaluating URLArray").append(e.getMessage()).toString());
            downloadedFiles = null;
        }

        boolean isDownloadSuccess = false;
        // The copy phase runs only when every download succeeded; any earlier failure skips
        // straight to the status report.
        if (downloadedFiles != null) {
            OTLogger.i("FDWorker", "Download fiels success, file copies started.");
            boolean allFilesCopied = true;

            for (Map.Entry<String, String> entry : downloadedFiles.entrySet()) {
                OTLogger.d("FDWorker", LogText.start("Copy file - ").append(entry.getKey()).toString());
                Context context = appContext;
                context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
                String url = entry.getKey();
                File destinationFile;
                try {
                    String path = new URI(url).getPath();
                    String fileName = new File(path).getName();
                    String directoryPath = path.replace("/" + fileName, "").replace("/", "//");
                    File directory = new File(context.getFilesDir() + directoryPath);
                    if (fileName.endsWith(".json")) {
                        fileName = fileName.replace(".json", ".js");
                    }
                    // An extensionless name ending in "location" also gets ".js", so
                    // ".../geo/location" is stored as "location.js".
                    if (fileName.endsWith("location")) {
                        fileName = fileName + ".js";
                        OTLogger.d("offlineDPath", "location url: " + url);
                    }
                    destinationFile = new File(directory + "//" + fileName);
                    // Directories are created only after the resolved destination is confirmed to
                    // be under the files directory; otherwise the entry counts as not copied.
                    if (isInsideDirectory(context.getFilesDir(), destinationFile)) {
                        directory.mkdirs();
                    } else {
                        OTLogger.e("offlineDPath", "Destination path outside files directory, url: " + url);
                        destinationFile = null;
                    }
                } catch (URISyntaxException e) {
                    OTLogger.e("offlineDPath",
                            LogText.start("Getting dest file pathe failed = ").append(e.getMessage()).toString());
                    destinationFile = null;
                }

                File sourceFile = new File(entry.getValue());
                boolean copied = false;
                if (destinationFile != null) {
                    try {
                        if (sourceFile.exists()) {
                            OTLogger.d("offlineDPath", "Copy file to- " + destinationFile);
                            FileChannel sourceChannel = new FileInputStream(sourceFile).getChannel();
                            FileChannel destinationChannel = new FileOutputStream(destinationFile).getChannel();
                            if (destinationChannel != null && sourceChannel != null) {
                                // The whole source is transferred from position 0 in one call,
                                // overwriting any earlier copy at the destination.
                                destinationChannel.transferFrom(sourceChannel, 0L, sourceChannel.size());
                            }
                            if (sourceChannel != null) {
                                sourceChannel.close();
                            }
                            if (destinationChannel != null) {
                                destinationChannel.close();
                            }
                            // Copied becomes true only when the source file exists and the
                            // transfer did not throw; a missing temporary file counts as a
                            // failure.
                            copied = true;
                        }
                    } catch (IOException e) {
                        OTLogger.e("FDWorker",
                                LogText.start("Error on copy files. url - ").append(entry.getKey()).toString());
                    }
                }
                // The first failed entry stops the loop, leaves the remaining entries uncopied and
                // prevents the timestamp and cache flag from being written.
                if (!copied) {
                    allFilesCopied = false;
                    break;
                }
            }

            SharedPreferences sharedPref =
                    appContext.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

            if (allFilesCopied) {
                long latestDownloadedTimeStamp = System.currentTimeMillis();
                OTLogger.i("FDWorker", "Resetting last downloaded timestamp. timestamp = " + latestDownloadedTimeStamp);
                sharedPrefEditor.putLong("LAST_DOWNLOADED_TIMESTAMP",
                        latestDownloadedTimeStamp).apply();
                // Value 1 records that a full set of files was installed at least once; the
                // failure branch reads it back to report whether a cache exists.
                sharedPrefEditor.putLong("OT_FILE_DOWNLOADED_STATUS", 1L).apply();
                isDownloadSuccess = true;
            }
        }

        SharedPreferences sharedPref =
                appContext.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        DownloadCompleteStatus downloadCompleteStatus;
        if (isDownloadSuccess) {
            // SHOULD_SHOW_BANNER is mirrored into APP_SHOULD_SHOW_BANNER as 1 or 0 only after a
            // successful download.
            boolean showBanner = sharedPref.getBoolean("SHOULD_SHOW_BANNER", false);
            OTLogger.i("FDWorker", "Evaluated show banner value - " + showBanner);

            if (showBanner) {
                OTLogger.i("FDWorker", "Set App should show banner true.");
                sharedPref.edit().putInt("APP_SHOULD_SHOW_BANNER", 1).apply();
            } else {
                OTLogger.i("FDWorker", "Set App should show banner false.");
                sharedPref.edit().putInt("APP_SHOULD_SHOW_BANNER", 0).apply();

                // -1 means the key was never written, so the shown flag is initialised to 0 only
                // once and an existing value is kept.
                int isBannerShownToUser = sharedPref.getInt("OT_BANNER_SHOWN_TO_USER", -1);
                if (isBannerShownToUser == -1) {
                    OTLogger.i("FDWorker", "Set is banner shown to false.");
                    sharedPref.edit().putInt("OT_BANNER_SHOWN_TO_USER", 0).apply();
                }
            }

            downloadCompleteStatus = new DownloadCompleteStatus(1, "Download Status: Download Successful.");
            OTLogger.i("FDWorker", downloadCompleteStatus.getMessage());
            notifyDownloadStatus(downloadCompleteStatus, OneTrustDataDownloadStatusConstants.COMPLETED);
        } else {
            long fileDownloadStatus = sharedPref.getLong("OT_FILE_DOWNLOADED_STATUS", -1L);
            OTLogger.d("FDWorker", "File download status = " + fileDownloadStatus);
            // A stored status above zero means an earlier download completed, so the result code
            // stays 1 even though this run was interrupted; otherwise the code is -1.
            if (fileDownloadStatus > 0) {
                downloadCompleteStatus = new DownloadCompleteStatus(1, "Download Status: Download Interrupted. Cache Exists.");
                OTLogger.i("FDWorker", downloadCompleteStatus.getMessage());
                notifyDownloadStatus(downloadCompleteStatus, OneTrustDataDownloadStatusConstants.INTERRUPTED);
            } else {
                downloadCompleteStatus = new DownloadCompleteStatus(-1, "Download Status: Download Interrupted. Cache doesn't Exist");
                OTLogger.i("FDWorker", downloadCompleteStatus.getMessage());
                notifyDownloadStatus(downloadCompleteStatus, OneTrustDataDownloadStatusConstants.INTERRUPTED);
            }
        }


        // Success is returned in every branch, so WorkManager does not retry; the real outcome is
        // carried only by notifyDownloadStatus.
        return ListenableWorker.Result.success();
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so "/data/files/../x" becomes "/data/x" and
     * fails the test; the appended separator keeps a sibling such as "/data/files2/x" from
     * matching "/data/files". A resolution error counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores the wrapped status on the shared holder before the listeners are called, then hands
     * the unwrapped result to the listener set, which clears itself after delivery.
     */
    public final void notifyDownloadStatus(DownloadCompleteStatus downloadCompleteStatus, int downloadStatus) {
        DownloadStatusHolder statusStore = DownloadStatusHolder.getInstance();
        DownloadStatus status = new DownloadStatus(downloadCompleteStatus, downloadStatus);
        statusStore.logStatus("setDownloadStatus :  ", status);
        statusStore.downloadStatus = status;
        OneTrustDataDownloadListenerSetter.getInstance().sendCallback(downloadCompleteStatus);
    }
}
