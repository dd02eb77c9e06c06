/*
 * Wraps the bound billing service in calls whose results reach the caller through four listener
 * interfaces. startSetup binds the service and sets mSetupDone, which flagStartAsync checks before
 * every operation. flagStartAsync and flagEndAsync bracket each operation by setting and clearing
 * the single name field mAsyncOperation. A purchase runs in two halves: launchPurchaseFlow opens
 * the purchase screen and stores its request code and listener, and handleActivityResult, fed from
 * the activity's result callback, finishes it. Inventory queries and consumes call the service on
 * a new thread and post their listener call to the main looper through mMainHandler.
 */
package com.seldelix.game.iap.util;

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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3). One operation runs at a time: a new
 * one throws IllegalStateException until the current one ends. A purchase is reported as a
 * success only when its signature verifies with the app's public key.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Bound to the main looper, so the listeners of the threaded operations run on the main
	 * thread, not on the worker thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	/**
	 * Holds the running operation's name, or null when idle. Both accessors are synchronized
	 * because worker threads clear it while the main thread may set it.
	 */
	private String mAsyncOperation = null;
	private IInAppBillingService mService;
	/**
	 * Set only when the buy intent is obtained. A non-null mPurchaseListener means a purchase
	 * screen is still waiting for its result, and handleActivityResult matches the result against
	 * this code.
	 */
	private int mPurchaseRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When nothing answers the bind intent, the listener hears 3 at once and nothing is bound.
		// mSetupDone then stays false, so every later operation throws in flagStartAsync.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device"));
			return;
		}
		mContext.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					// Only a 0 answer for version 3 in-app items marks setup done. Any other code
					// reaches the listener as a failure.
					mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
					result = new IabResult(response, mSetupDone ? "Setup successful" : "Billing not supported");
				} catch (RemoteException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Setup failed: " + e);
				}
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				// Once the connection drops, operations throw in flagStartAsync until a new
				// startSetup succeeds.
				mService = null;
				mSetupDone = false;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Every purchase the service reports as owned, as a JSON array of purchase objects.
	 */
	public JSONArray getAllPurchases() throws RemoteException {
		// Runs on the caller's thread and does not go through flagStartAsync. Entries that are not
		// valid JSON are logged and skipped, so the array can be shorter than the service's list.
		JSONArray purchases = new JSONArray();
		for (String json : ownedPurchaseData()) {
			try {
				purchases.put(new JSONObject(json));
			} catch (JSONException e) {
				Log.w(TAG, "Unreadable purchase: " + json);
			}
		}
		return purchases;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// On a 0 answer the operation stays open after this method returns and ends only in
		// handleActivityResult. On any other code, e.g. 7 for an already-owned sku from
		// PlayBillingService, it ends here and the listener hears that code with no purchase.
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent buyIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
				mPurchaseRequestCode = requestCode;
				mPurchaseListener = listener;
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy " + sku);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			failure = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unable to buy " + sku + ": " + e);
		}
		// Ends the operation before calling the listener, so the listener may start the next
		// operation without hitting the busy check.
		flagEndAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Takes the result of the purchase screen. Returns false for a request this helper did not start.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false and changes nothing when no purchase is waiting or the code differs, e.g.
		// request code 42 while a purchase used another code.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (listener == null || requestCode != mPurchaseRequestCode)
			return false;
		// Clears the listener and ends the operation first, so a repeated result for the same code
		// returns false and the listener may start a consume.
		mPurchaseListener = null;
		flagEndAsync();
		// A null intent counts as error 6, and a missing response code counts as 0. A canceled
		// screen becomes 1 whatever the intent says.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_CANCELED)
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
			return true;
		}
		String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		Purchase purchase = null;
		try {
			// Success needs both a verifying signature and JSON holding productId and
			// purchaseToken. Anything else gives error 6 with a null purchase.
			if (verify(json, data.getStringExtra(RESPONSE_INAPP_SIGNATURE)))
				purchase = new Purchase(json);
		} catch (JSONException e) {
			Log.w(TAG, "Unreadable purchase: " + json);
		}
		if (purchase == null)
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase signature verification failed"), null);
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), purchase);
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// The busy and setup checks throw on the caller's thread, before the worker thread starts.
		flagStartAsync("queryInventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
				try {
					for (String json : ownedPurchaseData())
						inventory.addPurchase(new Purchase(json));
				} catch (RemoteException | JSONException e) {
					// On failure the listener still gets the inventory, holding the purchases
					// parsed before the exception.
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Inventory refresh failed: " + e);
				}
				// Ended before posting, so the listener on the main thread can start another
				// operation, such as consumeAsync.
				flagEndAsync();
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final String token = purchase.getToken();
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The service's code is passed on as it is. For example, PlayBillingService
					// answers 8 for a token it does not hold, so isFailure is true.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
					result = new IabResult(response, "Consumed " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Consume failed: " + e);
				}
				flagEndAsync();
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	public synchronized void flagEndAsync() {
		// Clears the name without checking which operation is under way.
		mAsyncOperation = null;
	}

	private synchronized void flagStartAsync(String operation) {
		// Both checks and the claim run under one lock, so two threads cannot both start an
		// operation.
		if (!mSetupDone)
			throw new IllegalStateException("Billing is not set up: cannot " + operation);
		if (mAsyncOperation != null)
			throw new IllegalStateException("Cannot " + operation + " while " + mAsyncOperation + " is under way");
		mAsyncOperation = operation;
		if (mDebugLog)
			Log.d(TAG, "Starting " + operation);
	}

	private ArrayList<String> ownedPurchaseData() throws RemoteException {
		// Asks for in-app items with a null continuation token and reads only the data list of
		// this answer. A missing list becomes an empty one.
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
		return data == null ? new ArrayList<String>() : data;
	}

	private boolean verify(String json, String signature) {
		// A missing data string or signature fails before any key work.
		if (json == null || signature == null)
			return false;
		try {
			// The key is decoded from Base64 X.509 on every call. The data bytes use the
			// platform's default charset. Bad Base64 throws IllegalArgumentException, which is
			// caught and, like a failed check, gives false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(json.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}
}
