/*
 * Runs one deferred check on a banner WebView, using the client, the view and the retry count it
 * was given when it was built.
 */
package app.banner;

import android.webkit.WebView;

public class RetryCheckRunnable implements Runnable {
    public final BannerWebViewClient client;
    public final int retryCount;
    public final WebView view;

    public RetryCheckRunnable(BannerWebViewClient client, int retryCount, WebView view) {
        this.client = client;
        this.retryCount = retryCount;
        this.view = view;
    }

    @Override
    public void run() {
        // Mode 2 checks whether the banner loaded; any other mode checks the alert notice, with
        // the same count.
        if (client.mode == 2) {
            client.checkBannerLoaded(view, retryCount);
        } else {
            client.checkAlertNotice(view, retryCount);
        }
    }
}
