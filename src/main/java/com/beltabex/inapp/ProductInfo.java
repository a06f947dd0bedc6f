/*
 * Wraps one backend product JSON object. The constructor reads id, the consumable flag, an
 * optional title and an optional content object, and keeps the original text for toString.
 */
package com.beltabex.inapp;

import org.json.JSONException;
import org.json.JSONObject;

// Class represents product information from backend
public class ProductInfo {
	// Store the whole json object
	private String mJson;
	
	// Product ID
	private String mId;
	
	// SKU
	private String mSku;

	private String mTitle;
	
	// Product description
	private String mDescription;

	// Whether the product is consumable
	private boolean mConsumable;
	
	// Additional content
	private JSONObject mContent;
	
	/**
	 * Both id and sku come from the "id" key, and the description is always empty. A missing id or
	 * consumable key throws JSONException, while content that is not an object leaves mContent
	 * null.
	 */
	public ProductInfo(JSONObject json) throws JSONException {
		mJson = json.toString();
		mId = json.getString("id");
		mSku = json.getString("id");
		mConsumable = json.getBoolean("consumable");
		mTitle = json.optString("title");
		mDescription = "";
		if (json.has("content")) {
			Object content = json.get("content");
			if (content instanceof JSONObject) {
				mContent = (JSONObject) content;
			}
		}
	}
	
	public String getId() {
		return mId;
	}
	
	public String getSku() {
	  return mSku;
	}
	
	public String getTitle() {
	  return mTitle;
	}
	
	public String getDescription() {
	  return mDescription;
	}
	
	public boolean isConsumable() {
	  return mConsumable;
	}
	
	public JSONObject getContent() {
	  return mContent;
	}
	
	@Override
	public String toString() {
		return mJson;
	}
}
