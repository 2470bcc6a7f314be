/*
 * Pairs an integer result code with a message; the download worker uses 1 for success or cached
 * data and -1 otherwise.
 */
package com.lansano.otpublisherssdk;

public class DownloadCompleteStatus {
    public int status;
    public String message;
    public DownloadCompleteStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }
    public int getDownloadCompleteStatus() {
        return this.status;
    }
    public String getMessage() {
        return this.message;
    }
}
