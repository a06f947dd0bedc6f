/*
 * Checked exception for in-app purchase failures; InAppManagerImpl catches it from parsePurchase
 * and passes its message to the listener as a failure.
 */
package com.beltabex.inapp;

public class InAppPurchaseException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public InAppPurchaseException() {
		super();
	}
	
	public InAppPurchaseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public InAppPurchaseException(String detailMessage) {
		super(detailMessage);
	}
	
	public InAppPurchaseException(Throwable throwable) {
		super(throwable);
	}
}
