/*
 * Turns the string result of evaluating the client's alert-notice expression into a consent
 * callback: the text true, in any case, reports true and anything else reports false.
 */
package app.banner;

import android.webkit.ValueCallback;

import app.consent.cookie.ConsentUtils;

import com.lansano.otpublisherssdk.Logger.OTLogger;

public class BannerLoadCallback implements ValueCallback<String> {

    public final BannerWebViewClient client;

    public BannerLoadCallback(BannerWebViewClient bannerWebViewClient){
        client = bannerWebViewClient;
    }

    @Override
    public void onReceiveValue(String value) {
        OTLogger.i("OTWebViewClient", "Load banner on device? = "+ value);
        // Invalid results are not retried here, unlike in checkAlertNotice; they report false just
        // as a plain non-true value does.
        if(!ConsentUtils.isInvalidValue(value)) {
            if("true".equalsIgnoreCase(value)){
                client.listener.onConsentChanged(true, false);
            } else {
                client.listener.onConsentChanged(false, false);
            }
        } else {
            OTLogger.d("OTWebViewClient", "Got null on evaluating = "+ client.alertNoticeScript);
            client.listener.onConsentChanged(false, false);
        }
    }
}
