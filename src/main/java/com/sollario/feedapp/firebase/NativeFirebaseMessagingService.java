/*
 * Handles incoming push messages by splitting them into two paths: a background auto-download path
 * and the normal Flutter and Adobe notification path. When the app is in the background and the
 * data payload carries autodownload "true", it builds an AutoDownloadPluginLauncher, either around
 * the existing ReaderManager or by first sending it a setApiKey call with the key stored in
 * Flutter preferences. handleAutoDownload then asks that launcher to download one edition named by
 * the pubguid and editionguid fields. Token refreshes are forwarded to Adobe MobileCore as the
 * push identifier, and every step swallows its exceptions after printing them.
 */
package com.sollario.feedapp.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.adobe.marketing.mobile.MobileCore;
import com.google.firebase.messaging.RemoteMessage;
import com.sollario.feedapp.AutoDownloadPluginLauncher;
import com.sollario.feedapp.MainActivity;
import com.sollario.feedapp.adobeCampaignStandard.AdobeCampaignStandardUtil;
import com.sollario.feedapp.utilities.FlutterConsts;
import com.sollario.feedapp.utils.Foreground;
import com.sollario.reader_sdk.ReaderManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebasemessaging.FlutterFirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

/**
 * To be used in conjunction with Flutter Firebase Messaging.
 * <p/>
 * Extends default background handler with filters for autodownload messages if in background.
 */
public class NativeFirebaseMessagingService extends FlutterFirebaseMessagingService {
    private static final String TAG = NativeFirebaseMessagingService.class.getSimpleName();
    private static Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared between onMessageReceived and handleAutoDownload: it must be assigned before
     * handleAutoDownload runs, which both branches below do before any download call.
     */
    private AutoDownloadPluginLauncher launcher;


    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Any failure while registering the token is printed and ignored, so the base class has
        // already seen the token even if Adobe did not.
        try {
            Log.e("Airship", "onNewToken  " + token);
            MobileCore.setPushIdentifier(token);
        }catch (Exception e){
          e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        try {
            Foreground foreground = Foreground.get();
            boolean launch = false;
            // A null message is treated as an empty payload, so the checks below see an empty map
            // instead of failing.
            Map<String, String> data = message == null ? new HashMap<>(0) : message.getData();
            // All three conditions must hold: app in background, non-empty data, and the exact
            // string "true" under autodownload; "TRUE" or "1" take the normal path.
            if (foreground.isBackground() && !data.isEmpty() && "true".equals(data.get("autodownload"))) {
                ReaderManager readerManager = ReaderManager.getInstance();
                // With no ReaderManager yet, the launcher is created without one and must first
                // receive the API key; the download only happens later, from the result callback.
                if (readerManager == null) {
                    SharedPreferences prefs = getSharedPreferences(FlutterConsts.FLUTTER_PREFS, MODE_PRIVATE);
                    Map<String, String> map = new HashMap<>(1);
                    // Falls back to an empty string when no key was saved in the Flutter
                    // preferences file.
                    map.put("api", prefs.getString(FlutterConsts.PREF_KEY, ""));
                    MethodChannel.Result result = new MethodChannel.Result() {
                        @Override
                        public void success(@Nullable Object result) {
                            // Only a result that unboxes to true starts the download; false leaves
                            // the message without a download.
                            if ((Boolean) result) {
                                handleAutoDownload(data);
                            }
                        }

                        @Override
                        public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                            Log.e(TAG, "errorCode: " + errorCode + ", message: " + errorMessage, (Exception) errorDetails);
                        }

                        @Override
                        public void notImplemented() {

                        }
                    };
                    // Assigned before onMethodCall so that, if success fires at once,
                    // handleAutoDownload finds this launcher.
                    launcher = new AutoDownloadPluginLauncher(getApplication());
                    MethodCall methodCall = new MethodCall("setApiKey", map);
                    launcher.onMethodCall(methodCall, result);
                } else {
                    // An existing reader means no key setup is needed, so the download runs right
                    // after this block.
                    launcher = new AutoDownloadPluginLauncher(getApplication(), readerManager);
                    launch = true;
                }
            }

            // In the no-reader branch launch stays false, so that message also goes through the
            // base handler and Adobe below while its download waits on the setApiKey result.
            if (launch) {
                handleAutoDownload(data);
            }else{
            super.onMessageReceived(message);
                Log.e("Airship", "onMessageReceived "+message);
            if(message!=null) {
                AdobeCampaignStandardUtil.Companion.sendNotification(message, this);
            }}
        }catch (Exception e){
           e.printStackTrace();
        }
    }

    /**
     * Sends a "downloadedition" call to the launcher when both guids are present; for example,
     * pubguid "p1" and editionguid "e1" give a map with exactly those two entries.
     */
    private void handleAutoDownload(Map<String, String> data) {
      try {
          String autodownload = data.get("autodownload");
          String pubGuid = data.get("pubguid");
          String edGuid = data.get("editionguid");

          // TextUtils.isEmpty treats both null and "" as missing, so a payload lacking either key
          // is only logged.
          if (!TextUtils.isEmpty(pubGuid) && !TextUtils.isEmpty(edGuid)) {
              Map<String, String> methodCallMap = new HashMap<>();
              methodCallMap.put("pubguid", pubGuid);
              methodCallMap.put("editionguid", edGuid);
              MethodCall methodCall = new MethodCall("downloadedition", methodCallMap);
              launcher.onMethodCall(methodCall, null); // result is not observed
          } else {
              Log.e(TAG, "onMessageReceived: autodownload=" + autodownload + ", pubguid=" + pubGuid + ", edguid=" + edGuid);
          }
      }catch (Exception e){
          e.printStackTrace();
      }
    }



    /**
     * Builds and shows a notification whose title is the data field "title" and whose text is
     * "deeplink"; tapping it opens MainActivity.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        Log.e("Received FB message", "" + remoteMessage.getData().get("deeplink"));

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity in the task instead of stacking a new one
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "0")
                        .setSmallIcon(android.R.drawable.ic_menu_more)
                        .setContentTitle(remoteMessage.getData().get("title"))
                        .setContentText(remoteMessage.getData().get("deeplink"))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the "0" given to the builder, or the notification would
            // have no channel on Oreo and later.
            NotificationChannel channel = new NotificationChannel("0",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Id 0 is fixed, so each new notification replaces the previous one rather than adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
