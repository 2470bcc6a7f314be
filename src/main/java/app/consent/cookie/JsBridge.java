/*
 * Bridges JavaScript calls from a WebView into the consent code. Payload methods build a fresh
 * handler for each call and pass the raw string to an activity instance's handlePayload. Two
 * methods work as a pair: evaluateIsConsentGiven stores a flag, and evaluateShowAlertNotice later
 * reads it, together with forceLoad, to tell the listener whether to show the banner.
 */
package app.consent.cookie;

import consent.sdk.core.handlers.ContextProvider;
import consent.sdk.core.handlers.CookieDataHandler;
import consent.sdk.core.handlers.DomainDataHandler;
import consent.sdk.core.handlers.PayloadHandler;
import consent.sdk.core.handlers.VendorConsentHandler;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.lansano.otpublisherssdk.Logger.OTLogger;
import com.lansano.otpublisherssdk.OTPublishersSDKActivity;

public class JsBridge {




    /**
     * Set only by evaluateIsConsentGiven. It stays false until that call arrives, so the banner
     * decision depends on that call coming first.
     */
    public boolean consentGiven;
    public Context context;
    public PayloadHandler handler;
    public boolean forceLoad;
    public ConsentWebCallback listener;
    final public OTPublishersSDKActivity activity;

    public JsBridge(Context context, PayloadHandler handler, ConsentWebCallback cb, boolean forceLoad) {
        this.context = context;
        this.handler = handler;
        activity = new OTPublishersSDKActivity();
        this.listener = cb;
        this.forceLoad = forceLoad;

    }

    @JavascriptInterface
    public void evaluateVendorConsentRequest(String value) {
        // Each call replaces the handler field, so the field always holds the handler of the most
        // recent bridge call.
        handler = new VendorConsentHandler(context);
        activity.handlePayload(value, handler, this.context);
    }

    @JavascriptInterface
    public void evaluateOptanonCookieData(String value) {
        handler = new CookieDataHandler(context);
        activity.handlePayload(value, handler, this.context);
    }

    @JavascriptInterface
    public void evaluateDomainData(String value) {
        handler = new DomainDataHandler(context);
        activity.handlePayload(value, handler, this.context);
    }

    @JavascriptInterface
    public void evaluateConsentLoggingPayload(String value) {

        OTLogger.i("EvaluateBelow19", "Consent payload below 19? = " + value);

        handler = new ContextProvider(context);
        // A null payload is not forwarded to the activity.
        if (value != null) {
            activity.handleConsentLoggingPayload(this.context,value);
        }
    }

    @JavascriptInterface
    public void evaluateIsConsentGiven(String value) {

        // Only the exact lowercase string "true" counts as consent given. Null and anything else
        // give false.
        if (value != null) {
            consentGiven = value.equals("true");
        } else {
            consentGiven = false;
        }

        OTLogger.i("EvaluateBelow19", "Consent given flag? = " + value);
    }

    @JavascriptInterface
    public void evaluateShowAlertNotice(String value) {


        OTLogger.i("EvaluateBelow19", "Banner allowed on geo-location? = " + value + "forceLoad =" + forceLoad + "consentGiven = " + consentGiven);


        boolean isPromptEnabled = false;

        if (value != null) {
            isPromptEnabled = value.equals("true");
        }

        // No callback is made without a listener, or when ConsentUtils judges the value invalid.
        if (listener != null && !ConsentUtils.isInvalidValue(value)) {

            // With forceLoad, consent is ignored and the first argument equals isPromptEnabled.
            // Without it, the first argument is true only when the prompt is enabled and consent
            // was not given.
            if (forceLoad) {
                if (isPromptEnabled) {
                    listener.onConsentChanged(true, false);
                } else {
                    listener.onConsentChanged(false, false);
            }

            } else if (!isPromptEnabled || consentGiven) {
                // For example, value "true" with consentGiven true and forceLoad false lands here
                // and passes false.
                listener.onConsentChanged(false, false);
            } else {
                listener.onConsentChanged(true, false);
            }
        }
    }

}
