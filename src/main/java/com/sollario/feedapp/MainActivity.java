/*
 * Hosts the Flutter app: onCreate registers the generated plugins and then each app plugin under
 * its own registrar key, passes a notification's deep link on to AdobeCampaignPlugin, and sets up
 * consent last. Activities it started report back through onActivityResult, which answers a
 * waiting consent call, starts a purchase-restore check, or hands any other code to the Flutter
 * activity. The consent caller sits in a static field that setResult writes and onActivityResult
 * reads.
 */
package com.sollario.feedapp;

import android.content.Intent;
import android.os.Bundle;

import com.sollario.feedapp.adobeCampaignStandard.AdobeCampaignPlugin;
import com.sollario.feedapp.analytics.DotmetricsAnalytics;
import com.sollario.feedapp.analytics.GA360Analytics;
import com.sollario.feedapp.analytics.ObbeTroPlugin;
import com.sollario.feedapp.oneTrustUserConsent.ConstantsOTKt;
import com.sollario.feedapp.oneTrustUserConsent.OneTrustUserConsentHelper;
import com.sollario.feedapp.oneTrustUserConsent.UserConsentPlugin;
import com.sollario.feedapp.utilities.FlutterConsts;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
    // The consent screen's caller, answered when that screen closes.
    private static MethodChannel.Result result;

    /**
     * A second call before the consent screen closes replaces the waiting result, and only the
     * latest one gets the answer.
     */
    public static void setResult(MethodChannel.Result result) {
        MainActivity.result = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Generated plugins register before the app's own ones.
        GeneratedPluginRegistrant.registerWith(this);
        TestPlugin.registerWith(registrarFor("com.sollario.feedapp.TestPlugin"));
        GA360Analytics.Companion.registerWith(registrarFor("com.sollario.feedapp.analytics.GA360Analytics"));
        DotmetricsAnalytics.registerWith(registrarFor("com.sollario.feedapp.analytics.DotmetricsAnalytics"));
        ComscoreAnalytics.registerWith(registrarFor("com.sollario.feedapp.ComscoreAnalytics"));
        ObbeTroPlugin.Companion.registerWith(registrarFor("com.sollario.feedapp.analytics.ObbeTroPlugin"));
        AdobeCampaignPlugin.Companion.registerWith(registrarFor("com.sollario.feedapp.adobeCampaignStandard.AdobeCampaignPlugin"));
        AirshipPlugin.registerWith(registrarFor("com.sollario.feedapp.AirshipPlugin"));
        AmemberServicePlugin.registerWith(registrarFor("com.sollario.feedapp.AmemberServicePlugin"));
        Auth0ServicePlugin.registerWith(registrarFor("com.sollario.feedapp.Auth0ServicePlugin"));
        InAppPurchasePlugin.registerWith(registrarFor("com.sollario.feedapp.InAppPurchasePlugin"));
        BrightcovePlugin.Companion.registerWith(registrarFor("com.sollario.feedapp.BrightcovePlugin"));
        PuzzlerSDKLauncher.registerWith(registrarFor("com.sollario.feedapp.PuzzlerSDKLauncher"));
        ArticleSDKLauncher.registerWith(registrarFor("com.sollario.feedapp.ArticleSDKLauncher"));
        TextToSpeechSDKLauncher.registerWith(registrarFor("com.sollario.feedapp.TextToSpeechSDKLauncher"));
        ViewPagerPlugin.registerWith(registrarFor("com.sollario.feedapp.ViewPagerPlugin"));
        PageViewControllerPlugin.registerWith(registrarFor("com.sollario.feedapp.PageViewControllerPlugin"));
        ReaderPluginLauncher.registerWith(registrarFor("com.sollario.feedapp.ReaderPluginLauncher"));
        AutoDownloadPluginLauncher.registerWith(registrarFor("com.sollario.feedapp.AutoDownloadPluginLauncher"));
        ReaderPlugIn.INSTANCE.registerWith(registrarFor("com.sollario.feedapp.ReaderPlugIn"));
        // set by the notification that AdobeCampaignStandardUtil posts
        String deepLinkUrl = getIntent().getStringExtra("deepLinkUrl");
        // Present only when the launching intent carries the extra, and read only from the intent
        // that created the activity.
        if (deepLinkUrl != null) AdobeCampaignPlugin.Companion.setDeepLinkUrl(deepLinkUrl);
        UserConsentPlugin.Companion.registerWith(registrarFor("com.sollario.feedapp.oneTrustUserConsent.UserConsentPlugin"));
        OneTrustUserConsentHelper.Companion.initialiseConsentBroadCastReceivers(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no waiting result, a consent screen's return falls through to the later checks and
        // to super.
        if (requestCode == ConstantsOTKt.ONE_TRUST_BANNER_ACTIVITY_REQUEST_CODE && result != null) {
            // True only for RESULT_OK; a back press, which gives RESULT_CANCELED, answers false.
            result.success(resultCode == RESULT_OK);
            // Cleared because a Flutter result may be answered only once.
            result = null;
            return;
        }
        // back from the Play subscriptions page that IAP "restorePurchases" opened
        if (requestCode == FlutterConsts.InAppPurchase.SUBSCRIPTION_RESTORE && InAppPurchasePlugin.getInstance() != null) {
            InAppPurchasePlugin.getInstance().checkRestorePurchases();
            return;
        }
        // Lets the Flutter activity pass any other request code on to its plugins.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
