/*
 * Static calls to the game's backend. queryProductInfo reads the product list, createProducts
 * joins it with the store's sku details, and checkPurchaseValid or validatePurchaseList asks the
 * backend to judge purchases. HTTP and JSON errors are not caught here and reach the caller.
 */
package com.beltabex.inapp;

import com.beltabex.common.ClientConfig;
import com.beltabex.common.HttpHelper;
import com.beltabex.common.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

// Calls to the game's backend about products and purchases
public class BackendHelper {
	
	// Reads the backend's product list
	public static ArrayList<ProductInfo> queryProductInfo() throws Exception {
		// The body must be a JSON array of objects, one ProductInfo each. Any other body throws
		// JSONException.
		JSONArray array = new JSONArray(HttpHelper.getEntity(ClientConfig.getProductsUrl()));
		ArrayList<ProductInfo> infos = new ArrayList<ProductInfo>();
		for (int i = 0; i < array.length(); ++i) {
			infos.add(new ProductInfo(array.getJSONObject(i)));
		}
		Log.d("Got " + infos.size() + " product infos");
		return infos;
	}
	
	// Makes a product of every product info that has its sku details
	public static ArrayList<ProductImpl> createProducts(List<ProductInfo> productInfos, List<SkuDetails> skuDetails) {
		ArrayList<ProductImpl> products = new ArrayList<ProductImpl>();
		for (ProductInfo productInfo : productInfos) {
			// Only products the store knows survive. If the backend lists coins and level_pack but
			// the store has details only for coins, one product results.
			SkuDetails details = SearchUtils.findSkuDetailsBySku(productInfo.getSku(), skuDetails);
			if (details == null) {
				Log.w("Can't find sku details for " + productInfo.getSku());
				continue;
			}
			products.add(ProductImpl.create(productInfo, details));
		}
		return products;
	}
	
	// Asks the backend whether the purchase is valid
	public static boolean checkPurchaseValid(Purchase purchase) throws Exception {
		JSONObject json = new JSONObject();
		json.put("sku", purchase.getSku());
		// The store's purchase JSON and signature are sent unchanged; the signature covers this
		// exact string.
		json.put("purchase_data", purchase.getOriginalJson());
		json.put("signature", purchase.getSignature());
		
		String response = HttpHelper.postEntity(ClientConfig.getPurchaseValidationUrl(), new StringEntity(json.toString(), "UTF-8"));
		// getBoolean throws when "valid" is missing, so a malformed answer is an exception rather
		// than false.
		boolean valid = new JSONObject(response).getBoolean("valid");
		Log.d("Purchase of " + purchase.getSku() + " valid: " + valid);
		return valid;
	}
	
	// Sorts the purchases into valid and invalid ones
	public static void validatePurchaseList(List<Purchase> purchases, List<Purchase> valid, List<Purchase> invalid) throws Exception {
		// One request per purchase, in list order. A failing request throws and leaves both lists
		// holding only the purchases checked before it.
		for (Purchase purchase : purchases) {
			if (checkPurchaseValid(purchase)) {
				valid.add(purchase);
			} else {
				invalid.add(purchase);
			}
		}
	}
}
