/*
 * Parses a store's SKU JSON into fixed fields once, keeping the raw string for toString and
 * tagging it with a product type that defaults to INAPP.
 */
package com.beltabex.inapp;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
  private String mSku;
  private String mType;
  private String mLocalPrice;
  private String mTitle;
  private String mCurrency;
  private float mPrice;
  private String mDescription;
  private String mJson;
  private ProductType mProductType;

  public SkuDetails(String json) throws JSONException
  {
    this(ProductType.INAPP, json);
  }

  public SkuDetails(ProductType productType, String json) throws JSONException
  {
    mProductType = productType;
    mJson = json;
    // optString yields an empty string for absent text fields, while getString and getLong throw
    // JSONException, so the currency code and micros amount are required.
    JSONObject o = new JSONObject(mJson);
    mSku = o.optString("productId");
    mType = o.optString("type");
    mLocalPrice = o.optString("price");
    mTitle = o.optString("title");
    mDescription = o.optString("description");
    mCurrency = o.getString("price_currency_code");
    // Converts micros to units as a float, e.g. 1990000 becomes about 1.99.
    mPrice = o.getLong("price_amount_micros") / 1000000f;
  }

  public String getSku() { return mSku; }
  public String getType() { return mType; }
  public String getLocalPrice() { return mLocalPrice; }
  public String getTitle() { return mTitle; }
  public String getCurrency() { return mCurrency; }
  public float getPrice() { return mPrice; }
  public String getDescription() { return mDescription; }

  @Override
  public String toString() { return "SkuDetails:" + mJson; }
}
