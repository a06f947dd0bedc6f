/*
 * Holds a purchasable product as the app sees it. create merges backend ProductInfo (id, title,
 * consumable flag, content) with store SkuDetails (sku, description, prices). Products are written
 * with toJson and read back with fromJson and parseProductList, which is how InAppManagerImpl
 * stores owned non-consumables. The constructor is private, so instances come only from these
 * factory methods.
 */
package com.beltabex.inapp;

import com.beltabex.common.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Product built from backend product info and store sku details
public class ProductImpl implements Product {
	// Product ID (for backend)
	private String mProductId;
	
	// Store product ID
	private String mSku;
	private String mTitle;
	
	// Product description
	private String mDescription;
	
	// Formatted price
	private String mLocalPrice;

	/**
	 * Copied from backend ProductInfo; it decides whether a purchase is consumed after validation.
	 */
	private boolean mConsumable;
	
	private String mCurrency;
	/**
	 * Numeric price from the sku details; fromJson narrows the stored double to float.
	 */
	private float mPrice;
	
	// Additional content
	private Map<String, String> mContent;
	
	private ProductImpl() {
		
	}
	
	@Override
	public String getProductId() {
		return mProductId;
	}
	
	public void setProductId(String id) {
		mProductId = id;
	}
	
	public String getSku() {
	  return mSku;
	}
	
	public void setSku(String sku) {
		mSku = sku;
	}
	
	@Override
	public String getTitle() {
	  return mTitle;
	}
	
	public void setTitle(String title) {
	  mTitle = title;
	}
	
	@Override
	public String getDescription() {
	  return mDescription;
	}
	
	public void setDescription(String desc) {
	  mDescription = desc;
	}
	
	@Override
	public String getLocalPrice() {
	  return mLocalPrice;
	}
	
	public void setLocalPrice(String price) {
	  mLocalPrice = price;
	}

	@Override
	public boolean isConsumable() {
	  return mConsumable;
	}
	
	public void setConsumable(boolean isConsumable) {
	  mConsumable = isConsumable;
	}
	
	@Override
	public String getCurrency() {
	  return mCurrency;
	}
	
	public void setCurrency(String currency) {
	  mCurrency = currency;
	}
	
	@Override
	public float getPrice() {
	  return mPrice;
	}
	
	public void setPrice(float price) {
	  mPrice = price;
	}
	
	@Override
	public Map<String, String> getContent() {
	  return mContent;
	}
	
	public void setContent(Map<String, String> content) {
	  mContent = content;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Id: " 				+ mProductId).append("\r\n");
		builder.append("Sku: " 				+ mSku).append("\r\n");
		builder.append("Title: " 			+ mTitle).append("\r\n");
		builder.append("Description: " 		+ mDescription).append("\r\n");
		builder.append("Local price: " 		+ mLocalPrice).append("\r\n");
		builder.append("Consumable: " 		+ mConsumable).append("\r\n");
		builder.append("Currency: " 		+ mCurrency).append("\r\n");
		builder.append("Price: " 			+ mPrice).append("\r\n");
		builder.append("Content: " 			+ mContent).append("\r\n");
		return builder.toString();
	}
	
	/**
	 * The title comes from the backend info but the description and the sku come from the store's
	 * sku details. Content values are flattened with toString, so backend content {"gems":5}
	 * becomes the entry gems to "5", and a nested object becomes its JSON text.
	 */
	public static ProductImpl create(ProductInfo productInfo, SkuDetails skuDetails) {
		ProductImpl product = new ProductImpl();
		product.setProductId(productInfo.getId());
		product.setSku(skuDetails.getSku());
		product.setTitle(productInfo.getTitle());
		product.setDescription(skuDetails.getDescription());
		product.setLocalPrice(skuDetails.getLocalPrice());
		product.setConsumable(productInfo.isConsumable());
		product.setCurrency(skuDetails.getCurrency());
		product.setPrice(skuDetails.getPrice());
		
		Map<String, String> content = new HashMap<String, String>();
		JSONObject jsonContent = productInfo.getContent();
		if (jsonContent != null) {
			@SuppressWarnings("unchecked")
			Iterator<String> iterator = jsonContent.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				try {
					content.put(key, jsonContent.get(key).toString());
				}
				catch (JSONException e) {
					Log.e("JSON Exception", e);
				}
			}
		}
		product.setContent(content);
		
		return product;
	}
	
	/**
	 * The keys written here must match those that fromJson reads back.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("productId", getProductId());
		json.put("sku", getSku());
		json.put("title", getTitle());
		json.put("description", getDescription());
		json.put("local_price", getLocalPrice());
		json.put("consumable", isConsumable());
		json.put("currency", getCurrency());
		json.put("price", getPrice());
		json.put("content", getContent());
		return json;
	}
	
	/**
	 * Reads every field except content, which always comes back as an empty map; a missing or
	 * mistyped key is logged and rethrown as JSONException.
	 */
	public static ProductImpl fromJson(JSONObject json) throws JSONException, ParseException {
		ProductImpl product = new ProductImpl();
		try {
			product.mProductId = json.getString("productId");
			product.mSku = json.getString("sku");
			product.mTitle = json.getString("title");
			product.mDescription = json.getString("description");
			product.mLocalPrice = json.getString("local_price");
			product.mConsumable = json.getBoolean("consumable");
			product.mCurrency = json.getString("currency");
			product.mPrice = (float) json.getDouble("price");
			product.mContent = new HashMap<String, String>();
		}
		catch (JSONException e) {
			Log.e("Can't deserialize product from " + json.toString());
			throw e;
		}
		
		return product;
	}
	
	/**
	 * A string that is not a JSON array is logged and rethrown. Array elements that are not
	 * objects are skipped, but any object fromJson rejects aborts the whole list: a valid object
	 * followed by 3 yields one product, while a valid object followed by one without price throws.
	 */
	public static List<ProductImpl> parseProductList(String json) throws JSONException, ParseException {
		JSONArray array;
		try {
			array = new JSONArray(json);
		}
		catch (JSONException e) {
			Log.e("Failed to parse json: " + json, e);
			throw e;
		}
		
		ArrayList<ProductImpl> products = new ArrayList<ProductImpl>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject jsonObj;
			try {
				jsonObj = array.getJSONObject(i);
			}
			catch (JSONException e) {
				Log.e("Failed to get json object #" + i, e);
				continue;
			}
			
			ProductImpl product;
			try {
				product = ProductImpl.fromJson(jsonObj);
			}
			catch (JSONException e) {
				Log.e("Can't parse content info from " + jsonObj.toString(), e);
				throw e;
			}
			catch (ParseException e) {
				Log.e("Can't parse content info from " + jsonObj.toString(), e);
				throw e;
			}
			products.add(product);
		}
		
		Log.d("Product list successfully parsed. Got " + products.size() + " entities");
		
		return products;
	}
}
