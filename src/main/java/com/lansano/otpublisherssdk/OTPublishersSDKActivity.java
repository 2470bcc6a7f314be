/*
 * Reads the extras set by OTPublishersSDK.createActivityIntent, applies the fullscreen render flag
 * and fills a WebView with the asset template wrapped around the local copy of the script.
 * JsBridge is exposed to the page as evalObj, and both it and BannerWebViewClient are handed this
 * activity. The screen ends with RESULT_CANCELED when the page reports ready, or when consent
 * changes with no banner but a reload is wanted. Every exit goes through close.
 */
package com.lansano.otpublisherssdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.lansano.otpublisherssdk.Keys.BannerRenderConstants;
import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.io.File;
import java.net.MalformedURLException;

import app.banner.BannerWebViewClient;
import app.banner.WebViewLoader;
import app.consent.cookie.ConsentUtils;
import app.consent.cookie.ConsentWebCallback;
import app.consent.cookie.JsBridge;
import consent.sdk.core.handlers.ContextProvider;
import consent.sdk.core.handlers.PayloadHandler;

// The consent screen: the banner or preference centre page, built from the template around the downloaded script.
// It closes with RESULT_OK once the page needs no banner or the reader has made a choice.
public class OTPublishersSDKActivity extends Activity implements ConsentWebCallback {
    /**
     * Any OTSDKInteractedWith broadcast, whatever its extras, closes the screen with RESULT_OK.
     */
    private final BroadcastReceiver interactionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            close(RESULT_OK);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String jsUrl = intent.getStringExtra("jsUrl");
        String appId = intent.getStringExtra("appId");
        boolean forceLoad = intent.getBooleanExtra("forceLoad", false);
        // A missing renderFlags extra falls back to BannerRenderConstants.DEFAULT, and only the
        // fullscreen bit is tested.
        if ((intent.getIntExtra("renderFlags", BannerRenderConstants.DEFAULT) & BannerRenderConstants.FLAG_FULLSCREEN) != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Mode 1 when ConsentUtils.isInvalidValue rejects appId, otherwise 2; the same value picks
        // the script path in localScript and goes to the web view client and the template builder.
        int mode = ConsentUtils.isInvalidValue(appId) ? 1 : 2;

        WebView webView = new WebView(this);
        setContentView(webView);
        WebViewLoader loader = new WebViewLoader(this);
        loader.configureWebView(webView);
        webView.addJavascriptInterface(new JsBridge(this, null, this, forceLoad), "evalObj");
        webView.setWebViewClient(new BannerWebViewClient(this, mode, forceLoad));
        String html = loader.buildHtml(loader.readAssetFile("ot_sdk_template.html"), localScript(jsUrl, mode), appId, false, mode, forceLoad);
        // The files directory is the base url, so the page's relative references resolve inside
        // it, where localScript also points.
        webView.loadDataWithBaseURL(Uri.fromFile(getFilesDir()) + "/", html, "text/html", "UTF-8", null);

        IntentFilter filter = new IntentFilter("OTSDKInteractedWith");
        // Android 13 added the exported flag for runtime receivers; RECEIVER_NOT_EXPORTED keeps
        // other apps' broadcasts out, and older versions have no such overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(interactionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(interactionReceiver, filter);
        }
    }

    // The downloaded copy of the script: files/<url path> (new flow) or files/<file name> (old flow).
    private String localScript(String jsUrl, int mode) {
        String path = Uri.parse(jsUrl).getPath();
        if (mode == 1) {
            try {
                path = ConsentUtils.getLastUrlSegment(jsUrl);
            } catch (MalformedURLException e) {
                OTLogger.e("OTSDKActivity", "invalid script url = " + jsUrl);
            }
        }
        return Uri.fromFile(new File(getFilesDir(), String.valueOf(path))).toString();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(interactionReceiver);
        super.onDestroy();
    }

    private void close(final int resultCode) {
        // Going through runOnUiThread lets a callback from any thread finish the activity; on the
        // UI thread the runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(resultCode);
                finish();
            }
        });
    }

    @Override
    public void onConsentChanged(boolean showBanner, boolean reload) {
        OTLogger.i("OTSDKActivity", "show banner = " + showBanner + ", reload = " + reload);
        // While a banner is still needed the screen stays open; otherwise a reload request turns
        // the result into RESULT_CANCELED instead of RESULT_OK.
        if (!showBanner) {
            close(reload ? RESULT_CANCELED : RESULT_OK);
        }
    }

    @Override
    public void onReady() {
        // The screen closes as RESULT_CANCELED as soon as the page reports ready.
        close(RESULT_CANCELED);
    }

    // A link in the page opens outside the consent screen.
    @Override
    public void onPageLoaded(WebView view, String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // The JS bridge's payloads; these use only the given context.
    public void handlePayload(String payload, PayloadHandler handler, Context context) {
        OTLogger.i("OTSDKActivity", "payload for " + handler.getClass().getSimpleName() + " = " + payload);
        // A blank or otherwise invalid payload is only logged and never reaches the handler.
        if (!ConsentUtils.isInvalidValue(payload)) {
            handler.handle(payload);
        }
    }

    public void handleConsentLoggingPayload(Context context, String consentLoggingPayload) {
        // Wraps the payload in a ContextProvider built on the given context, then takes the same
        // log-and-check path as every other payload.
        handlePayload(consentLoggingPayload, new ContextProvider(context), context);
    }
}
