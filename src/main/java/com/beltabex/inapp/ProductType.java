/*
 * Product kinds whose toString gives the store's type string, inapp or subs.
 */
package com.beltabex.inapp;

public enum ProductType {
	INAPP("inapp"),
	SUBSCRIPTION("subs");
	
	private final String mDesc;
	
	private ProductType(String desc) {
		mDesc = desc;
	}
	
	@Override
	public String toString() {
		return mDesc;
	}
}
