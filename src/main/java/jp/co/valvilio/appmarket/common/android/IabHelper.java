/*
 * Runs in-app billing against the market's billing service and keeps signature-checked purchases
 * only. startSetup must come first: it binds the service and records whether subscriptions are
 * supported, and every later call reports BILLING_UNAVAILABLE while mService is null. A purchase
 * is started by launchPurchaseFlow, which stores the request code, listener and item type. The
 * activity's result must then be passed to handleActivityResult, which reads that stored state
 * back. Inventory queries and consumes each run on a new thread, read mService into a local, and
 * post their listener call to the main looper.
 */
package jp.co.valvilio.appmarket.common.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.appmarket.billing.IRakutenBillingService;
import jp.co.valvilio.appmarket.license.util.SignatureVerifier;

import org.json.JSONException;

/**
 * アプリ内課金ヘルパー: binds the market's billing service, runs the purchase flow, and queries and
 * consumes purchases. Every purchase is checked against the app's public key (SHA1withRSA) before
 * it is handed on. Queries and consume run off the UI thread and answer on it.
 */
public class IabHelper {
	
	// the store's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	// the helper's own failures
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	
	// keys of the store's answers
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	
	/**
	 * The bind intent is limited to MARKET_PACKAGE, so only that package's service that handles
	 * this action can be bound.
	 */
	public static final String SERVICE_ACTION = "jp.co.valvilio.appmarket.billing.IN_APP_BILLING";
	public static final String MARKET_PACKAGE = "jp.co.valvilio.appmarket";
	
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}
	
	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	
	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	
	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	private final Context mContext;
	private final PublicKey mPublicKey;
	/**
	 * Bound to the main looper, so callbacks of the background queries and consumes run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	
	/**
	 * Set when the service connects and cleared on disconnect or dispose. Worker threads copy it
	 * first, so it cannot turn null halfway through their calls.
	 */
	private IRakutenBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Stays false until setup confirms support, which keeps subscription purchases and queries off
	 * before then.
	 */
	private boolean mSubscriptionsSupported = false;
	
	/**
	 * State of the one pending purchase flow; a second launch overwrites it, so only the latest
	 * flow's result is delivered.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	
	/**
	 * @throws IllegalArgumentException when the public key does not decode
	 */
	public IabHelper(Context context, String base64PublicKey) {
		// The application context keeps the binding from being tied to the lifetime of the
		// activity that created the helper.
		mContext = context.getApplicationContext();
		mPublicKey = SignatureVerifier.publicKey(base64PublicKey);
	}
	
	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}
	
	/** Binds the billing service; the listener hears whether in-app billing is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// The connection callbacks run on the main thread, so the setup support checks below are
		// blocking binder calls made on that thread.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IRakutenBillingService.Stub.asInterface(binder);
				// asInterface returns null only for a null binder, which is then reported the same
				// way as a null binding.
				if (mService == null) {
					onNullBinding(name);
					return;
				}
				try {
					String packageName = mContext.getPackageName();
					int response = mService.isBillingSupported(packageName, ITEM_TYPE_INAPP);
					// If the inapp check fails, setup ends with the store's code; a failed subs
					// check only turns subscriptions off.
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing support."));
						return;
					}
					mSubscriptionsSupported = mService.isBillingSupported(packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					logDebug("Billing supported, subscriptions " + mSubscriptionsSupported);
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
			
			@Override
			public void onNullBinding(ComponentName name) {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}
		};
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(MARKET_PACKAGE);
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}
	
	/** Unbinds the service; the helper is not to be used afterwards. */
	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}
	
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}
	
	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}
	
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		// Checks run in order: no service, then unsupported subscriptions, then the store's own
		// answer.
		if (mService == null) {
			result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
		} else if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
			result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
		} else {
			try {
				logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
				Bundle buyIntentBundle = mService.getBuyIntent(mContext.getPackageName(), sku, itemType, extraData);
				// Bundle.getInt gives 0 when the key is missing, so an answer without
				// RESPONSE_CODE counts as OK.
				int response = buyIntentBundle.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					result = new IabResult(response, "Unable to buy item");
				} else {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
					// Stored before the purchase screen starts, because handleActivityResult needs
					// all three when the result comes back.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					mPurchasingItemType = itemType;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			} catch (IntentSender.SendIntentException e) {
				// No result will come back for a screen that never started, so the pending
				// listener is dropped.
				mPurchaseListener = null;
				result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			}
		}
		logDebug("Purchase flow not started: " + result);
		// The listener is optional; a failure with no listener is only logged.
		if (listener != null) {
			listener.onIabPurchaseFinished(result, null);
		}
	}
	
	/**
	 * Hands the purchase screen's answer to the purchase listener.
	 * @return true when the answer is to this helper's purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The result must match the stored request code and a flow must still be pending;
		// otherwise it belongs to someone else and false lets the caller handle it.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before delivery, so a second result with the same code returns false.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// A missing RESPONSE_CODE extra counts as OK. Null data gives ERROR here, but the branches
		// below report it as BAD_RESPONSE before response is used.
		int response = (data == null) ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// The activity result code is checked first: a cancel wins over anything in the data.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			// Missing purchase data fails like a bad signature, so an unverified purchase never
			// reaches the listener.
			if (purchaseData == null || !SignatureVerifier.verifies(mPublicKey, purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					// Uses the item type recorded when the flow was launched, since the returned
					// intent does not carry it.
					purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}
	
	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}
	
	/** Owned purchases of both types, and with querySkuDetails the details of those and moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// A new thread per call, with no cancellation, so the listener can still be called after
		// dispose.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv, ITEM_TYPE_INAPP);
					// Each step runs only if the one before it succeeded, so the first failure is
					// the result that gets delivered.
					if (result.isSuccess() && mSubscriptionsSupported) {
						result = queryPurchases(inv, ITEM_TYPE_SUBS);
					}
					if (result.isSuccess() && querySkuDetails) {
						// The details query covers owned SKUs plus moreSkus, with duplicates kept.
						// The same list is sent once for inapp and once for subs.
						List<String> skus = new ArrayList<String>();
						for (Purchase purchase : inv.getAllPurchases()) {
							skus.add(purchase.getSku());
						}
						if (moreSkus != null) {
							skus.addAll(moreSkus);
						}
						result = querySkuDetails(inv, ITEM_TYPE_INAPP, skus);
						if (result.isSuccess() && mSubscriptionsSupported) {
							result = querySkuDetails(inv, ITEM_TYPE_SUBS, skus);
						}
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult answer = result;
				// On any failure the listener gets a null inventory, even when some verified
				// purchases had already been added.
				final Inventory inventory = result.isSuccess() ? inv : null;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(answer, inventory);
					}
				});
			}
		}).start();
	}
	
	/** Adds the verified owned purchases of the type; an unverified one is left out and reported. */
	private IabResult queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		IRakutenBillingService service = mService;
		if (service == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
		}
		Bundle owned = service.getPurchases(mContext.getPackageName(), itemType);
		int response = owned.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
		// The two lists pair up index by index, so a missing list or a length mismatch rejects the
		// whole answer.
		if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response: owned item lists missing.");
		}
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		for (int i = 0; i < dataList.size(); i++) {
			// Each pair is checked on its own. A failed one is skipped and the loop goes on, but
			// the result stays VERIFICATION_FAILED even if later ones pass.
			if (SignatureVerifier.verifies(mPublicKey, dataList.get(i), signatureList.get(i))) {
				inv.addPurchase(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
			} else {
				logDebug("Purchase signature verification FAILED: " + dataList.get(i));
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			}
		}
		return result;
	}
	
	private IabResult querySkuDetails(Inventory inv, String itemType, List<String> skus) throws RemoteException, JSONException {
		IRakutenBillingService service = mService;
		if (service == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
		}
		Bundle details = service.getSkuDetails(mContext.getPackageName(), itemType, skus);
		int response = details.getInt(RESPONSE_CODE);
		ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
		// A non-OK code is passed through as it is. An OK code with no DETAILS_LIST becomes
		// BAD_RESPONSE.
		if (response != BILLING_RESPONSE_RESULT_OK || detailsList == null) {
			return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).");
		}
		for (String json : detailsList) {
			// An entry without productId throws JSONException, which aborts the whole query as
			// BAD_RESPONSE.
			inv.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}
	
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				IRakutenBillingService service = mService;
				String token = purchase.getToken();
				if (service == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
				} else if (token.length() == 0) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				} else {
					try {
						int response = service.consumePurchase(mContext.getPackageName(), token);
						// The store's code is kept as the result, so any non-zero answer is a
						// failure with that code.
						result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
					}
				}
				logDebug("Consume finished: " + result);
				final IabResult answer = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, answer);
					}
				});
			}
		}).start();
	}
	
	private void logDebug(String msg) {
		// Nothing is logged unless enableDebugLogging(true) was called.
		if (mDebugLog) {
			LogUtil.d(this, msg);
		}
	}
}
