/*
 * Extends a completion result with a progress code, taking the code and message from the given
 * result through its getters instead of keeping the result object.
 */
package com.lansano.otpublisherssdk;

public class DownloadStatus extends DownloadCompleteStatus {
    public int downloadStatus;

    public DownloadStatus(DownloadCompleteStatus downloadCompleteStatus, int downloadStatus) {
        super(downloadCompleteStatus.getDownloadCompleteStatus(), downloadCompleteStatus.getMessage());
        this.downloadStatus = downloadStatus;
    }

    public int getDownloadStatus() {
        return this.downloadStatus;
    }
}
