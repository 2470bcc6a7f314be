/*
 * Keeps one process-wide set of download listeners and delivers a completion result to them.
 * Listeners are added or removed one at a time and null is rejected with false. sendCallback calls
 * each registered listener once and then empties the set, so a listener gets at most one callback
 * per registration.
 */
package com.lansano.otpublisherssdk;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.util.HashSet;

public class OneTrustDataDownloadListenerSetter {
    public static OneTrustDataDownloadListenerSetter instance = null;
    public String LOG_TAG = "OTPfListenerSetter";
    public HashSet<OTPublishersSDK.OneTrustDataDownloadListener> oneTrustDataDownloadListenerHashSet = new HashSet<>();

    /**
     * Creation is synchronized so concurrent first calls get the same instance; the listener set
     * itself is a plain HashSet.
     */
    public static synchronized OneTrustDataDownloadListenerSetter getInstance() {
        if (instance == null) {
            instance = new OneTrustDataDownloadListenerSetter();
        }
        return instance;
    }

    public void clearOtPrefetchListener() {
        OTLogger.d(LOG_TAG, "clearOtPrefetchListener.");

        oneTrustDataDownloadListenerHashSet.clear();
    }

    public boolean setOtPrefetchListener(OTPublishersSDK.OneTrustDataDownloadListener value) {
        if (value == null) {
            OTLogger.d(LOG_TAG, "PrefetchListener set with null called.");
            return false;
        }

        OTLogger.d(LOG_TAG, "Add PrefetchListener, value = " + value);

        // Returns false when an equal listener is already registered, because the HashSet compares
        // listeners by equals and hashCode.
        return oneTrustDataDownloadListenerHashSet.add(value);
    }

    public boolean removeOtPrefetchListener(OTPublishersSDK.OneTrustDataDownloadListener value) {
        if (value == null) {
            OTLogger.d(LOG_TAG, "PrefetchListener remove with null called.");
            return false;
        }

        boolean isRemoved = oneTrustDataDownloadListenerHashSet.remove(value);
        OTLogger.d(LOG_TAG, "Remove PrefetchListener, value = " + value + " removed? = " + isRemoved);

        return isRemoved;
    }

    public void sendCallback(final DownloadCompleteStatus downloadCompleteStatus) {
        int size = oneTrustDataDownloadListenerHashSet.size();
        if (size > 0) {
            OTLogger.i(LOG_TAG, "Sending oneTrustDataDownload callback. oneTrustDataDownloadListener size = "+ size);
            // HashSet gives no defined order, so listeners must not depend on being called before
            // one another.
            for (OTPublishersSDK.OneTrustDataDownloadListener value :oneTrustDataDownloadListenerHashSet) {
                value.onDownloadComplete(downloadCompleteStatus);
            }
            // Clearing after delivery means listeners must register again to hear about the next
            // download.
            getInstance().clearOtPrefetchListener();
        } else {
            OTLogger.d(LOG_TAG, "Empty callback set. No oneTrustDataDownload callback.");
        }
    }
}
