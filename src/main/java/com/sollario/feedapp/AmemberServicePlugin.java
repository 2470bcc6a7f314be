/*
 * Bridges the "Amember" Flutter channel to a FlutteraMemberService. "initializeAmember" creates
 * the service, and "userRegistration" and "purchaseRegistration" reply with an error until it
 * exists. Each call is posted to a Handler, so onMethodCall returns before the reply is sent and
 * the captured Result is completed later. Purchase registration replies at once, then reports each
 * product that finishes registering back to Dart as "aMemberPurchaseSuccess" through the static
 * channel.
 */
package com.sollario.feedapp;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sollario.feedapp.subscriptions.FlutteraMemberService;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AmemberServicePlugin implements MethodChannel.MethodCallHandler {
    private static final String CHANNEL_NAME = "Amember";
    private static final String TAG = AmemberServicePlugin.class.getSimpleName();

    public static MethodChannel channel;

    protected Context ctx;
    protected Handler mHandler;

    private static PluginRegistry.Registrar mRegistrar;

    /**
     * Null until "initializeAmember" succeeds; both registration calls check it before doing
     * anything.
     */
    protected FlutteraMemberService mFlutteraMemberService;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        mRegistrar = registrar;
        AmemberServicePlugin instance = new AmemberServicePlugin(registrar.context());
        channel.setMethodCallHandler(instance);
    }

    /**
     * Constructor
     */
    private AmemberServicePlugin(Context ctx) {
        this.ctx = ctx;
        // A Handler with no Looper argument binds to the thread that builds the plugin, so posted
        // work runs later on that thread.
        mHandler = new Handler();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "initializeAmember":
                    mHandler.post(() -> initaMemberService(result, call));
                    break;
                case "userRegistration":
                    mHandler.post(() -> userRegistration(result, call));
                    break;
                case "purchaseRegistration":
                    mHandler.post(() -> purchaseRegistration(result, call));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.error("IOException encountered", call.method, e.getMessage());
        }
    }

    //amember initilize
    protected void initaMemberService(MethodChannel.Result result, MethodCall call) {
        try {
            // Each initialize call replaces any earlier service instance. The two extra
            // constructor arguments are passed as null.
            mFlutteraMemberService = new FlutteraMemberService(ctx, null, null);
            result.success("Success");
        } catch (Exception e) {
            e.printStackTrace();
            result.error("Error", "Unable to initialize aMember Service", null);
        }
    }

    protected void userRegistration(MethodChannel.Result result, MethodCall call) {
        try {
            if (mFlutteraMemberService != null) {
                String mPublicationGuid = call.argument("publicationGuid");
                String mJsonString = call.argument("registrationData");

                // Both the publication id and the JSON text must be non-empty, otherwise the reply
                // is the localized registration error.
                if (!TextUtils.isEmpty(mPublicationGuid) && !TextUtils.isEmpty(mJsonString)) {
                    HashMap<String, String> mDataMap = new HashMap<>();
                    // registrationData is a JSON object string flattened into a string map.
                    // getString turns non-string values into text, and pairs with an empty key or
                    // value are dropped. For example, {"email":"a@b","age":5,"x":""} becomes
                    // {email=a@b, age=5}.
                    JSONObject mJsonObject = new JSONObject(mJsonString);

                    Iterator<String> mIterator = mJsonObject.keys();
                    while (mIterator.hasNext()) {
                        String mKey = mIterator.next();

                        if (!TextUtils.isEmpty(mKey)) {
                            String mValue = mJsonObject.getString(mKey);

                            if (!TextUtils.isEmpty(mValue)) {
                                mDataMap.put(mKey, mValue);
                            }
                        }
                    }

                    // If every pair was dropped, the reply is the same registration error.
                    if (mDataMap.size() > 0) {
                        // The single publication id is wrapped into a one-element array for
                        // registerUser.
                        Set<String> publicationGuids = new HashSet<>();
                        publicationGuids.add(mPublicationGuid);

                        // The reply is deferred until the listener reports success, or failure
                        // with its reason text.
                        mFlutteraMemberService.registerUser(mDataMap, new Listeners.Listener_SubscriptionRegister() {
                            @Override
                            public void successful() {
                                if (result != null) {
                                    result.success("Success");
                                }
                            }

                            @Override
                            public void failed(SubscriptionService.REGISTER_FAILURE register_failure, String reason) {
                                if (result != null) {
                                    result.error("Error", reason, null);
                                }
                            }
                        }, publicationGuids.toArray(new String[0]));
                    } else {
                        result.error("Error", ctx.getString(R.string.aMember_error_register), null);
                    }
                } else {
                    result.error("Error", ctx.getString(R.string.aMember_error_register), null);
                }
            } else {
                result.error("Error", ctx.getString(R.string.aMember_error_register), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void purchaseRegistration(MethodChannel.Result result, MethodCall call) {
        try {
            if (mFlutteraMemberService != null) {
                String mAccessToken = call.argument("accessToken");
                // Dart maps arrive through the standard codec as a HashMap, keyed by product id,
                // with purchase tokens as values.
                HashMap<String, String> mJsonMap = (HashMap) call.argument("purchaseData");

                if (!TextUtils.isEmpty(mAccessToken) && mJsonMap != null) {
                    HashMap<String, PS_PurchaseReceipt> mDataMap = new HashMap<>();

                    for (String key : mJsonMap.keySet()) {
                        String value = mJsonMap.get(key);

                        // Entries with an empty product id or token are skipped. For example,
                        // {"p1":"t1","p2":""} yields one receipt, for p1.
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            PS_PurchaseReceipt receipt = new PS_PurchaseReceipt();
                            receipt.productId = key;
                            receipt.token = value;
                            mDataMap.put(key, receipt);

                        }
                    }

                    if (mDataMap.size() > 0) {
                        com.sollario.feedapp.utilities.Listeners.aMemberPurchaseRegListener mPurchaseRegListener = new com.sollario.feedapp.utilities.Listeners.aMemberPurchaseRegListener() {
                            @Override
                            public void onPurchaseRegistered(String productId) {
                                onPurchaseRegSuccess(productId);
                            }
                        };

                        // Success is replied right after the hand-off, not when registration
                        // completes. Completion arrives per product through the listener, into
                        // onPurchaseRegSuccess.
                        mFlutteraMemberService.obtainPurchasesToRegister(mAccessToken, mDataMap, mPurchaseRegListener);
                        result.success("Success");
                    } else {
                        result.error("Error", "Unable to send Purchase reciept", null);
                    }
                } else {
                    result.error("Error", "Unable to send Purchase reciept", null);
                }
            } else {
                result.error("Error", "Unable to send Purchase reciept", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //on purchase registration success send the registered id back over the channel.
    protected void onPurchaseRegSuccess(String productId) {
        // Called once per registered product id. It sends {"productID": id} to Dart on the static
        // channel, and does nothing if no channel was registered.
        try {
            if (channel != null) {
                Map<String, String> map = new HashMap<>();
                map.put("productID", productId);

                channel.invokeMethod("aMemberPurchaseSuccess", map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
