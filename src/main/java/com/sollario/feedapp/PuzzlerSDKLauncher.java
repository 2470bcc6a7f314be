/*
 * Handles the "PuzzlerSDK" method channel. "loadpuzzle" turns its argument map into a PuzzleModel
 * and opens WebViewPuzzleActivity with it. "downloadPuzzles" starts a background download of a
 * puzzle file into the cache, unless a file with that name is already there. The Activity and
 * Context are captured from the registrar when registerWith runs, and both paths use them.
 */
package com.sollario.feedapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.sollario.feedapp.model.PuzzleModel;
import com.sollario.feedapp.puzzle.WebViewPuzzleActivity;
import com.sollario.feedapp.utilities.PuzzleDownload;
import com.sollario.feedapp.utils.Utils;

import io.flutter.Log;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.util.HashMap;

public class PuzzlerSDKLauncher implements MethodChannel.MethodCallHandler {
    public static MethodChannel channel;
    private static final String CHANNEL_NAME = "PuzzlerSDK";
    private static PluginRegistry.Registrar registrar;
    private Activity activity;
    private Context context;

    /**
     * Reads registrar.activity() once, at registration, so the handler keeps using that Activity
     * for as long as it lives.
     */
    public static void registerWith(PluginRegistry.Registrar _registrar) {
        registrar = _registrar;
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        PuzzlerSDKLauncher plugin = new PuzzlerSDKLauncher(_registrar.activity(), _registrar.activeContext());
        channel.setMethodCallHandler(plugin);
    }

    private PuzzlerSDKLauncher(Activity _activity, Context _context) {
        activity = _activity;
        context = _context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "loadpuzzle":
                    android.util.Log.d("puzzler", call.arguments.toString());
                    // The argument map is written to JSON with Gson and read back as a
                    // PuzzleModel. Gson maps keys onto fields by name, so keys with no matching
                    // field are dropped.
                    HashMap data = (HashMap) call.arguments;
                    Gson gson = new Gson();
                    String json = gson.toJson(data);
                    PuzzleModel model = gson.fromJson(json, PuzzleModel.class);
                    Intent intent = new Intent(activity, WebViewPuzzleActivity.class);
                    intent.putExtra("data", model);
                    activity.startActivity(intent);
                    result.success(true);
                    android.util.Log.i("he", "");
                    break;
                case "downloadPuzzles":
                    Log.e("Niv","downloadPuzzles " + call.arguments.toString());
                    HashMap downloadArgs = (HashMap) call.arguments;
                    // A missing "puzzleUrl" key is not treated as an error, and the call still
                    // replies true.
                    if (downloadArgs != null && downloadArgs.containsKey("puzzleUrl")){
                        Log.e("Niv",(String) downloadArgs.get("puzzleUrl"));
                        savePuzzle((String) downloadArgs.get("puzzleUrl"));
                    }
                    // Replies as soon as the download has been started or skipped. Completion is
                    // not reported on this channel.
                    result.success(true);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a cast failure when the arguments are not a HashMap, replies
            // with an error. The message is the method name and the details are the exception
            // message.
            result.error("COULD NOT LOAD PUZZLE", call.method, e.getMessage());
        }
    }

    /**
     * The cache file name is the last path segment of the URL: ".../puzzles/day1.zip" gives
     * "day1.zip". If that file exists, nothing is downloaded. When offline, a toast is shown
     * instead. Errors are only logged.
     */
    private void savePuzzle(String puzzleUrl) {
        try {
            String file = puzzleUrl.substring(puzzleUrl.lastIndexOf('/') + 1, puzzleUrl.length());
            File localPuzzleDir = new File(activity.getCacheDir(), file);
            if (!localPuzzleDir.exists()) {
                if (Utils.isNetworkConnected(activity)) {
                    PuzzleDownload puzzleDownload = new PuzzleDownload(activity);
                    puzzleDownload.execute(puzzleUrl);
                } else {
                    Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
