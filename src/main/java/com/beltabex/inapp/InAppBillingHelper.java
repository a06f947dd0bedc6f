/*
 * Wraps Google Play's in-app billing service, API version 3. init parses the RSA key and binds the
 * service; the connection callback checks billing support and reports to the listener. The query,
 * buy and consume methods use mService directly, so they need that connection first. Purchase data
 * from queries and buy results is verified locally against the key with SHA1withRSA. dispose
 * unbinds and makes a late connection callback a no-op.
 */
package com.beltabex.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.beltabex.common.AsyncTaskListener;
import com.beltabex.common.CurrentContextStorage;
import com.beltabex.common.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Helper over Google Play's in-app billing service, version 3
public class InAppBillingHelper {
	/**
	 * Sent with every service call.
	 */
	private static final int API_VERSION = 3;
	
	// Response codes of the billing service
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * The billing service's code for a buyer who backed out.
	 */
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	
	// Keys of the billing service's bundles
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Carries the next page's position when owned purchases span several bundles.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	
	private Context mContext;
	/**
	 * Null until the service connects, and again after disconnect or dispose.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private PublicKey mPublicKey;
	private boolean mDisposed;
	
	// Binds the billing service and checks that in-app billing is supported
	public void init(String publicKey, final AsyncTaskListener listener) {
		try {
			// The key is Base64 X.509 SubjectPublicKeyInfo. A bad key fails here, before any
			// binding.
			mPublicKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
		}
		catch (Exception e) {
			Log.e("Invalid public key", e);
			listener.onTaskFailed("Invalid public key");
			return;
		}
		
		mContext = CurrentContextStorage.getAppContext();
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The connection can arrive after dispose; it is then ignored and the listener
				// hears nothing.
				if (mDisposed) {
					return;
				}
				Log.d("Billing service connected");
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onTaskFailed("Billing service unavailable on device");
					return;
				}
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ProductType.INAPP.toString());
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onTaskFailed("In-app billing is not supported: " + response);
						return;
					}
				}
				catch (RemoteException e) {
					Log.e("Billing service failed", e);
					listener.onTaskFailed(e.getMessage());
					return;
				}
				listener.onTaskSucceeded();
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d("Billing service disconnected");
				mService = null;
			}
		};
		
		// setPackage makes the bind intent explicit, which Android 5 and later require for
		// bindService.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// A false return means nothing was bound, so the connection is cleared and dispose will
		// not unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onTaskFailed("Billing service unavailable on device");
		}
	}
	
	public void dispose() {
		mDisposed = true;
		if (mServiceConn != null && mContext != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}
	
	public boolean isDisposed() {
		return mDisposed;
	}
	
	// Owned purchases whose signature verifies
	public ArrayList<Purchase> queryPurchases() throws Exception {
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		String continuationToken = null;
		// Fetches page after page until the token is null or empty.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ProductType.INAPP.toString(), continuationToken);
			checkResponse(owned, "Can't get purchases");
			
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			for (int i = 0; i < dataList.size(); ++i) {
				// The data and signature lists are parallel. Entries that fail verification are
				// logged and left out rather than thrown.
				if (verify(dataList.get(i), signatureList.get(i))) {
					purchases.add(new Purchase(dataList.get(i), signatureList.get(i)));
				} else {
					Log.w("Purchase signature verification FAILED: " + dataList.get(i));
				}
			}
			continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continuationToken != null && continuationToken.length() > 0);
		
		Log.d("Got " + purchases.size() + " purchases");
		return purchases;
	}
	
	// Sku details of the products' skus
	public ArrayList<SkuDetails> querySkuDetails(ProductType type, List<ProductInfo> productInfos) throws Exception {
		ArrayList<String> skus = new ArrayList<String>();
		for (ProductInfo productInfo : productInfos) {
			skus.add(productInfo.getSku());
		}
		
		Bundle query = new Bundle();
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), type.toString(), query);
		checkResponse(details, "Can't get sku details");
		
		ArrayList<SkuDetails> result = new ArrayList<SkuDetails>();
		// One SkuDetails per JSON string. Skus the store does not know are absent, which
		// createProducts then skips.
		for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
			result.add(new SkuDetails(type, json));
		}
		return result;
	}
	
	// Starts the store's buy flow, its result comes to the activity's onActivityResult
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, String payload) throws InAppPurchaseException {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ProductType.INAPP.toString(), payload);
			checkResponse(buyIntentBundle, "Can't start purchase of " + sku);
			
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// The result comes back to this activity's onActivityResult with requestCode;
			// InAppActivity forwards it.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (RemoteException e) {
			throw new InAppPurchaseException("Billing service failed", e);
		}
		catch (IntentSender.SendIntentException e) {
			throw new InAppPurchaseException("Can't send buy intent", e);
		}
	}
	
	// Reads the buy flow's result: the purchase, or null when the buyer cancelled
	public Purchase parsePurchase(ProductImpl product, int requestCode, int resultCode, Intent data) throws InAppPurchaseException {
		// No data: a cancel gives null, any other result code is an error.
		if (data == null) {
			if (resultCode == Activity.RESULT_CANCELED) {
				return null;
			}
			throw new InAppPurchaseException("No data in purchase result");
		}
		
		// A missing code defaults to OK, leaving the result code to decide.
		int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Either sign of cancel wins. RESULT_OK with response 1 is still a cancel.
		if (resultCode == Activity.RESULT_CANCELED || responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			Log.d("Purchase cancelled, response " + responseCode);
			return null;
		}
		// RESULT_OK (-1) with response 7 throws "Purchase failed, result -1, response 7".
		if (resultCode != Activity.RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK) {
			throw new InAppPurchaseException("Purchase failed, result " + resultCode + ", response " + responseCode);
		}
		
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (purchaseData == null || signature == null) {
			throw new InAppPurchaseException("No purchase data in purchase result");
		}
		// Verified before parsing, so an unsigned purchase never becomes a Purchase object.
		if (!verify(purchaseData, signature)) {
			throw new InAppPurchaseException("Signature verification failed for " + (product != null ? product.getSku() : purchaseData));
		}
		
		try {
			return new Purchase(purchaseData, signature);
		}
		catch (Exception e) {
			throw new InAppPurchaseException("Can't parse purchase data", e);
		}
	}
	
	// Consumes the purchase off the main thread
	public void consumeAsyncInternal(final Purchase purchase) {
		// Runs the remote call on its own thread. Errors and the response code are only logged,
		// never reported to a caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					Log.d("Consumed " + purchase.getSku() + ", response " + response);
				}
				catch (Exception e) {
					Log.e("Can't consume " + purchase.getSku(), e);
				}
			}
		}).start();
	}
	
	private void checkResponse(Bundle bundle, String message) throws InAppPurchaseException {
		// Bundle.getInt gives 0 for a missing key, which equals OK, so a bundle without a code
		// passes.
		int response = bundle.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new InAppPurchaseException(message + ", response " + response);
		}
	}
	
	private boolean verify(String signedData, String signature) {
		try {
			// Any exception, such as bad Base64 in the signature, counts as a failed verification.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(mPublicKey);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e) {
			Log.e("Signature verification failed", e);
			return false;
		}
	}
}
