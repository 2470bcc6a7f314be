/*
 * Handles "loadarticle" on the "ArticleSDK" channel by opening a full-screen web view activity for
 * an article. The call's argument map is parked in the ExtendedDataHolder singleton under "data",
 * not placed in the Intent. The activity class is chosen by comparing Utils.getMemorySizeInBytes()
 * with Utils.gbToBytes(3), and the activity and context are captured once at registration.
 */
package com.sollario.feedapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollario.feedapp.utils.Utils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class ArticleSDKLauncher implements MethodChannel.MethodCallHandler {
    private static final String CHANNEL_NAME = "ArticleSDK";
    private Activity activity;
    private Context context;

    public static MethodChannel channel;
    private static PluginRegistry.Registrar registrar;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        ArticleSDKLauncher.registrar = registrar;
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        // The activity and context are read from the registrar once, so later calls launch from
        // whichever activity was current at registration.
        ArticleSDKLauncher instance = new ArticleSDKLauncher(registrar.activity(), registrar.activeContext());
        channel.setMethodCallHandler(instance);
    }

    private ArticleSDKLauncher(Activity activity, Context context){
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "loadarticle":
                    // The arguments must be a map. Anything else throws a ClassCastException,
                    // which the catch below only prints.
                    HashMap<String, Object> data = (HashMap) call.arguments;
                    int mRamSize = Utils.getMemorySizeInBytes();
                    Log.e("Device RAM", "RAM: "+mRamSize+" bytes");
                    Intent intent = new Intent(context, WebViewFull.class);
                    // At or below the threshold, the WebViewFullSimple activity replaces the
                    // default WebViewFull.
                    if(mRamSize <= Utils.gbToBytes(3)){
                        Log.e("Device RAM", "YAY NO RAM: "+mRamSize+" bytes");
                        intent = new Intent(context, WebViewFullSimple.class);
                    }
                    // The arguments must be stored before startActivity so that the launched
                    // activity can read them from the holder.
                    ExtendedDataHolder.getInstance().putExtra("data", data);
                    activity.startActivity(intent);
                    // The reply means only that the activity was launched; it does not track the
                    // article.
                    result.success(true);
                    Log.i("he", "");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
