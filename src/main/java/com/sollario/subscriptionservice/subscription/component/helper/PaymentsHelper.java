/*
 * Wraps a PS_SubscriptionManager so the app can set up Google or Amazon billing, buy single items
 * and subscriptions, find the current user's account id, and decide which editions are locked or
 * open. Setup runs as a chain of callbacks. initializePayments builds the manager, and
 * onBillingReady starts item verification. A verified result leads to checkPaymentRecords, which
 * merges owned SKUs into local storage and then calls paymentsReady. Purchases and revocations
 * keep a string set under the "recordedpayments" key of the "currentUser" preferences, and
 * allowSpecificAccess reads that set back to grant access to configured editions.
 */
package com.sollario.subscriptionservice.subscription.component.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.android.vending.licensing.util.Base64;
import com.sollario.googlelicensing.SimpleChecker;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.amazon.PS_AmazonBillingManager;
import com.sollario.subscriptionsdk.google.PS_GoogleBillingManager;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.ProductUnlock;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_ProductsUnlock;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.payments.Infinity_LoginManager;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.payments.PublicKey;
import com.sollario.utilities.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PaymentsHelper
{
	/**
	 * Application context used for resource strings and for every SharedPreferences read and write
	 * in this class; preferences are opened with mode 0, which is MODE_PRIVATE.
	 */
	protected Context mApplication;
	public String mSelectPrimaryGoogleAccount;
	public String mBillingNotSupported;
	public String mBillingNotSupportedForGoogle;
	/**
	 * Set by the billing callbacks in initializePayments: true when billing becomes ready, false
	 * when it is reported as not supported.
	 */
	public boolean mBillingSupported = true;
	/**
	 * Product configuration read by checkPaymentRecords, getProductSku, isItemLocked and
	 * isAccessAllowed. When it is null, those give no Amazon SKUs to query, an empty SKU, not
	 * locked and not allowed.
	 */
	public AppConfig_ProductsUnlock mProductsUnlock;
	public String purchasesURL;
	/**
	 * Raw id of the current user, filled by setupAccountId and, as a fallback, by
	 * getUncodedAcountId from stored preferences.
	 */
	public String accountId;
	public static final String UNIVERSAL_SUB = "00000000-0000-0000-0000-000000000000";
	protected String PACKAGE_NAME;
	/**
	 * Marks that no real user is known: getAccountId returns null for it, and getUncodedAcountId
	 * replaces it with the stored user when one exists.
	 */
	public static final String DEFAULT_USER = "GOOGLE_PLAY_DEFAULT_USER";
	/**
	 * Static, so every instance shares the value written by the most recent constructor; it
	 * selects the billing type and the account-id path.
	 */
	public static boolean isGoogle = false;
	private SimpleChecker mSimpleChecker;
	/**
	 * Maps each pending purchase callback to an array of SKU, position or subscription type, and
	 * the caller's listener. A callback finds its own entry through this and removes it when done,
	 * so entries live only while a purchase is in flight.
	 */
	public HashMap<Object, Object[]> mPurchaseListeners;
	public PS_SubscriptionManager mSubscriptionManager;
	public static final String COMPLETEPRODUCTSLIST = "googlecompleteproductslist";	
	/**
	 * The subscription manager calls this with a revoked receipt; that exact string, matched
	 * case-sensitively, is dropped from the recorded payments so allowSpecificAccess stops
	 * counting it.
	 */
	private	PS_Misc.ItemRevokedListener mItemRevokedListener = new PS_Misc.ItemRevokedListener()
	{

		@Override
		public void onItemRevoked(String purchaseReceipt) 
		{			
			SharedPreferences	mSharedPrefs = mApplication.getSharedPreferences("currentUser", 0);
			Set<String> tempSet = mSharedPrefs.getStringSet("recordedpayments", null);
			if (tempSet != null)
			{
				if (tempSet.contains(purchaseReceipt))
				{
					tempSet.remove(purchaseReceipt);
					// The remaining entries are copied into a new HashSet and the key is removed
					// first, so the editor stores a distinct instance rather than the one
					// getStringSet returned.
					Set<String> recordedpayments = new HashSet<String>(tempSet);
					SharedPreferences.Editor editor = mSharedPrefs.edit();
					editor.remove("recordedpayments");
					editor.putStringSet("recordedpayments", recordedpayments);
					editor.commit();
				}
			}
		}
		
	};
	/*
	 * Constructor class called with instance of application context
	 */
	public PaymentsHelper(Context application)
	{
		try 
		{
			// Any failure in the resource lookups below is only printed, leaving later strings
			// null and isGoogle at its previous value.
			mApplication = application;
			mPurchaseListeners = new HashMap<Object, Object[]>();
			mBillingNotSupported = mApplication.getString(R.string.str_failed_to_initialize);
			mBillingNotSupportedForGoogle = mApplication.getString(R.string.str_failed_to_initialize_google);
			mSelectPrimaryGoogleAccount = mApplication.getString(R.string.play_services_selectPrimary);
			// Sets the static flag that initializePayments and setupAccountId branch on.
			isGoogle = DeviceUtils.isGoogle();					
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/*
	 * Initialize the payment system (check what is available etc.)
	 */
	public PS_SubscriptionManager initializePayments(Context activity, Listeners.PaymentsListener listener)
	{
		try 
		{
			// Billing type is 0 on a Google device and 1 otherwise.
			int billingType = isGoogle ? 0 : 1;
			final Context ctx = activity;	
			final Listeners.PaymentsListener paymentsListener = listener;
			if (mSubscriptionManager != null) mSubscriptionManager.destroy();//if previous listener active remove it. 
			// The manager is assigned synchronously inside initilizeSubscriptionManager, so the
			// return below hands back the new instance before either callback fires.
			initilizeSubscriptionManager(ctx, billingType, mApplication.getResources().getBoolean(R.bool.ps_skip_legacy),  new PS_Misc.BillingReadyListener()
			{
				@Override
				public void onBillingReady(String msg) 
				{						
					try 
					{
						mBillingSupported = true;
						((Infinity_LoginManager)mSubscriptionManager.getLoginManager()).infinityURL = purchasesURL;
						// Without a listener, item verification and the syncing of payment records
						// are skipped entirely.
						if (paymentsListener != null) initializePaymentItemVerification(paymentsListener);
					} 
					catch (Exception e)
					{
						// A failure while starting verification still reports ready, so the caller
						// is not left waiting.
						paymentsListener.paymentsReady();
						e.printStackTrace();
					}
				}

				@Override
				public void onBillingNotSupported(int msg) 
				{
					try 
					{
						mBillingSupported = false;
						// A code of 0 appends the Google-specific text to the generic message; any
						// other code shows only the generic text.
						String msg2 = mBillingNotSupported + (msg == 0? mBillingNotSupportedForGoogle:"");
						Toast.makeText(ctx, msg2, Toast.LENGTH_LONG).show();
						if (paymentsListener != null) paymentsListener.paymentsFailed();					
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			});
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}	
		// Returns null if construction failed; the outcome of billing setup arrives later through
		// the listener.
		return mSubscriptionManager;
	}
	
	protected void initilizeSubscriptionManager(Context ctx, int billingType, boolean skipLegacy,			
			PS_Misc.BillingReadyListener billingReadyListener) 
	{
		try 
		{
			PACKAGE_NAME = mApplication.getPackageName();
			// The key comes from the overridable getPublicKey. mItemRevokedListener is handed over
			// so that revocations prune the recorded payments.
			mSubscriptionManager = new PS_SubscriptionManager(ctx, billingType, PACKAGE_NAME, skipLegacy, Infinity_LoginManager.class, billingReadyListener, getPublicKey(), mItemRevokedListener);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/*
	 * Initialize the payment list verification (check payments after payment setup is complete) 
	 */
	protected void initializePaymentItemVerification(final Listeners.PaymentsListener paymentsListener)
	{
		try 
		{
			if (mSubscriptionManager != null)
			{
				// The verification result picks the path: success syncs stored payment records and
				// then reports ready, while failure reports paymentsFailed without any sync.
				mSubscriptionManager.initialize(new PS_Misc.SubscriptionsVerifiedListener() 
				{
					@Override
					public void onSubscriptionsVerified() 
					{
						PaymentsHelper.this.checkPaymentRecords(paymentsListener);
					}										
					@Override
					public void onSubcriptionsFailed(int errorcode)
					{
						if (paymentsListener != null) paymentsListener.paymentsFailed();
					}			

				});
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * Check list of payments a user has paid for local cache 
	 */
	protected void checkPaymentRecords(final Listeners.PaymentsListener paymentsListener)
	{
		try 
		{
			// Amazon needs the SKUs asked for explicitly, so they are gathered from the
			// configuration; the Google branch reads its purchase map directly.
			if (mSubscriptionManager.getBillingManager() instanceof PS_AmazonBillingManager)
			{
				PS_AmazonBillingManager billingManager = ((PS_AmazonBillingManager)mSubscriptionManager.getBillingManager());
				ArrayList<String> skuList = new ArrayList<String>();
				if (mProductsUnlock != null)
				{
					if (mProductsUnlock.mApp != null)
					{
						// SKUs from both the app and reader unlock lists are queried, duplicates
						// included.
						for (ProductUnlock productitem : mProductsUnlock.mApp)
						{
							skuList.add(productitem.productSku);
						}
					}
					if (mProductsUnlock.mReader != null)
					{
						for (ProductUnlock productitem : mProductsUnlock.mReader)
						{
							skuList.add(productitem.productSku);
						}
					}
				}
				// With no configured SKUs there is nothing to query, so ready is reported at once.
				if (skuList.size() > 0)
				{
					billingManager.getSkuProductList(skuList, new PS_AmazonBillingManager.ProductsGetter() 
					{
						@Override
						public void getProducts(Map<String, Product> products) 
						{
							try 
							{
								if (products != null && products.size() > 0)
								{
									List<String> productsUnlockedIds = new ArrayList<String>();
									for (Product product : products.values())
									{
										// Only products the Amazon manager reports as owned are
										// kept; for example, products p1 and p2 with only p2 owned
										// yield [p2].
										if (billingManager.getOwnedSkus().contains(product.getSku())) productsUnlockedIds.add(product.getSku());
									}
									sortPaymentRecords(productsUnlockedIds);
								}
								// Reached whether or not any products came back, so every callback
								// that does not throw ends with ready.
								if (paymentsListener != null) paymentsListener.paymentsReady();
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
					});				
				}
				else
				{
					if (paymentsListener != null) paymentsListener.paymentsReady();
				}
			}
			else
			{					
				PS_GoogleBillingManager billingManager = (PS_GoogleBillingManager)mSubscriptionManager.getBillingManager();
				// The keys of the purchase map are taken as the unlocked product ids; a null map
				// skips the merge but still reports ready.
				HashMap productList = billingManager.getGooglePurchaseHelper().getPurchases();
				if (productList != null)
				{
					List<String> productsUnlockedIds = new ArrayList<String>(productList.keySet());
					sortPaymentRecords(productsUnlockedIds);
				}
				if (paymentsListener != null) paymentsListener.paymentsReady();
			}			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only adds to the recorded payments and never removes from them. removeList collects unlocked
	 * ids not yet stored, which are then appended.
	 */
	protected void sortPaymentRecords(List<String> productsUnlockedIds)
	{
		try 
		{
			// A null or empty list leaves the stored set untouched.
			if (productsUnlockedIds != null && productsUnlockedIds.size() > 0)
			{
				SharedPreferences	mSharedPrefs = mApplication.getSharedPreferences("currentUser", 0);
				Set<String> tempSet = mSharedPrefs.getStringSet("recordedpayments", null);
				List<String> tempList = new ArrayList<String>();
				if (tempSet != null) tempList.addAll(tempSet);
				List<String> removeList = new ArrayList<String>();
				boolean found = false;
				for (String recordedItem : productsUnlockedIds)
				{
					found = false;
					for (String recordedNumber : tempList)
					{
						// Comparison ignores case, so a stored "abc" counts as an unlocked "ABC",
						// and the stored spelling is kept.
						if (recordedNumber.equalsIgnoreCase(recordedItem))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						removeList.add(recordedItem);							
					}
				}
				// Writes only when something new was found. For example, stored {"a"} and unlocked
				// ["A","b"] append just "b", giving {"a","b"}.
				if (removeList.size() > 0)
				{
					tempList.addAll(removeList);
					Set<String> recordedpayments = new HashSet<String>(tempList);
					SharedPreferences.Editor editor = mSharedPrefs.edit();
					editor.remove("recordedpayments");
					editor.putStringSet("recordedpayments", recordedpayments);
					editor.commit();
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * Overridable hook whose value only the subscription manager receives; setupAccountId reads
	 * PublicKey directly instead.
	 */
	protected String getPublicKey()
	{
		return PublicKey.GOOGLE_PUBLIC_KEY;
	}
	/*
	 * Obtain a account id for logged on user
	 */
	public void setupAccountId(Context ctx, final Listeners.AccountListener accountListener)
	{
		try 
		{				
			// Non-Google devices ask the Amazon PurchasingService for the user id; Google devices
			// run a licence check whose result text becomes the id.
			if (!isGoogle)
			{
				PurchasingListener purchasingListener = new PurchasingListener()
				{
					@Override
					public void onUserDataResponse(UserDataResponse response)
					{
						try {    					
							// Only a SUCCESSFUL status sets accountId and notifies; any other
							// status produces no callback to accountListener.
							if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
							{
								accountId = response.getUserData().getUserId();       					
								accountListener.accountIdFound();
							}
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onProductDataResponse(ProductDataResponse productDataResponse) {
						//When getItemData is called, don't need to use this
					}

					@Override
					public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
						//When buying/subscribing for a product, don't need to use this
					}

					@Override
					public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
						//When buying/subscribing for a product, don't need to use this
					}
				};
				// The listener is registered before getUserData because the user data response is
				// delivered to it.
				PurchasingService.registerListener(ctx, purchasingListener);    				
				PurchasingService.getUserData();
			}
			else 
			{
				mSimpleChecker = new SimpleChecker(ctx, PublicKey.GOOGLE_PUBLIC_KEY);
				// All three outcomes do the same: keep a non-empty result as accountId, release
				// the checker, then notify. The caller is told once, whatever the licence result.
				mSimpleChecker.doCheck(new com.sollario.googlelicensing.Listeners.LicenceListener() 
				{
					@Override
					public void success(int responseCode, String result) 
					{
						if (!TextUtils.isEmpty(result)) accountId = result;
						mSimpleChecker.onDestroy();
						accountListener.accountIdFound();
					}					
					@Override
					public void failed(int responseCode, String result) 
					{
						if (!TextUtils.isEmpty(result)) accountId = result;
						mSimpleChecker.onDestroy();
						accountListener.accountIdFound();
					}					
					@Override
					public void developerError(int responseCode, String result) 
					{
						if (!TextUtils.isEmpty(result)) accountId = result;
						mSimpleChecker.onDestroy();
						accountListener.accountIdFound();
					}
				});		    
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}    		
	}

	/**
	 * Stores the id under the "currentUser" key, which getUncodedAcountId reads back as its
	 * fallback.
	 */
	protected void saveUser(String userId)
	{
		try {
			SharedPreferences	mSharedPrefs = mApplication.getSharedPreferences("currentUser", 0);
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putString("currentUser", userId);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * Code Id for logged in user
	 */
	public String getAccountId()
	{
		try {
			// Base64 of the id's default-charset bytes with the '=' padding stripped. For example,
			// "ab" encodes to "YWI=" and is returned as "YWI"; empty and default-user ids give
			// null.
			if (!TextUtils.isEmpty(accountId) && !DEFAULT_USER.equalsIgnoreCase(accountId)) return Base64.encode(accountId.getBytes()).replace("=", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * Unencoded Id for logged in user
	 */
	public String getUncodedAcountId()
	{
		try {
			if (TextUtils.isEmpty(accountId) || DEFAULT_USER.equalsIgnoreCase(accountId))
			{
				// Falls back to the id saved by saveUser, or to DEFAULT_USER when none is stored;
				// this overwrites the accountId field.
				accountId = mApplication.getSharedPreferences("currentUser", 0).getString("currentUser", DEFAULT_USER);
			}
			if (!TextUtils.isEmpty(accountId)) return accountId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DEFAULT_USER;
	}

	/*
	 * Process purchase of an item
	 */
	public void doSinglePurchase(Activity activity, final String productSKU, final int position, final Listeners.Listener_PaymentResponse listener)
	{
		try 
		{
			// The callback reads its SKU, position and caller listener from mPurchaseListeners,
			// keyed by its own instance, rather than from the captured parameters.
			PS_Misc.PurchaseListener purchaseListener = 
					new PS_Misc.PurchaseListener()
			{
				@Override
				public void onPurchaseSuccess(PS_PurchaseReceipt item) 
				{
					try 
					{
						Object[] objArray = mPurchaseListeners.get(this);
						if (objArray != null)
						{
							String productSKU = (String)objArray[0];
							int position = (Integer)objArray[1];
							Listeners.Listener_PaymentResponse listener = (Listeners.Listener_PaymentResponse)objArray[2];
							if (productSKU != null)
							{
								// On success the SKU is recorded before the caller is told, so
								// access checks made inside onSuccess already see it. A null
								// stored SKU reports failure instead.
								SharedPreferences	mSharedPrefs = mApplication.getSharedPreferences("currentUser", 0);
								Set<String> tempSet = mSharedPrefs.getStringSet("recordedpayments", null);
								List<String> tempList = new ArrayList<String>();
								if (tempSet != null) tempList.addAll(tempSet);
								tempList.add(productSKU);
								Set<String> recordedpayments = new HashSet<String>(tempList);
								SharedPreferences.Editor editor = mSharedPrefs.edit();
								editor.remove("recordedpayments");
								editor.putStringSet("recordedpayments", recordedpayments);
								editor.commit();
								if (listener != null) listener.onSuccess(productSKU, position, item);
							}
							else
							{
								if (listener != null) listener.onFailure();
							}
							// With the entry gone, a repeated callback for the same purchase finds
							// nothing and does nothing.
							mPurchaseListeners.remove(this);
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				@Override
				public void onPurchaseFail() 
				{
					try 
					{
						Object[] objArray = mPurchaseListeners.get(this);
						if (objArray != null)
						{
							Listeners.Listener_PaymentResponse listener = (Listeners.Listener_PaymentResponse)objArray[2];
							if (listener != null) listener.onFailure();
						}
						mPurchaseListeners.remove(this);						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			};
			// The entry is stored before the request is made, so a callback that arrives straight
			// away can still find it.
			Object[] objArray = new Object[]{productSKU, position, listener};
			mPurchaseListeners.put(purchaseListener, objArray);
			mSubscriptionManager.requestSinglePurchase(activity, productSKU, "" , purchaseListener);				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as the overload above, plus a consumable flag and a guard for a missing manager.
	 */
	public void doSinglePurchase(Activity activity, final String productSKU, final int position, final boolean consumable, final Listeners.Listener_PaymentResponse listener)
	{
		try 
		{
			PS_Misc.PurchaseListener purchaseListener = 
					new PS_Misc.PurchaseListener()
			{
				@Override
				public void onPurchaseSuccess(PS_PurchaseReceipt item) 
				{
					try 
					{
						Object[] objArray = mPurchaseListeners.get(this);
						if (objArray != null)
						{
							String productSKU = (String)objArray[0];
							int position = (Integer)objArray[1];
							Listeners.Listener_PaymentResponse listener = (Listeners.Listener_PaymentResponse)objArray[2];
							if (productSKU != null)
							{
								SharedPreferences	mSharedPrefs = mApplication.getSharedPreferences("currentUser", 0);
								Set<String> tempSet = mSharedPrefs.getStringSet("recordedpayments", null);
								List<String> tempList = new ArrayList<String>();
								if (tempSet != null) tempList.addAll(tempSet);
								tempList.add(productSKU);
								Set<String> recordedpayments = new HashSet<String>(tempList);
								SharedPreferences.Editor editor = mSharedPrefs.edit();
								editor.remove("recordedpayments");
								editor.putStringSet("recordedpayments", recordedpayments);
								editor.commit();
								if (listener != null) listener.onSuccess(productSKU, position, item);
							}
							else
							{
								if (listener != null) listener.onFailure();
							}
							mPurchaseListeners.remove(this);
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				@Override
				public void onPurchaseFail() 
				{
					try 
					{
						Object[] objArray = mPurchaseListeners.get(this);
						if (objArray != null)
						{
							Listeners.Listener_PaymentResponse listener = (Listeners.Listener_PaymentResponse)objArray[2];
							if (listener != null) listener.onFailure();
						}
						mPurchaseListeners.remove(this);						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			};
			Object[] objArray = new Object[]{productSKU, position, listener};
			mPurchaseListeners.put(purchaseListener, objArray);
			if (mSubscriptionManager != null)
			{
				// The consumable flag for this SKU is registered with the manager before the
				// purchase request goes out.
				mSubscriptionManager.checkIfConsumeable(consumable, productSKU);
				mSubscriptionManager.requestSinglePurchase(activity, productSKU, "" , purchaseListener);
			}
			else
			{
				// Without a manager, failure is reported at once and the map entry is dropped so
				// it does not linger.
				listener.onFailure();
				mPurchaseListeners.remove(purchaseListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Process subscription of an item
	 */
	public void doSubscriptionPurchase(Activity activity, final String productSKU, final String subscriptionType, PS_Misc.PurchaseListener listenerDone)
	{
		try 
		{
			// Same bookkeeping as single purchases, but slot 1 holds the subscription type, which
			// the callbacks do not read. Slot 2 is the caller's PurchaseListener, which receives
			// the receipt or the failure.
			PS_Misc.PurchaseListener purchaseListener = 
					new PS_Misc.PurchaseListener()
			{
				@Override
				public void onPurchaseSuccess(PS_PurchaseReceipt item) 
				{					
					try 
					{
						Object[] objArray = mPurchaseListeners.get(this);
						if (objArray != null)
						{
							String productSKU = (String)objArray[0];
							PS_Misc.PurchaseListener listener = (PS_Misc.PurchaseListener)objArray[2];
							if (productSKU != null)
							{
								SharedPreferences	mSharedPrefs = mApplication.getSharedPreferences("currentUser", 0);
								Set<String> tempSet = mSharedPrefs.getStringSet("recordedpayments", null);
								List<String> tempList = new ArrayList<String>();
								if (tempSet != null) tempList.addAll(tempSet);
								tempList.add(productSKU);
								Set<String> recordedpayments = new HashSet<String>(tempList);
								SharedPreferences.Editor editor = mSharedPrefs.edit();
								editor.remove("recordedpayments");
								editor.putStringSet("recordedpayments", recordedpayments);
								editor.commit();
								if (listener != null) listener.onPurchaseSuccess(item);								
							}
							else
							{
								if (listener != null) listener.onPurchaseFail();
							}
							mPurchaseListeners.remove(this);
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				@Override
				public void onPurchaseFail() {
					try 
					{
						Object[] objArray = mPurchaseListeners.get(this);
						if (objArray != null)
						{
							PS_Misc.PurchaseListener listener = (PS_Misc.PurchaseListener)objArray[2];
							if (listener != null) listener.onPurchaseFail();
						}
						mPurchaseListeners.remove(this);						
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}

			};
			Object[] objArray = new Object[]{productSKU, subscriptionType, listenerDone};
			mPurchaseListeners.put(purchaseListener, objArray);				
			if (mSubscriptionManager != null)
			{
				mSubscriptionManager.requestSubscriptionPurchase(activity, productSKU, subscriptionType, purchaseListener);
			}
			else
			{
				// Without a manager, the caller's listener fails at once and the pending entry is
				// removed.
				listenerDone.onPurchaseFail();
				mPurchaseListeners.remove(purchaseListener);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * Simple find of local product stored in configuration 
	 */
	public String getProductSku(String thisEdition)
	{
		// Stays empty when no edition match or no non-subscription item is found.
		String sku = "";
		try 
		{
			if (mProductsUnlock != null)
			{
				// Takes the first non-subscription item in the edition's normal list, so entries
				// [subscription, itemA, itemB] give itemA's SKU. The black-list map is tried the
				// same way only if that gives nothing.
				if (mProductsUnlock.mEditionProductList != null && mProductsUnlock.mEditionProductList.size() > 0 && mProductsUnlock.mEditionProductList.containsKey(thisEdition))
				{
					ArrayList<ProductUnlock> entry = mProductsUnlock.mEditionProductList.get(thisEdition);
					if (entry != null && entry.size() > 0)
					{
						for (ProductUnlock item : entry)
						{
							if (!item.isSubscription)
							{
								sku = item.productSku;
								break;
							}
						}						
					}
				}
				if (TextUtils.isEmpty(sku))
				{
					if (mProductsUnlock.mBlackListList != null && mProductsUnlock.mBlackListList.mEditionProductList != null && mProductsUnlock.mBlackListList.mEditionProductList.size() > 0 && mProductsUnlock.mBlackListList.mEditionProductList.containsKey(thisEdition))
					{
						ArrayList<ProductUnlock> entry = mProductsUnlock.mBlackListList.mEditionProductList.get(thisEdition);
						if (entry != null && entry.size() > 0)
						{
							for (ProductUnlock item : entry)
							{
								if (!item.isSubscription)
								{
									sku = item.productSku;
									break;
								}
							}						
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sku;
	}

	/**
	 * True when any SKU in the entry appears in the recorded payments, matched exactly and
	 * case-sensitively, and false when nothing is recorded. For example, SKUs ["x","y"] with {"y"}
	 * recorded give true. An exception leaves passCheck at its current value.
	 */
	protected boolean allowSpecificAccess(ArrayList<ProductUnlock> entry)
	{
		boolean passCheck = true;
		try {
			SharedPreferences	mSharedPrefs = mApplication.getSharedPreferences("currentUser", 0);
			Set<String> tempSet = mSharedPrefs.getStringSet("recordedpayments", null);				
			if (tempSet != null)
			{
				boolean found = false;
				for (ProductUnlock entryItem : entry)
				{
					for (String recordedNumber : tempSet)
					{
						if (entryItem.productSku.equals(recordedNumber))
						{
							found = true;
							break;
						}
					}
				}
				if (!found)
				{
					passCheck = false;
				}
			}
			else
			{
				passCheck = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return passCheck;
	}

	/*
	 * Simple check for if an item is locked
	 */
	public boolean isItemLocked(String thisEdition)
	{
		// An edition is locked if either the normal or the black-list product map contains it;
		// free editions are not consulted, so a free edition listed in a map still reports locked.
		boolean locked = false;
		try 
		{
			if (mProductsUnlock != null)
			{
				if (mProductsUnlock.mEditionProductList != null && mProductsUnlock.mEditionProductList.size() > 0 && mProductsUnlock.mEditionProductList.containsKey(thisEdition))
				{
					locked = true;
				}
				if (mProductsUnlock.mBlackListList != null && mProductsUnlock.mBlackListList.mEditionProductList != null && mProductsUnlock.mBlackListList.mEditionProductList.size() > 0 && mProductsUnlock.mBlackListList.mEditionProductList.containsKey(thisEdition))
				{
					locked = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return locked;
	}

	/*
	 * Simple check for if an item is allowed to be accessed or not
	 */
	public boolean isAccessAllowed(String thisEdition)
	{
		boolean allow = false;
		try 
		{
			if (mProductsUnlock != null)
			{
				// Free editions are allowed before any payment check runs.
				if (mProductsUnlock.mFreeEditions != null && mProductsUnlock.mFreeEditions.size() > 0 && mProductsUnlock.mFreeEditions.contains(thisEdition)) return true;
				if (mProductsUnlock.mEditionProductList != null && mProductsUnlock.mEditionProductList.size() > 0 && mProductsUnlock.mEditionProductList.containsKey(thisEdition))
				{
					allow = allowSpecificAccess(mProductsUnlock.mEditionProductList.get(thisEdition));
				}
				// When an edition is in both maps, the black-list result replaces the normal one;
				// an edition in neither map is not allowed.
				if (mProductsUnlock.mBlackListList != null && mProductsUnlock.mBlackListList.mEditionProductList != null && mProductsUnlock.mBlackListList.mEditionProductList.size() > 0 && mProductsUnlock.mBlackListList.mEditionProductList.containsKey(thisEdition))
				{
					allow = allowSpecificAccess(mProductsUnlock.mBlackListList.mEditionProductList.get(thisEdition));
				}			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allow;
	}

	/*
	 * Detailed check for if an item is allowed to be accessed or not
	 */
	public boolean isAccessAllowed(String thisEdition, String thisCode)
	{
		boolean isAllowed = false;
		try 
		{
			// A missing manager or argument allows access, as does any exception below; otherwise
			// the manager's permission answer is returned.
			if (mSubscriptionManager == null || thisEdition == null || thisCode == null) return true;
			isAllowed = mSubscriptionManager.requestPermission(thisEdition, thisEdition);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return isAllowed;
	}
}
