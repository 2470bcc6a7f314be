/*
 * Keeps one lazily created, shared holder for a DownloadStatus and logs statuses; getInstance is
 * synchronized, so racing first calls still make a single instance.
 */
package consent.sdk.core;

import com.lansano.otpublisherssdk.DownloadStatus;
import com.lansano.otpublisherssdk.Logger.OTLogger;

public class DownloadStatusHolder {
    public static DownloadStatusHolder instance;
    public DownloadStatus downloadStatus;

    public static synchronized DownloadStatusHolder getInstance() {
        if (instance == null) {
            instance = new DownloadStatusHolder();
        }
        return instance;
    }

    public void logStatus(String label, DownloadStatus status) {
        // The label runs straight into the status, so any separator must be part of the label.
        OTLogger.d("DownloadStatus", label + status.getDownloadStatus() + ", " + status.getDownloadCompleteStatus() + ", " + status.getMessage());
    }
}
