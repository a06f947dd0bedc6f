/*
 * Declares the in-app purchase API: setup with a public key and listeners, lookups of products and
 * owned non-consumables, product queries that report to a listener, and launching a purchase with
 * a payload.
 */
package com.beltabex.inapp;

import com.beltabex.common.AsyncTaskListener;

public interface InAppManager {
	public void init(String googlePlayPublicKey, PurchaseListener purchaseListener, AsyncTaskListener listener);
	
	public boolean isInited();
	
	public boolean isPurchaseInProgress();
	
	public Product[] getPurchasedNonConsumables();
	
	public Product[] getProducts();
	
	public void queryProducts(QueryProductsListener listener);
	
	public void queryAvailableProducts(QueryProductsListener listener);
	
	public void launchPurchaseFlow(Product product, String payload);
}
