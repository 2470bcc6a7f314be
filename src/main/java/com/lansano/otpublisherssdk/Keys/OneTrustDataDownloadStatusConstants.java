/*
 * Integer progress codes for a data download; the download worker reports COMPLETED after a full
 * copy and INTERRUPTED in every other case.
 */
package com.lansano.otpublisherssdk.Keys;

public class OneTrustDataDownloadStatusConstants {

    public static final int UNDEFINED = -1;
    public static final int NOT_STARTED = 0;
    public static final int STARTED = 1;
    public static final int IN_PROGRESS = 2;
    public static final int INTERRUPTED = 3;
    public static final int COMPLETED = 4;
    public static final int FAILED = 5;
}
