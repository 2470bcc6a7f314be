package app.banner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.consent.cookie.ConsentUtils;
import app.consent.cookie.ConsentWebCallback;

import com.lansano.otpublisherssdk.Logger.OTLogger;

public class BannerWebViewClient extends WebViewClient {

    public ConsentWebCallback listener;
    public int mode;
    public String bannerLoadedScript;
    /**
     * This is the expression whose result decides whether to show the banner. With forceLoad the
     * alert-box closed check is dropped, so the notice flag alone decides.
     */
    public String alertNoticeScript;
    /**
     * When true, checkBannerLoaded reports true as soon as the banner is loaded and never
     * evaluates alertNoticeScript.
     */
    public boolean forceLoad = false;

    public BannerWebViewClient(ConsentWebCallback listener, int mode, boolean forceLoad){
        this.listener = listener;
        this.mode = mode;
        this.forceLoad = forceLoad;
        // evaluateJavascript returns the expression's JSON form, so a loaded banner gives the
        // string true that the callbacks compare against.
        this.bannerLoadedScript = "OneTrust.GetDomainData().IsBannerLoaded";

        OTLogger.i("OTWebViewClient", "force load banner = " + forceLoad);
        if(forceLoad){
            this.alertNoticeScript = "OneTrust.GetDomainData().ShowAlertNotice";
        } else {
            this.alertNoticeScript = "OneTrust.GetDomainData().ShowAlertNotice && !OneTrust.IsAlertBoxClosedAndValid()";
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        OTLogger.i("OTWebViewClient", "onPageStarted, url = "+url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        OTLogger.i("OTWebViewClient", "onPageFinished url = "+ url);

        // only the ignored placeholder url or a local file triggers the evaluation
        boolean isFileLoaded = !ConsentUtils.isInvalidValue(url) && ("ot://ignored".equalsIgnoreCase(url) || url.startsWith("file://"));
        if(isFileLoaded){
            // Mode 2 waits for the banner to load before asking about the alert notice. Every
            // other mode asks straight away. Both paths start at retry count 0.
            if(mode == 2){
                OTLogger.d("OTWebViewClient", "initial page finish called, evaluating banner load status");
                checkBannerLoaded(view, 0);
            } else {
                checkAlertNotice(view, 0);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        OTLogger.e("OTWebViewClient", "failed to load url = "+ failingUrl+", errorCode = "+errorCode+", description = "+description);
        // A failed load is reported through onReady rather than any consent result, and no check
        // is started for it.
        listener.onReady();
    }

    @SuppressLint("NewApi")
    public final void checkBannerLoaded(final WebView view, final int retryCount){
        // evaluateJavascript exists only from KitKat on; older devices take the javascript: URL
        // path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(bannerLoadedScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    OTLogger.i("OTWebViewClient", "Banner loaded = "+ value);
                    // An invalid result and any value other than true both count as not yet
                    // loaded, and each schedules another attempt with the count raised by one.
                    if (!ConsentUtils.isInvalidValue(value)) {
                        if ("true".equalsIgnoreCase(value)) {
                            // With forceLoad the alert-box state is not consulted, so a loaded
                            // banner is reported as one to show.
                            if(forceLoad){
                                listener.onConsentChanged(true, false);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // Otherwise the alert-notice result decides, through
                                // BannerLoadCallback, which does not retry.
                                view.evaluateJavascript(alertNoticeScript, new BannerLoadCallback(BannerWebViewClient.this));
                            }
                        } else {
                            BannerWebViewClient.retryCheck(BannerWebViewClient.this,view,retryCount + 1);
                        }
                    } else {
                        OTLogger.d("OTWebViewClient", "Got null on evaluating = "+ bannerLoadedScript);
                        BannerWebViewClient.retryCheck(BannerWebViewClient.this,view,retryCount + 1);
                    }
                }
            });
        } else {
            // The view is hidden while the two javascript: URLs run 2000 ms later, then shown
            // again. Their answers go to the page's evalObj object, not to this class.
            view.setVisibility(View.GONE);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript:evalObj.evaluateIsConsentGiven(JSON.stringify(OneTrust.IsAlertBoxClosedAndValid()))");
                    view.loadUrl("javascript:evalObj.evaluateShowAlertNotice(JSON.stringify(OneTrust.GetDomainData().ShowAlertNotice))");
                    view.setVisibility(View.VISIBLE);
                }
            }, 2000);
        }
    }

    /**
     * The cap depends on the mode: mode 1 gives up at count 10 with onConsentChanged(false,
     * false), and mode 2 at 30 with onConsentChanged(false, true). Any other mode keeps posting.
     * For example, in mode 1 counts 1 through 9 each post a retry and count 10 stops.
     */
    public static void retryCheck(BannerWebViewClient webClient, WebView view, int retryCount){
        if(webClient.mode == 1 && retryCount >= 10){
            OTLogger.i("OTWebViewClient", "Max retry = 10 completed. Closing sdk activity");
            webClient.listener.onConsentChanged(false, false);
        } else if (webClient.mode == 2 && retryCount >= 30){
            OTLogger.i("OTWebViewClient", "Max retry = 30 completed. Closing sdk activity");
            webClient.listener.onConsentChanged(false, true);
        } else {
            // new Handler() binds to the calling thread's Looper, which here is the main thread
            // because evaluateJavascript delivers its results there.
            new Handler().postDelayed(new RetryCheckRunnable(webClient, retryCount, view), 500);
        }
    }

    @SuppressLint("NewApi")
    public final void checkAlertNotice(final WebView view, final int retryCount){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(alertNoticeScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    OTLogger.i("OTWebViewClient", "Banner loaded = "+ value);
                    // Here only an invalid result retries; a definite false is reported at once.
                    if (!ConsentUtils.isInvalidValue(value)) {
                        if ("true".equalsIgnoreCase(value)) {
                            listener.onConsentChanged(true, false);
                        } else {
                            listener.onConsentChanged(false, false);
                        }
                    } else {
                        retryCheck(BannerWebViewClient.this,view,retryCount + 1);
                    }
                }
            });
        } else {
            view.setVisibility(View.GONE);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript:evalObj.evaluateIsConsentGiven(JSON.stringify(OneTrust.IsAlertBoxClosedAndValid()))");
                    view.loadUrl("javascript:evalObj.evaluateShowAlertNotice(JSON.stringify(OneTrust.GetDomainData().ShowAlertNotice))");
                    view.setVisibility(View.VISIBLE);
                }
            }, 2000);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        OTLogger.d("OTWebViewClient", "request : "+url);
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        OTLogger.d("OTWebViewClient", "request url : "+request.getUrl().toString());
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        OTLogger.i("OTWebViewClient", "shouldOverrideUrlLoading, url = "+url);
        if(listener != null){
            listener.onPageLoaded(view, url);
        }
        // Returning true keeps the WebView from navigating; the URL is only passed on to the
        // listener, which may be null.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        OTLogger.i("OTWebViewClient", "shouldOverrideUrlLoading, request ");
        // This request-based overload is called only from Android N on. It forwards the URL the
        // same way, but only when the request is present.
        if(request != null){
            OTLogger.i("OTWebViewClient", "shouldOverrideUrlLoading, request url = "+request.getUrl());
            if(listener != null){
                listener.onPageLoaded(view, String.valueOf(request.getUrl()));
            }
        }
        return true;
    }
}
