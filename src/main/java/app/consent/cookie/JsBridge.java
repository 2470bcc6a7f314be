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
    public void evaluateVendorConsentRequest(String s_bellow19) {
        handler = new VendorConsentHandler(context);
        activity.handlePayload(s_bellow19, handler, this.context);
    }

    @JavascriptInterface
    public void evaluateOptanonCookieData(String s_bellow19) {
        handler = new CookieDataHandler(context);
        activity.handlePayload(s_bellow19, handler, this.context);
    }

    @JavascriptInterface
    public void evaluateDomainData(String s_bellow19) {
        handler = new DomainDataHandler(context);
        activity.handlePayload(s_bellow19, handler, this.context);
    }

    @JavascriptInterface
    public void evaluateConsentLoggingPayload(String s_bellow19) {

        OTLogger.e("EvaluateBelow19", "Consent payload below 19? = " + s_bellow19);

        handler = new ContextProvider(context);
        if (s_bellow19 != null) {
            activity.handleConsentLoggingPayload(this.context,s_bellow19);
        }
    }

    @JavascriptInterface
    public void evaluateIsConsentGiven(String s_bellow19) {

        if (s_bellow19 != null) {
            consentGiven = s_bellow19.equals("true");
        } else {
            consentGiven = false;
        }

        OTLogger.e("EvaluateBelow19", "Consent given flag? = " + s_bellow19);
    }

    @JavascriptInterface
    public void evaluateShowAlertNotice(String s_bellow19) {


        OTLogger.e("EvaluateBelow19", "Banner allowed on geo-location? = " + s_bellow19 + "forceLoad =" + forceLoad + "consentGiven = " + consentGiven);


        boolean isPromptEnabled = false;

        if (s_bellow19 != null) {
            isPromptEnabled = s_bellow19.equals("true");
        }

        if (listener != null && !ConsentUtils.isInvalidValue(s_bellow19)) {

            if (forceLoad) {
                if (isPromptEnabled) {
                    listener.onConsentChanged(true, false);
                } else {
                    listener.onConsentChanged(false, false);
            }

            } else if (!isPromptEnabled || consentGiven) {
                listener.onConsentChanged(false, false);
            } else {
                listener.onConsentChanged(true, false);
            }
        }
    }

}
