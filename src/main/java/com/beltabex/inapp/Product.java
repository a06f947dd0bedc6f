/*
 * Read-only view of a purchasable product: identity, texts, prices, consumable flag and extra
 * content strings.
 */
package com.beltabex.inapp;

import java.util.Map;

public interface Product {
	public String getProductId();
	public String getTitle();
	public String getDescription();
	public String getLocalPrice();
	public boolean isConsumable();
	public String getCurrency();
	public float getPrice();
	public Map<String, String> getContent();
	
	public String toString();
}
