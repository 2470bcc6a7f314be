/*
 * Shows one page of HTML content in a WebView after filling template placeholders for metering
 * state, font scaling and font families. initialise copies metering limits, login state, fonts and
 * the text multiplier from the properties object, and it must run before update. update fills the
 * template, applies settings, loads the result and routes every link tap to the UrlHandler along
 * with the page index. setTextSize later rescales an already loaded page through JavaScript, and
 * failures in each step are caught and printed rather than thrown.
 */
package com.sollario.feedapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.feedapp.models.ContentFontStyles;
import com.sollario.feedapp.models.WebViewPage;
import com.sollario.feedapp.models.WebViewProperties;

public class WebContentView extends WebView {

    WebViewProperties webViewProperties;
    ContentFontStyles fontsData = null;
    /**
     * Metering defaults are start count 0, limit 10 and an empty login state; with the empty
     * state, meteringExceeded answers false until initialise supplies "loggedout".
     */
    int startMeteringCount = 0;
    int maxMeteringPages = 10;
    String loginState = "";

    /**
     * This value is written into the {{{fontMultiplier}}} placeholder on the next update and is
     * also the last value passed to setTextSize.
     */
    float textSizeMultiplier = 1.0f;

    UrlHandler handlerInterface = null;

    public WebContentView(Context context){
        super(context);
    }

