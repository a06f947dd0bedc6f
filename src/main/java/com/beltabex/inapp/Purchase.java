package com.beltabex.inapp;

import org.json.JSONException;
import org.json.JSONObject;

// One purchase, from the store's signed purchase data
public class Purchase {
	// Purchase data as the store signed it
	private String mOriginalJson;
	private String mSignature;
	
	// Store product ID
	private String mSku;
	
	// Token that identifies the purchase for consuming
	private String mToken;
	
	private ProductImpl mProduct;
	
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
	}
	
	public String getSku() {
		return mSku;
	}
	
	public String getToken() {
		return mToken;
	}
	
	public String getOriginalJson() {
		return mOriginalJson;
	}
	
	public String getSignature() {
		return mSignature;
	}
	
	public ProductImpl getProduct() {
		return mProduct;
	}
	
	public void setProduct(ProductImpl product) {
		mProduct = product;
	}
	
	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
