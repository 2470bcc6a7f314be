/*
 * Bridges a Flutter method channel named "IAP" to a PaymentsManager that handles in-app purchases.
 * registerWith creates the channel and the handler instance. Each purchase-related call is posted
 * to a Handler and then routed to a private method, which answers through the
 * MethodChannel.Result, usually after the manager's asynchronous listener fires. The manager
 * exists only after an "init" call, so the product, purchase and restore methods reply with an
 * error until then. Purchase results and restored receipts also reach Dart as "purchased",
 * "restored", "failed" or "restoreComplete" calls on the shared static channel.
 */
package com.sollario.feedapp;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.feedapp.payments.PaymentsManager;
import com.sollario.feedapp.payments.SKUHolder;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.utilities.DeviceUtils;
import com.sollario.utilities.Listeners;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class InAppPurchasePlugin implements MethodChannel.MethodCallHandler {

    private static final String TAG = InAppPurchasePlugin.class.getSimpleName();
    private static final String CHANNEL_NAME = "IAP";
    /**
     * Set only by initPayments. Every other entry point checks it for null first, and that check
     * is how a "not initialised" error is detected.
     */
    protected PaymentsManager mPaymentsManager;
    /**
     * Kept so that the purchase and restore flows can take the host Activity from the registrar at
     * the moment they run.
     */
    private static PluginRegistry.Registrar mRegistrar;
    /**
     * Static so that purchase callbacks and checkRestorePurchases can send events to Dart without
     * holding the Result of the call that started them.
     */
    public static MethodChannel channel;
    /**
     * Holds the instance created by registerWith. It is null until then, and getInstance returns
     * it as it is.
     */
    public static InAppPurchasePlugin inAppPurchasePlugin;
    /**
     * Guards the init reply. It is set true before init starts and cleared by whichever of
     * complete or failed runs first, so a later callback from the manager does not answer the same
     * Result again.
     */
    private boolean mPaymentsInitialized = false;
    Context ctx;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * plugin. All channel work is posted onto it.
     */
    private Handler mHandler;

    /**
     * Private, so instances are built only through registerWith.
     */
    private InAppPurchasePlugin(Context ctx) {
        this.ctx = ctx;
        this.mHandler = new Handler();
    }

    /**
     * Must run before any Dart call on "IAP". Calling it again replaces both the static channel
     * and the static instance.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);

        mRegistrar = registrar;
        // This local has the same name as the static field. It is stored into that field only
        // after it has been attached as the handler.
        InAppPurchasePlugin inAppPurchasePlugin = new InAppPurchasePlugin(registrar.context());
        channel.setMethodCallHandler(inAppPurchasePlugin);
        InAppPurchasePlugin.inAppPurchasePlugin = inAppPurchasePlugin;
    }
    public static InAppPurchasePlugin getInstance() {
        return inAppPurchasePlugin;
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        String key = (String) call.argument("key");

        try {
            switch (call.method) {
                case "init":
                    this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InAppPurchasePlugin.this.initPayments(result, call);
                        }
                    });
                    return;
                case "productInfo":
                    this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InAppPurchasePlugin.this.getProductInfo(result, call);
                        }
                    });
                    return;
                case "purchaseProduct":
                    this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InAppPurchasePlugin.this.purchaseProduct(result, call);

                        }
                    });
                    return;
                case "restorePurchases":
                    this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InAppPurchasePlugin.this.restorePurchases(result, call);
                        }
                    });
                    return;
                case "returnAllPurchases":
                    this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InAppPurchasePlugin.this.returnAllPurchases(result, call);
                        }
                    });
                    return;
                case "getAndroidPlatformType":
                    // Replies "android" when DeviceUtils.isGoogle() is true and "kindle" in every
                    // other case.
                    result.success(DeviceUtils.isGoogle() ? "android" : "kindle");
            }
        } catch (Exception e) {
            // Catches failures raised during dispatch itself, such as a failed cast of the "key"
            // argument or an exception from the platform check.
            result.error("IOException encountered", call.method, e);
        }
    }

    /**
     * Creates a new PaymentsManager and starts its asynchronous init with the plugin's Context.
     * Both complete and failed answer with an empty list rather than an error, so the reply alone
     * does not tell Dart whether init worked; only the log line differs. Calling it again replaces
     * the manager.
     */
    private void initPayments(final MethodChannel.Result result, MethodCall call){
        try {
            // Set before init starts so that the listener can tell the first callback apart from
            // any later one.
            mPaymentsInitialized = true;
            mPaymentsManager = new PaymentsManager();
            mPaymentsManager.init(ctx, new Listeners.CompleteFailedListener() {
                @Override
                public void complete() {
                    Log.w(TAG, "Payments Initialised");
                    try{
                        if(mPaymentsInitialized && mHandler!=null){
                            mPaymentsInitialized = false;
                            // The reply is posted back onto mHandler, so it is sent from the
                            // handler's thread whichever thread the listener runs on.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        if(result!=null) {
                                            result.success(new ArrayList<Map<String, Object>>());
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed() {
                    Log.w(TAG, "Failed to init payments");
                    try{
                        if(mPaymentsInitialized && mHandler!=null){
                            mPaymentsInitialized = false;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        if(result!=null) {
                                            // A failed init still replies success with an empty
                                            // list, the same reply as complete.
                                            result.success(new ArrayList<Map<String, Object>>());
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            // Reached only if construction or init throws synchronously. Asynchronous failures
            // arrive through failed() instead.
            result.error("Error", "Failed to init payments" , null);
        }
    }

    /**
     * Expects "products" to be a JSON array string of product IDs. It asks the manager to verify
     * them, then builds one map for each matching SKU, in the order the IDs were given. For
     * example, with ["a","b"] where the manager knows only "a", the reply is a one-item list. If
     * nothing matches, the reply is an error.
     */
    private void getProductInfo(final MethodChannel.Result result, MethodCall call){
        try{
            if(mPaymentsManager!=null){
                if (call.hasArgument("products")) {
                    Object obj = call.argument("products");
                    if(obj instanceof String) {
                        String value = (String) obj;

                        try{
                            JSONArray productsJSON = new JSONArray(value);

                            int length = productsJSON.length();
                            // An empty array skips verification, and no reply is sent on the
                            // Result on this path.
                            if(length > 0) {
                                final ArrayList<String> productIds = new ArrayList<>();
                                for (int i = 0; i < length; i++) {
                                    // optString turns each element into its string form, so
                                    // numeric IDs are accepted too.
                                    productIds.add(productsJSON.optString(i));
                                }
                                productIds.trimToSize();
                                Log.w(TAG, "Init payments success");
                                mPaymentsManager.verifyInAppPurchases(productIds, new Listeners.CompleteFailedListener() {
                                    @Override
                                    public void complete() {
                                        try{
                                            Log.w(TAG, "Verified payments");
                                            // Read after verification completes, so it reflects
                                            // what the manager loaded. It may hold more SKUs than
                                            // were requested, which is why the loops below filter
                                            // by ID.
                                            Collection<SKUHolder> products = mPaymentsManager.getProducts();
                                            ArrayList<Map<String, Object>> productsMap = new ArrayList<>();

                                            // The outer loop runs over the requested IDs, which
                                            // keeps the reply in request order. An ID that appears
                                            // twice in the input produces two entries.
                                            for (String productId : productIds) {
                                                for (SKUHolder sku : products) {
                                                    if (sku.sku.equals(productId)) {
                                                        Map<String, Object> obj = new HashMap<>();
                                                        obj.put("localizedTitle", sku.title);
                                                        obj.put("localizedDescription", sku.description);
                                                        obj.put("price", sku.price);
                                                        obj.put("productIdentifier", sku.sku);
                                                        obj.put("productType", sku.type);
                                                        // isDownloadable and contentVersion are fixed values
                                                        // and are not read from the SKU.
                                                        obj.put("isDownloadable", true);
                                                        obj.put("contentVersion", "1");
                                                        productsMap.add(obj);
                                                    }
                                                }
                                            }
                                            productsMap.trimToSize();

                                            if (productsMap.size() > 0) {
                                                result.success(productsMap);
                                            } else {
                                                result.error("Error", "No products supplied", null);
                                            }
                                        }catch (Exception e){
                                            // An exception while building the list is only logged,
                                            // and the Result gets no reply.
                                            e.printStackTrace();
                                        }
                                    }
                                    @Override
                                    public void failed() {
                                        Log.w(TAG, "Failed to verify payments");
                                        try{
                                            if(result!=null) {
                                                result.error("Error", "Failed to verify payments", null);
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }catch (Exception e){
                            // Reached when the string is not a valid JSON array. The raw value is
                            // logged before the error reply.
                            Log.w(TAG, "Problem with: [" + value + "]");
                            e.printStackTrace();
                            result.error("Error", "No products supplied", null);
                        }
                    }else{
                        result.error("Error", "No products supplied", null);
                    }
                }else{
                    result.error("Error", "No products supplied", null);
                }
            }else{
                result.error("Error", "Payments not previously been Init" , null);
            }
        }catch (Exception e){
            e.printStackTrace();
            result.error("Error", "Unknown error" , null);
        }
    }

    /**
     * Starts a purchase flow for the given "productID" on the registrar's Activity. On success the
     * Result gets null and a "purchased" event with the receipt is sent on the channel. On failure
     * the Result gets an error and a "failed" event carries the product ID. A null or empty ID is
     * rejected before the manager is used.
     */
    private void purchaseProduct(final MethodChannel.Result result, MethodCall call){
        try{
            if(mPaymentsManager!=null) {

                if (call.hasArgument("productID")) {
                    final String productID = (String) call.argument("productID");

                    if (!TextUtils.isEmpty(productID)) {
                        mPaymentsManager.purchaseItem(mRegistrar.activity(), productID, new PS_Misc.PurchaseListener() {
                            @Override
                            public void onPurchaseSuccess(PS_PurchaseReceipt receipt) {
                                try{
                                    Log.w("Simon", "Payment successful");
                                    if(result!=null) {
                                        result.success(null);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                // Called after the Result is answered and outside that try, so the
                                // event is still sent even if the reply threw.
                                purchaseSuccessful(receipt, "purchased");
                            }

                            @Override
                            public void onPurchaseFail() {
                                try{
                                    if(result!=null) {
                                        result.error("Error", "Purchase Failed", null);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                purchaseFailed(productID);
                            }
                        });
                    }else{
                        result.error("Error", "No product ID specified", null);
                    }
                }else{
                    result.error("Error", "No product ID specified", null);
                }
            }else{
                result.error("Error", "Payments not previously been Init" , null);
            }
        }catch (Exception e){
            e.printStackTrace();
            result.error("Error", "Unknown error" , null);
        }
    }

    /**
     * Sends Dart a "failed" call whose argument map holds only "productID". It does nothing if
     * registerWith never ran.
     */
    private void purchaseFailed(final String IAP){
        try{
            if(channel!=null) {
                Map<String, Object> mapPurchased = new HashMap<>();
                mapPurchased.put("productID", IAP);
                channel.invokeMethod("failed", mapPurchased);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the event map for one receipt and invokes callBack on the channel. callBack is
     * "purchased" for a new purchase and "restored" when receipts are replayed. The expiry date is
     * looked up by product ID and sent as the decimal string of the long from getExpiryDate.
     * "receipt" holds the original JSON, looked up by order ID.
     */
    private void purchaseSuccessful(final PS_PurchaseReceipt receipt, final String callBack){
        try{
            if(channel!=null) {

                String bno = receipt.productId;
                String tok = receipt.token;

                Map<String, Object> mapPurchased = new HashMap<>();
                mapPurchased.put("productID", bno);
                mapPurchased.put("purchaseToken", tok);
                mapPurchased.put("expiryDate", Long.toString(mPaymentsManager.getExpiryDate(bno)));
                mapPurchased.put("receipt", mPaymentsManager.getOriginalJson(receipt.orderId));
                channel.invokeMethod(callBack, mapPurchased);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs the manager's onRestorePurchases flow. On this path the Result is not answered: the
     * outcome reaches Dart only as channel events. Success sends one "restored" per receipt and
     * then "restoreComplete"; failure sends just "restoreComplete". The Result gets an error only
     * when init has not run or the call throws.
     */
    private void restorePurchases(final MethodChannel.Result result, MethodCall call){
        try{
            if(mPaymentsManager!=null) {
                mPaymentsManager.onRestorePurchases(mRegistrar.activity(), new Listeners.CompleteFailedListener() {
                    @Override
                    public void complete() {
                        InAppPurchasePlugin.this.restorePurchasesSuccessful();
                    }

                    @Override
                    public void failed() {
                        try{
                            if(channel!=null) {
                                channel.invokeMethod("restoreComplete", null);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }else{
                result.error("Error", "Payments not configured" , null);
            }
        }catch (Exception e){
            e.printStackTrace();
            result.error("Error", "Unknown error" , null);
        }
    }

    /**
     * Public and not reached from onMethodCall. It follows the same event flow as restorePurchases
     * but calls the manager's restorePurchases, and there is no Result to answer. It does nothing
     * while the manager is null.
     */
    public void checkRestorePurchases(){
        try{
            if(mPaymentsManager!=null) {
                mPaymentsManager.restorePurchases(mRegistrar.activity(), new Listeners.CompleteFailedListener() {
                    @Override
                    public void complete() {
                        InAppPurchasePlugin.this.restorePurchasesSuccessful();
                    }
                    @Override
                    public void failed() {
                        try{
                            if(channel!=null) {
                                channel.invokeMethod("restoreComplete", null);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }catch (Exception e){
            // If the call throws synchronously, "restoreComplete" is still sent, so the restore
            // sequence always ends with its completion event.
            e.printStackTrace();
            if(channel!=null) {
                channel.invokeMethod("restoreComplete", null);
            }
        }
    }

    /**
     * Replays every receipt the manager holds as a "restored" event, then sends "restoreComplete"
     * even when there are no receipts. That last event marks the end of the sequence.
     */
    private void restorePurchasesSuccessful(){
        try{
            if(mPaymentsManager!=null) {
                ArrayList<PS_PurchaseReceipt> receipts = mPaymentsManager.getPurchases();
                if(receipts!=null && receipts.size() > 0) {
                    for (PS_PurchaseReceipt receipt : receipts) {
                        purchaseSuccessful(receipt, "restored");
                    }
                }
            }
            if(channel!=null) {
                channel.invokeMethod("restoreComplete", null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Takes the product IDs the manager records as purchased, verifies them, and replies with one
     * map per purchased SKU. Each map carries the same fields as getProductInfo, plus the receipt
     * token and the expiry date. If the manager holds no purchase IDs, the reply is an error.
     */
    private void returnAllPurchases(final MethodChannel.Result result, MethodCall call){
        try{
            if(mPaymentsManager!=null) {
                final ArrayList<String> productIds = mPaymentsManager.getPurchaseIDs();
                if(productIds!=null && productIds.size() > 0){
                    mPaymentsManager.verifyInAppPurchases(productIds, new Listeners.CompleteFailedListener() {
                        @Override
                        public void complete() {
                            try{
                                Log.w(TAG, "Verified purchased products");
                                Collection<SKUHolder> products =  mPaymentsManager.getProducts();
                                ArrayList<PS_PurchaseReceipt> receipts =  mPaymentsManager.getPurchases();

                                ArrayList<Map<String, Object>> allPurchased =  new ArrayList<>();

                                String tok = "";
                                for(SKUHolder sku: products){
                                    Map<String, Object> obj = new HashMap<>();
                                    String iap = sku.sku;
                                    if (!productIds.contains(iap)) continue; // a product looked up but not bought
                                    if (receipts != null) {
                                        // When several receipts share the product ID, the last
                                        // matching one in the list supplies the token.
                                        for (PS_PurchaseReceipt receipt : receipts) {
                                            if (receipt.productId.equals(iap)) {
                                                tok = receipt.token;
                                            }
                                        }
                                    }

                                    obj.put("localizedTitle", sku.title);
                                    obj.put("localizedDescription", sku.description);
                                    obj.put("price", sku.price);
                                    obj.put("productIdentifier", iap);
                                    obj.put("purchaseToken", tok);
                                    obj.put("productType", sku.type);
                                    obj.put("isDownloadable", true);
                                    obj.put("contentVersion", "1");
                                    // Uses the same decimal-string encoding of the expiry as
                                    // purchaseSuccessful.
                                    obj.put("expiryDate", Long.toString(mPaymentsManager.getExpiryDate(iap)));
                                    allPurchased.add(obj);
                                }
                                allPurchased.trimToSize();
                                if(result!=null) {
                                    if (allPurchased.size() > 0) {
                                        result.success(allPurchased);
                                    } else {
                                        result.error("Error", "No products supplied", null);
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void failed() {
                            Log.w(TAG, "Failed to verify purchased products");
                            try{
                                if(result!=null) {
                                    result.error("Error", "Failed to verify purchased products", null);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }else{
                    result.error("Error", "No products supplied", null);
                }
            }else{
                result.error("Error", "Payments not configured" , null);
            }
        }catch (Exception e){
            e.printStackTrace();
            result.error("Error", "Unknown error" , null);
        }
    }
}