    public WebContentView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public WebContentView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    /**
     * Calls the page's own multiplyFontSize function with the new factor, e.g.
     * multiplyFontSize(1.5), so the page must already be loaded and define that function. The
     * stored value is reused by later updates, and the script's return value is only logged.
     */
    public void setTextSize(float mTextSizeMultiplier){
        textSizeMultiplier = mTextSizeMultiplier;
        evaluateJavascript("multiplyFontSize(" + mTextSizeMultiplier + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.e("onReceiveValue", ":" + s);
            }
        });

    }

    /**
     * Fields are copied one by one inside a single try, so a failure partway, such as a null
     * properties object, leaves the remaining fields at their previous values.
     */
    public void initialise(WebViewProperties mwebViewProperties, UrlHandler mHandlerInterface){
        try {
            fontsData = mwebViewProperties.fontsData;
            textSizeMultiplier = mwebViewProperties.textSizeMultiplier;
            handlerInterface = mHandlerInterface;
            startMeteringCount = mwebViewProperties.meteringStartCount;
            maxMeteringPages = mwebViewProperties.meteringMaxCount;
            loginState = mwebViewProperties.loginState;
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public void update(int index, WebViewPage mWebViewPage){
        try {
            // Placeholders are filled in a fixed chain: first the metering flag from the page's
            // access level, then the font multiplier, then the font families.
            String contentWithFonts = setTextSizeMultiplier(checkMeteringString(mWebViewPage.htmlContent, mWebViewPage.accessLevel));
            contentWithFonts = setFonts(contentWithFonts);

            WebSettings mwebSettings = getSettings();

            mwebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            mwebSettings.setUseWideViewPort(false);
            mwebSettings.setLoadsImagesAutomatically(true);
            mwebSettings.setDomStorageEnabled(true);
            mwebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            mwebSettings.setAllowFileAccess(true);
            mwebSettings.setJavaScriptEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mwebSettings.setOffscreenPreRaster(true);
            }
            mwebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            loadDataWithBaseURL("file:///android_res/", contentWithFonts, "text/html", "utf-8", null);

            // Both overrides return true, so the WebView never navigates away from the loaded
            // content; instead, the URL is passed to the handler together with this page's index.
            setWebViewClient(new WebViewClient() {
                @SuppressLint("NewApi")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        if (request.getUrl() != null && handlerInterface != null) {
                            String url = request.getUrl().toString();
                            handlerInterface.loadUrl(url, index);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }

                // Older platform versions call this string-based overload instead of the
                // request-based one.
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null && handlerInterface != null) handlerInterface.loadUrl(url, index);
                    return true;
                }
            });

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the input unchanged when no font data is set. Category and timestamp fall back to
     * the body font when absent, but the headline, body, author, subheadline and image caption
     * entries are required. A null one of these throws before any replacement, so the input comes
     * back untouched.
     */
    private String setFonts(String mHtmlInput){
        try {
            if (fontsData == null){
                return mHtmlInput;
            }

            String headlineFontName = mapFontName(fontsData.headline.name);
            String bodyFontName = mapFontName(fontsData.body.name);
            String authorFontName = mapFontName(fontsData.author.name);
            String subheadlineFontName = mapFontName(fontsData.subheadline.name);

            String imageCaptionFontName = mapFontName(fontsData.imagecaption.name);
            String categoryFontName = bodyFontName;
            if (fontsData.category != null){
                categoryFontName = mapFontName(fontsData.category.name);
            }
            String timestampFontName = bodyFontName;
            if (fontsData.timestamp != null){
                timestampFontName = mapFontName(fontsData.timestamp.name);
            }

            // Builds seven @font-face rules, one per role, each naming the family after the mapped
            // font name and loading font/<mapped>.ttf; when roles share a font, the same rule
            // appears more than once.
            String fontLoader = "";
            fontLoader += "@font-face {font-family: '" + headlineFontName + "';src: url('font/"+ headlineFontName +".ttf')} ";
            fontLoader += "@font-face {font-family: '" + bodyFontName + "';src: url('font/"+ bodyFontName +".ttf')} ";
            fontLoader += "@font-face {font-family: '" + authorFontName + "';src: url('font/"+ authorFontName +".ttf')} ";
            fontLoader += "@font-face {font-family: '" + subheadlineFontName + "';src: url('font/"+ subheadlineFontName +".ttf')} ";
            fontLoader += "@font-face {font-family: '" + imageCaptionFontName + "';src: url('font/"+ imageCaptionFontName +".ttf')} ";
            fontLoader += "@font-face {font-family: '" + categoryFontName + "';src: url('font/"+ categoryFontName +".ttf')} ";
            fontLoader += "@font-face {font-family: '" + timestampFontName + "';src: url('font/"+ timestampFontName +".ttf')} ";

            mHtmlInput = mHtmlInput.replace("{{{Fonts}}}", fontLoader);

            // Each role fills two or three numbered style placeholders; for example,
            // StyleFont1Name and StyleFont3Name both become the headline family.
            mHtmlInput = mHtmlInput.replace("StyleFont1Name", headlineFontName);
            mHtmlInput = mHtmlInput.replace("StyleFont3Name", headlineFontName);

            mHtmlInput = mHtmlInput.replace("StyleFont2Name", bodyFontName);
            mHtmlInput = mHtmlInput.replace("StyleFont4Name", bodyFontName);

            mHtmlInput = mHtmlInput.replace("StyleFont5Name", authorFontName);
            mHtmlInput = mHtmlInput.replace("StyleFont8Name", authorFontName);

            mHtmlInput = mHtmlInput.replace("StyleFont6Name", subheadlineFontName);
            mHtmlInput = mHtmlInput.replace("StyleFont9Name", subheadlineFontName);

            mHtmlInput = mHtmlInput.replace("StyleFont7Name", imageCaptionFontName);
            mHtmlInput = mHtmlInput.replace("StyleFont10Name", imageCaptionFontName);
            mHtmlInput = mHtmlInput.replace("StyleFont20Name", imageCaptionFontName);

            mHtmlInput = mHtmlInput.replace("StyleFont11Name", categoryFontName);
            mHtmlInput = mHtmlInput.replace("StyleFont12Name", categoryFontName);

            mHtmlInput = mHtmlInput.replace("StyleFont13Name", timestampFontName);
            mHtmlInput = mHtmlInput.replace("StyleFont14Name", timestampFontName);

        } catch (Exception ex){
            ex.printStackTrace();
        }
        return mHtmlInput;
    }

    /**
     * Turns a font name into a resource-style name by mapping bare "Georgia" to "Georgia-Regular",
     * dropping hyphens and lowercasing. So "Georgia" becomes "georgiaregular" and "Roboto-Bold"
     * becomes "robotobold". A null name is caught and yields an empty string.
     */
    private String mapFontName(String mFontName){
        String mResult = "";
        try {
            if (mFontName.equals("Georgia")){
                mFontName = "Georgia-Regular";
            }
            mResult = mFontName.replace("-", "").toLowerCase();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return mResult;
    }

    private String setTextSizeMultiplier(String mHtmlInput){
        try {
            // The float is written with Java's default formatting, so 1.0f becomes "1.0" and 1.25f
            // becomes "1.25".
            mHtmlInput = mHtmlInput.replace("{{{fontMultiplier}}}", textSizeMultiplier + "");
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return mHtmlInput;
    }

    private String checkMeteringString(String mHtmlInput, String mAccessLevel){
        try {
            if (meteringExceeded(mAccessLevel)){
                // The {{{User.MeteringExceded}}} placeholder becomes "exceded" when the limit is
                // passed and an empty string otherwise.
                mHtmlInput = mHtmlInput.replace("{{{User.MeteringExceded}}}", "exceded");
            } else {
                mHtmlInput = mHtmlInput.replace("{{{User.MeteringExceded}}}", "");
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return mHtmlInput;
    }

    /**
     * Only logged-out readers are metered, and a page counts against the limit only if its access
     * level is "metered", so the count is the start count plus one for such pages. With start 10
     * and limit 10, a metered page gives 11 > 10 and is marked exceeded, while any other page
     * stays at 10 and is not. A null login state or access level is caught and answers false.
     */
    private boolean meteringExceeded(String mAccessLevel){
        try {
            if (loginState.equals("loggedout")){
                int meterCount = startMeteringCount;
                if (mAccessLevel.equals("metered")){
                    meterCount++;
                }
                if (meterCount > maxMeteringPages){
                    return true;
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
}
