/*
 * Coordinates in-app purchases. init builds an InAppBillingHelper, and when it succeeds a
 * background thread loads store purchases, backend product info and store sku details, joins them
 * into products, and validates unfinished purchases through BackendHelper; results are then posted
 * back through a Handler. A purchase starts by launching InAppActivity, and its outcome comes back
 * through the handlePurchaseResult methods, which validate it, notify the PurchaseListener and
 * consume consumables. Owned non-consumables are kept in mPurchasedNonConsumables, rebuilt from
 * mPurchases and stored in shared preferences as StringXorer-encoded JSON so they survive
 * restarts.
 */
package com.beltabex.inapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.beltabex.common.AsyncTaskListener;
import com.beltabex.common.ClientConfig;
import com.beltabex.common.CurrentContextStorage;
import com.beltabex.common.Log;
import com.beltabex.common.StringXorer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InAppManagerImpl implements InAppManager {
	/**
	 * Shared-preferences key for the encoded list of owned non-consumables; changing it leaves
	 * data saved under the old key unread.
	 */
	private static final String KeyName = "2e6f1f84-c967-4133-bc51-3a5c25c72550";
	
	// The helper object for Google Play Billing
	private InAppBillingHelper mHelper;
	/**
	 * Receives purchase outcomes; init sets it and dispose clears it.
	 */
	private PurchaseListener mPurchaseListener;
	
	// Array of available products
	private ArrayList<ProductImpl> mProducts;
	
	// Array of available products info
	private ArrayList<ProductInfo> mProductInfos;
	
	// Array of available SKUs
	private ArrayList<SkuDetails> mSkuDetails;
	
	// Array of purchases
	private ArrayList<Purchase> mPurchases;
	
	// Purchased non-consumable products
	private List<ProductImpl> mPurchasedNonConsumables;

	/**
	 * Set on the Handler's thread only after startup data has loaded and validation results were
	 * delivered; launchPurchaseFlow refuses to run while it is false.
	 */
	private boolean mInited;
	/**
	 * True from launchPurchaseFlow until a success, cancel, failure or validation failure is
	 * reported.
	 */
	private boolean mPurchaseInProgress;
	
	/**
	 * Loading saved non-consumables here lets getPurchasedNonConsumables answer before init
	 * finishes; if the read fails the list starts empty.
	 */
	public InAppManagerImpl() {
		loadPurchasedNonConsumables();
	}
	
	@Override
	public void init(String googlePlayPublicKey, PurchaseListener purchaseListener, final AsyncTaskListener listener) {
		// A helper that reports itself disposed while still held ends init with a failure instead
		// of being replaced; dispose() nulls the field, so init can run again after it.
		if (mHelper != null && mHelper.isDisposed()) {
			if (listener != null) {
				listener.onTaskFailed("In-app purchases already disposed");
			}
			return;
		}
		
		// Re-initialising disposes the previous helper before a new one is built.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		
		// Create the helper with the public key to verify signatures with
		Log.d("Starting in-app billing setup.");
		mPurchaseListener = purchaseListener;
		
		mPurchaseInProgress = false;
		
		// The Handler binds to the calling thread's Looper, so init must be called on a thread
		// that has one; every listener callback below is posted back to that thread.
		final Handler handler = new Handler();
		
		mHelper = new InAppBillingHelper();
		mHelper.init(googlePlayPublicKey, new AsyncTaskListener() {
			@Override
			public void onTaskSucceeded() {
				Log.d("InAppBillingHelper successfully inited");
				queryDataOnStart(handler, listener);
			}
			
			@Override
			public void onTaskFailed(final String errorMessage) {
				Log.d("InAppBillingHelper initialization failed");
				// Once the helper is disposed, failures are dropped without notifying the
				// listener.
				if (mHelper.isDisposed()) {
					return;
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onTaskFailed(errorMessage);
						}
					}
				});
			}
		});
		
		Log.d("In-app billing setup finished");
	}
	
	/**
	 * Disposes the helper and drops the listener; the cached product and purchase lists are kept,
	 * and a later init builds a fresh helper.
	 */
	public void dispose() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		
		mPurchaseListener = null;

	    Log.i("InAppManager disposed");
	    
	    mInited = false;
	}

	@Override
	public boolean isInited() {
		return mInited;
	}
	
	@Override
	public boolean isPurchaseInProgress() {
		return mPurchaseInProgress;
	}

	public InAppBillingHelper getHelper() {
		return mHelper;
	}
	
	@Override
	public Product[] getPurchasedNonConsumables() {
		// Returns an empty array rather than null when no list has been loaded.
		return mPurchasedNonConsumables == null ? new Product[] {} : mPurchasedNonConsumables.toArray(new Product[] {});
	}
	
	/**
	 * Builds a new Product for each backend ProductInfo that has matching store sku details and
	 * skips the rest; before startup data loads, the result is empty.
	 */
	@Override
	public Product[] getProducts() {
		ArrayList<Product> products = new ArrayList<Product>();
		
		if (mProductInfos != null) {
			for (ProductInfo productInfo : mProductInfos) {
				
				// Find sku details for the product
				SkuDetails skuDetails = SearchUtils.findSkuDetailsBySku(productInfo.getSku(), mSkuDetails);
				if (skuDetails == null) {
					Log.w("Can't find sku details for " + productInfo.getSku());
					continue;
				}
				
				ProductImpl product = ProductImpl.create(productInfo, skuDetails);
				products.add(product);
			}
		}
		else {
			Log.w("Looks like IAP not initialized");
		}
		
		return products.toArray(new Product[] {});
	}

	/**
	 * Same join as getProducts, delivered synchronously to the listener on the caller's thread.
	 */
	@Override
	public void queryProducts(QueryProductsListener listener) {
		ArrayList<Product> products = new ArrayList<Product>();
		
		if (mProductInfos != null) {
			for (ProductInfo productInfo : mProductInfos) {
				
				// Find sku details for the product
				SkuDetails skuDetails = SearchUtils.findSkuDetailsBySku(productInfo.getSku(), mSkuDetails);
				if (skuDetails == null) {
					Log.w("Can't find sku details for " + productInfo.getSku());
					continue;
				}
				
				ProductImpl product = ProductImpl.create(productInfo, skuDetails);
				products.add(product);
			}
		}
		else {
			Log.w("Looks like IAP not initialized");
		}
		
		listener.onRequestSucceeded(products.toArray(new Product[] {}));
	}
	
	/**
	 * Like queryProducts, but it also skips any sku that still has an entry in mPurchases.
	 * Consumables are dropped from that list once they are handled, so they are listed again,
	 * while owned non-consumables stay hidden.
	 */
	@Override
	public void queryAvailableProducts(QueryProductsListener listener) {
		ArrayList<Product> products = new ArrayList<Product>();
		
		if (mProductInfos != null) {
			for (ProductInfo productInfo : mProductInfos) {
				
				// Check if has been purchased previously
				Purchase purchase = SearchUtils.findPurchaseBySku(productInfo.getSku(), mPurchases);
				if (purchase != null) {
					continue;
				}
				
				// Find sku details for the product
				SkuDetails skuDetails = SearchUtils.findSkuDetailsBySku(productInfo.getSku(), mSkuDetails);
				if (skuDetails == null) {
					Log.w("Can't find sku details for " + productInfo.getSku());
					continue;
				}

				ProductImpl product = ProductImpl.create(productInfo, skuDetails);
				products.add(product);
			}
		}
		else {
			Log.w("Looks like IAP not initialized");
		}
		
		listener.onRequestSucceeded(products.toArray(new Product[] {}));
	}
	
	/**
	 * The purchase runs in InAppActivity, started from the current activity with the sku and
	 * payload as extras; the result returns through handlePurchaseResult or
	 * handlePurchaseResultCancel. The product must be a ProductImpl, such as those this class
	 * returns.
	 */
	@Override
	public void launchPurchaseFlow(Product product, String payload) {
		if (!mInited) {
			Log.w("IAP not inited");
			if (mPurchaseListener != null) {
				mPurchaseListener.onPurchaseFailed(product, "IAP not inited");
			}
			return;
		}
		
		// Set before the activity starts, so isPurchaseInProgress is already true while the flow
		// is on screen.
		mPurchaseInProgress = true;
		
		Intent purchaseIntent = new Intent(CurrentContextStorage.getActivity(), InAppActivity.class);
		purchaseIntent.putExtra("sku", ((ProductImpl) product).getSku());
		purchaseIntent.putExtra("payload", payload);
		CurrentContextStorage.getActivity().startActivity(purchaseIntent);
	}
	
	/**
	 * Reports a cancelled purchase activity for the product found in mProducts by sku, clearing
	 * the in-progress flag.
	 */
	public void handlePurchaseResultCancel(String sku) {
		ProductImpl product = SearchUtils.findProductBySku(sku, mProducts);
		mPurchaseInProgress = false;
		mPurchaseListener.onPurchaseCancelled(product);
	}
	
	/**
	 * Parses the activity result through the helper: an exception is reported as a failure, null
	 * as a cancel, and a parsed purchase is linked to its product, validated and completed.
	 */
	public void handlePurchaseResult(String sku, int requestCode, int resultCode, Intent data) {
		final ProductImpl product = SearchUtils.findProductBySku(sku, mProducts);
		
		Purchase purchase;
		try {
			purchase = mHelper.parsePurchase(product, requestCode, resultCode, data);
		}
		catch (InAppPurchaseException e) {
			Log.e("Purchase failed", e);
			mPurchaseInProgress = false;
			mPurchaseListener.onPurchaseFailed(product, e.getMessage());
			return;
		}
		
		if (purchase == null) {
			mPurchaseInProgress = false;
			mPurchaseListener.onPurchaseCancelled(product);
		} else {
			purchase.setProduct(product);
			try {
				// Non-consumables go into mPurchases before completion so that
				// updatePurchasedNonConsumables inside completePurchase includes them; the catch
				// below takes them out again if completion throws.
				if (!product.isConsumable()) {
					mPurchases.add(purchase);
				}
				
				completePurchase(purchase);
			}
			catch (Exception e) {
				Log.e("Purchase failed", e);
				if (!product.isConsumable()) {
					mPurchases.remove(purchase);
				}
				
				mPurchaseInProgress = false;
				mPurchaseListener.onPurchaseFailed(product, e.getMessage());
			}
		}
	}
	
	/**
	 * Reports a failure passed in as an exception for the sku and clears the in-progress flag.
	 */
	public void handlePurchaseResult(String sku, Exception e) {
		ProductImpl product = SearchUtils.findProductBySku(sku, mProducts);
		mPurchaseInProgress = false;
		if (mPurchaseListener != null) {
			mPurchaseListener.onPurchaseFailed(product, e.getMessage());
		}
	}
	
	/**
	 * Runs the startup loads on a new thread in a fixed order: purchases, backend product info,
	 * sku details for those infos, products built from both, then product links on purchases,
	 * because each step reads fields set by the one before. Only purchases that still need
	 * checking go to BackendHelper, and the ones it marks invalid are removed from mPurchases
	 * before any callback runs.
	 */
	private void queryDataOnStart(final Handler handler, final AsyncTaskListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("Querying data on start...");
				
				final List<Purchase> valid = new ArrayList<Purchase>();
				final List<Purchase> invalid = new ArrayList<Purchase>();
				
				try {
					// Get all purchases
					mPurchases = mHelper.queryPurchases();
					
					mProductInfos = BackendHelper.queryProductInfo();
					
					// Query all available products
					mSkuDetails = mHelper.querySkuDetails(ProductType.INAPP, mProductInfos);
					
					mProducts = BackendHelper.createProducts(mProductInfos, mSkuDetails);
					
					// Set products for every purchase
					setProductsForPurchases();
					
					BackendHelper.validatePurchaseList(getNonValidatedPurchases(), valid, invalid);
					removeInvalidPurchases(invalid);
				}
				catch (final Exception e) {
					Log.e("IAP Initialization failed", e);
					final String message = e.getMessage();
					// If the helper was disposed in the meantime, the failure is not reported.
					if (mHelper.isDisposed()) {
						return;
					}
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onTaskFailed(message);
							}
						}
					});
					
					return;
				}
				
				// The owned list is rebuilt and saved on this background thread, while validation
				// callbacks and setting mInited are posted to the Handler's thread so listeners
				// receive them there.
				if (!mHelper.isDisposed()) { 
					updatePurchasedNonConsumables();
					savePurchasedNonConsumables();
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							notifyValidationResults(valid, invalid);
							
							mInited = true;
							if (listener != null) {
								listener.onTaskSucceeded();
							}
						}
					});
				}
			}
		}).start();
	}
	
	private void removeInvalidPurchases(List<Purchase> invalid) {
		for (Purchase purchase : invalid) {
			mPurchases.remove(purchase);
		}
	}

	/**
	 * Attaches the matching ProductImpl to each purchase, then removes purchases whose sku has no
	 * product. The index advances only when nothing was removed, so the element that shifts into
	 * slot i is still checked.
	 */
	protected void setProductsForPurchases() {
		for (Purchase purchase : mPurchases) {
			ProductImpl product = SearchUtils.findProductBySku(purchase.getSku(), mProducts);
			if (product == null) {
				Log.w("Product for sku "+purchase.getSku()+" not found");
				continue;
			}
			purchase.setProduct(product);
		}
		
		//Remove purchases without product.
		int i = 0;
		while (i < mPurchases.size()) {
			if (mPurchases.get(i).getProduct() == null) {
				mPurchases.remove(i);
			} else {
				i++;
			}
		}
	}
	
	/**
	 * Validates synchronously through PurchaseValidationTask on the calling thread. A valid
	 * purchase refreshes and saves the owned list and notifies the listener, and only then is a
	 * consumable consumed. Exceptions propagate to handlePurchaseResult.
	 */
	private void completePurchase(final Purchase purchase) throws Exception {
		Log.d("Creating validator on thread with ID: " + Thread.currentThread().getId());
		
		boolean isValid = PurchaseValidationTask.validate(purchase);
		if (!isValid) {
			Log.w("Purchase of " + purchase.getSku() + " IS NOT VALID!");
			mPurchaseInProgress = false;
			mPurchaseListener.onPurchaseValidationFailed(purchase.getProduct());
		} else {
			updatePurchasedNonConsumables();
			savePurchasedNonConsumables();
			
			// First tell the app about valid purchase
			mPurchaseInProgress = false;
			mPurchaseListener.onPurchaseSucceeded(purchase.getProduct(), purchase);
			
			// Consume purchase (in case of consumable product) after completing validation
			if (purchase.getProduct().isConsumable()) {
				mHelper.consumeAsyncInternal(purchase);
			}
			
			Log.d("Purchase completed: " + purchase.toString());
		}
	}
	
	/**
	 * Returns every consumable purchase, plus non-consumables whose sku is not in the saved list;
	 * purchases without backend info are left out. Example: with sku A saved locally and purchases
	 * A and B (non-consumable) and C (consumable), the result is B and C.
	 */
	private List<Purchase> getNonValidatedPurchases() {
		// Build list of non-finished purchases
		List<Purchase> notFinishedPurchases = new ArrayList<Purchase>();
		for (Purchase purchase : mPurchases) {
			ProductInfo productInfo = SearchUtils.findProductInfoBySku(purchase.getSku(), mProductInfos);
			if (productInfo == null) {
				Log.w("Can't find product info for " + purchase.getSku());
				continue;
			}
			
			// for consumable products - just read purchase
			if (productInfo.isConsumable()) {
				notFinishedPurchases.add(purchase);
				continue;
			}
			
			// find non-consumable item in locally saved purchases
			boolean bFound = false;
			for (ProductImpl temp : mPurchasedNonConsumables) {
				if (temp.getSku().equals(productInfo.getSku())) {
					// Non-consumable product is already saved locally - no need to verify
					bFound = true;
					break;
				}
			}
			
			if (!bFound) {
				notFinishedPurchases.add(purchase);
			}
		}
		
		return notFinishedPurchases;
	}
	
	/**
	 * Reports each invalid purchase as a validation failure and drops it, then reports each valid
	 * one as a success; valid consumables are also consumed and dropped from mPurchases, while
	 * valid non-consumables stay.
	 */
	private void notifyValidationResults(List<Purchase> valid, List<Purchase> invalid) {
		for (Purchase purchase : invalid) {
			try {
				Product product = SearchUtils.findProductBySku(purchase.getSku(), mProducts);
				if (product == null) {
					Log.w("Product for sku "+purchase.getSku()+" not found");
				} else {
					mPurchaseInProgress = false;
					mPurchaseListener.onPurchaseValidationFailed(product);
				}
			} catch (Exception e) {
				Log.e("Exception", e);
			}
			
			
			// Drop the purchase from the purchase list
			mPurchases.remove(purchase);
		}
		
		for (Purchase purchase : valid) {
			Product product = SearchUtils.findProductBySku(purchase.getSku(), mProducts);
			if (product == null) {
				Log.w("Product for sku "+purchase.getSku()+" not found");
				mPurchases.remove(purchase);
				continue;
			}
			
            mPurchaseInProgress = false;
			mPurchaseListener.onPurchaseSucceeded(product, purchase);
			
			if (product.isConsumable()) {
				// This is consumable - we should try to call Consume method
				mHelper.consumeAsyncInternal(purchase);
				// Drop the purchase from the purchase list
				mPurchases.remove(purchase);
			}
		}
	}
	
	/**
	 * Rebuilds the owned list from the purchases in mPurchases that have both product info and sku
	 * details; when mPurchases is null, the previous list is kept.
	 */
	private void updatePurchasedNonConsumables() {
		ArrayList<ProductImpl> products = new ArrayList<ProductImpl>();
		
		if (mPurchases != null) { 
			for (Purchase purchase : mPurchases) {
				ProductInfo productInfo = SearchUtils.findProductInfoBySku(purchase.getSku(), mProductInfos);
				if (productInfo == null) {
					Log.w("Can't find product info for " + purchase.getSku());
					continue;
				}
				
				// Find sku details for the purchase
				SkuDetails skuDetails = SearchUtils.findSkuDetailsBySku(purchase.getSku(), mSkuDetails);
				if (skuDetails == null) {
					Log.w("Can't find sku details for " + purchase.getSku());
					continue;
				}
				
				ProductImpl product = ProductImpl.create(productInfo, skuDetails);
				products.add(product);
			}
			
			mPurchasedNonConsumables = products;
		}
		else {
			Log.w("Looks like IAP not initialized");
		}
	}
	
	/**
	 * Saves the owned list as a JSON array encoded with StringXorer under KeyName; commit writes
	 * synchronously, so the calling thread waits until the value is stored.
	 */
	private void savePurchasedNonConsumables() {
		if (mPurchasedNonConsumables == null) {
			Log.d("No purchased non-consumables");
			return;
		}
		
		Log.d("Saving purchased non-consumables: " + mPurchasedNonConsumables.size());
		
		Context ctx = CurrentContextStorage.getAppContext();
		SharedPreferences settings = ClientConfig.getSharedPrefs(ctx);
		SharedPreferences.Editor editor = settings.edit();
		
		String json = serializePurchasedNonConsumables();
		// Obfuscate with a fixed key (not secure, the data is stored on the device)
		json = StringXorer.encode(json, "BeltaBex");
		editor.putString(InAppManagerImpl.KeyName, json);
		
		editor.commit();
	}
	
	/**
	 * A product whose toJson throws is logged and left out, so the other entries are still saved.
	 */
	private String serializePurchasedNonConsumables() {
		JSONArray arr = new JSONArray();
		for (ProductImpl product : mPurchasedNonConsumables) {
			try {
				arr.put(product.toJson());
			}
			catch (JSONException e) {
				Log.e("Can't convert object " + product.getTitle() + " to json");
			}
		}
		return arr.toString();
	}
	
	/**
	 * A missing key is read as an empty array, and any decode or parse failure leaves an empty
	 * list, so mPurchasedNonConsumables is never null after construction.
	 */
	private void loadPurchasedNonConsumables() {
		Log.d("Loading non-consumables");
		
		try {
			Context ctx = CurrentContextStorage.getAppContext();
			SharedPreferences settings = ClientConfig.getSharedPrefs(ctx);
			// Stored data is obfuscated with a fixed key (not secure, the data is stored on the device)
			String json = settings.getString(InAppManagerImpl.KeyName, null);
			if (json == null) {
				json = "[]";
			}
			else {
				json = StringXorer.decode(json, "BeltaBex");
			}
			
			mPurchasedNonConsumables = ProductImpl.parseProductList(json);
			
			Log.d("Non-consumables successfully loaded");
		}
		catch (Exception e) {
			Log.e("Can't deserialize purchased non-consumables", e);
			if (mPurchasedNonConsumables == null) {
				mPurchasedNonConsumables = new ArrayList<ProductImpl>();
			}
			else {
				mPurchasedNonConsumables.clear();
			}
		}
	}
}
