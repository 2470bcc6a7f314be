package com.sollario.feedapp;

import android.os.Bundle;

import com.sollario.feedapp.adobeCampaignStandard.AdobeCampaignPlugin;
import com.sollario.feedapp.analytics.DotmetricsAnalytics;
import com.sollario.feedapp.analytics.GA360Analytics;
import com.sollario.feedapp.analytics.ObbeTroPlugin;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);
        TestPlugin.registerWith(registrarFor("com.sollario.feedapp.TestPlugin"));
        GA360Analytics.Companion.registerWith(registrarFor("com.sollario.feedapp.analytics.GA360Analytics"));
        DotmetricsAnalytics.registerWith(registrarFor("com.sollario.feedapp.analytics.DotmetricsAnalytics"));
        ComscoreAnalytics.registerWith(registrarFor("com.sollario.feedapp.ComscoreAnalytics"));
        ObbeTroPlugin.Companion.registerWith(registrarFor("com.sollario.feedapp.analytics.ObbeTroPlugin"));
        AdobeCampaignPlugin.Companion.registerWith(registrarFor("com.sollario.feedapp.adobeCampaignStandard.AdobeCampaignPlugin"));
        AirshipPlugin.registerWith(registrarFor("com.sollario.feedapp.AirshipPlugin"));
        ArticleSDKLauncher.registerWith(registrarFor("com.sollario.feedapp.ArticleSDKLauncher"));
        TextToSpeechSDKLauncher.registerWith(registrarFor("com.sollario.feedapp.TextToSpeechSDKLauncher"));
        ViewPagerPlugin.registerWith(registrarFor("com.sollario.feedapp.ViewPagerPlugin"));
        PageViewControllerPlugin.registerWith(registrarFor("com.sollario.feedapp.PageViewControllerPlugin"));
        // set by the notification that AdobeCampaignStandardUtil posts
        String deepLinkUrl = getIntent().getStringExtra("deepLinkUrl");
        if (deepLinkUrl != null) AdobeCampaignPlugin.Companion.setDeepLinkUrl(deepLinkUrl);
    }
}
