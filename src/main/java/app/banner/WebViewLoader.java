/*
 * Prepares the WebView page. buildHtml fills an HTML template's placeholders with the consent
 * script tag, optional saved cookie data and a toggle call. readAssetFile loads such a template
 * from the app's assets, and configureWebView sets up the view to run it.
 */
package app.banner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import app.consent.cookie.ConsentUtils;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.io.IOException;
import java.io.InputStream;

public class WebViewLoader {

    public Context context;

    public WebViewLoader(Context context) {
        this.context = context;
    }

    public String buildHtml(String html, String otPublishersScript, String domainId, boolean skipCookies, int mode, boolean showToggleInfo){

        // The tag goes in first because it contains OT_JS_CONTENT_TO_REPLACE, which the next
        // replace fills. Mode 2 also puts domainId into data-domain-script.
        if(mode == 2) {// script tag carrying the domain script id
            html = html.replace("<!-- OT_JS_SCRIPT_TO_REPLACE -->", "<script src=\"OT_JS_CONTENT_TO_REPLACE\" type=\"text/javascript\" charset=\"UTF-8\" data-domain-script=\"OT_APPLICATION_ID_TO_REPLACE\"></script>")
                    .replace("OT_APPLICATION_ID_TO_REPLACE", domainId);
        } else {
            html = html.replace("<!-- OT_JS_SCRIPT_TO_REPLACE -->", "<script src=\"OT_JS_CONTENT_TO_REPLACE\" type=\"text/javascript\" charset=\"UTF-8\"></script>");
        }
        html = html.replace("OT_JS_CONTENT_TO_REPLACE", otPublishersScript);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Cookie data is injected only when skipCookies is false and a valid completeOptanonCookie
        // is stored; otherwise its placeholder stays as an HTML comment.
        if(! skipCookies && sharedPreferences.contains("completeOptanonCookie")) {//get complete optanonCookie from SP
            String completeOptanonCookie = sharedPreferences.getString("completeOptanonCookie", null);
            OTLogger.i("WVLUtils", "cookie value = "+ completeOptanonCookie);
            if (!ConsentUtils.isInvalidValue(completeOptanonCookie)) {
                // Below KitKat the value is wrapped in JSON.stringify so that JSON.parse receives
                // a string.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {// pass stringified json when API < Kitkat
                   html = html.replace("<!-- OT_COOKIE_DATA_TO_REPLACE -->", "<script>\n         if (!window.OneTrust) {\n             window.OneTrust = {\n               otCookieData: [],\n             };\n         }\n             window.OneTrust.otCookieData =  JSON.parse(OT_COOKIE_DATA_TO_REPLACE);\n     </script>".replace("OT_COOKIE_DATA_TO_REPLACE", "JSON.stringify("+completeOptanonCookie+")"));
                } else {// pass JSON object when API >= Kitkat
                   html = html.replace("<!-- OT_COOKIE_DATA_TO_REPLACE -->", "<script>\n         if (!window.OneTrust) {\n             window.OneTrust = {\n               otCookieData: [],\n             };\n         }\n             window.OneTrust.otCookieData =  JSON.parse(OT_COOKIE_DATA_TO_REPLACE);\n     </script>".replace("OT_COOKIE_DATA_TO_REPLACE", completeOptanonCookie));
                }
            }
        }

        // In mode 2 the toggle call is added unconditionally when showToggleInfo is set, and left
        // out otherwise because the placeholder stays a JS comment. Other modes run it only if the
        // alert box is closed and valid.
        if(mode == 2) {
            if (showToggleInfo) {
                html = html.replace("/* OT_OPTANON_TOGGLE_INFO_DISPLAY_TO_REPLACE */", "Optanon.ToggleInfoDisplay();");
            }
        } else {
            html = html.replace("/* OT_OPTANON_TOGGLE_INFO_DISPLAY_TO_REPLACE */", "if(OneTrust.IsAlertBoxClosedAndValid()) {\n                                Optanon.ToggleInfoDisplay();\n                            }");
        }

        return html;
    }

    /**
     * Returns the asset's text, or null if opening or reading fails. The stream is closed either
     * way.
     */
    public String readAssetFile(String fileName){
        String result = null;
        try (InputStream inputStream = context.getAssets().open(fileName)) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int bytesRead = inputStream.read(buffer);
            OTLogger.println(Log.VERBOSE, "WVLUtils", "bytes read for Asset file : " + bytesRead);
            result = new String(buffer);
        } catch (IOException e) {
            OTLogger.e("WVLUtils", "File read error = " + e.getMessage());
        }
        return result;
    }

    /**
     * Method to configure webview
     *
     * @param webview current webview instance
     */
    public void configureWebView(WebView webview) {
        // Passing true also removes disk-cached files, so cached copies of earlier resources are
        // not reused.
        webview.clearCache(true);
        // JavaScript must be on for evaluateJavascript and for the javascript: URLs used by
        // BannerWebViewClient.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowFileAccess(true);
    }
}
