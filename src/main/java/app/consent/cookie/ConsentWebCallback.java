/*
 * Callbacks for consent changes, readiness and WebView page loads.
 */
package app.consent.cookie;

import android.webkit.WebView;

public interface ConsentWebCallback {
    void onConsentChanged(boolean cmp, boolean reload);
    void onReady();
    void onPageLoaded(WebView view, String url);
}
