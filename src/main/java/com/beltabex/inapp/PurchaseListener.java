package com.beltabex.inapp;

// Listener to notify higher level about purchase result
public interface PurchaseListener {
	// Callback for when a purchase succeeded
	public void onPurchaseSucceeded(Product product, Purchase purchase);
	
	// Purchase can't be validated (returned error or response is invalid)
	public void onPurchaseValidationFailed(Product product);

	// Purchase failed
	public void onPurchaseFailed(Product product, String errorMessage);
	
	// Purchase cancelled
	public void onPurchaseCancelled(Product product);
}
