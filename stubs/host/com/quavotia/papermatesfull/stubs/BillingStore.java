/*
 * Stand-in for Google Play's in-app billing service, version 3, that the host binds in its place.
 * It sells the skus that it is given, signs purchase data with a key of its own, owns nothing at
 * first, and its buy flow answers unpaid (the buyer cancels) unless payForNextPurchase() is called.
 */
package com.quavotia.papermatesfull.stubs;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingStore extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final KeyPair mKeys;
    private final Map<String, JSONObject> mSkus = new LinkedHashMap<String, JSONObject>();
    // owned purchase data by token, and their signatures
    private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
    private final Map<String, String> mSignatures = new LinkedHashMap<String, String>();
    private boolean mPaying;
    private String mBuyingSku;
    private String mBuyingPayload;

    public BillingStore(Context context) throws Exception {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
    }

    /**
     * @return the key that purchase data verifies with (Base64, X.509)
     */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(mKeys.getPublic().getEncoded());
    }

    public synchronized void addSku(String sku, String title, long priceMicros, String currency) throws Exception {
        mSkus.put(sku, new JSONObject()
                .put("productId", sku)
                .put("type", "inapp")
                .put("title", title)
                .put("description", title)
                .put("price", String.format("%.2f %s", priceMicros / 1000000.0, currency))
                .put("price_amount_micros", priceMicros)
                .put("price_currency_code", currency));
    }

    /**
     * The buyer pays in the next buy flow. Only a test's own call makes a buyer pay.
     */
    public synchronized void payForNextPurchase() {
        mPaying = true;
    }

    public synchronized boolean owns(String sku) throws Exception {
        for (String data : mOwned.values()) {
            if (new JSONObject(data).getString("productId").equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The buyer's answer to the last buy intent, as the buy flow's activity result
     */
    public synchronized Instrumentation.ActivityResult finishBuyFlow() throws Exception {
        Intent data = new Intent();
        if (!mPaying) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        mPaying = false;
        String token = UUID.randomUUID().toString();
        String purchaseData = new JSONObject()
                .put("orderId", "stub." + token)
                .put("packageName", mContext.getPackageName())
                .put("productId", mBuyingSku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", mBuyingPayload)
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(purchaseData.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        mOwned.put(token, purchaseData);
        mSignatures.put(token, signature);

        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Google Play also reports subscriptions ("subs") as supported at version 3. This stub
        // returns billing unavailable for them.
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mSkus.containsKey(sku)) {
                // Real Google Play gives "price" as a localized price string. Here it is an amount
                // with two decimals followed by the currency code, for example 990000 micros in
                // USD gives "0.99 USD".
                details.add(mSkus.get(sku).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        try {
            if (!mSkus.containsKey(sku)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return result;
            }
            if (owns(sku)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return result;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        mBuyingSku = sku;
        mBuyingPayload = developerPayload;
        // The real service returns a PendingIntent for Google Play's purchase screen. This one
        // only names an action and the sku, and the buyer's answer comes from finishBuyFlow.
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, 0));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // Google Play also returns INAPP_PURCHASE_ITEM_LIST, the skus owned. This stub omits it
        // and ignores type and continuationToken.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mSignatures.values()));
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (mOwned.remove(purchaseToken) == null) {
            return RESULT_ITEM_NOT_OWNED;
        }
        mSignatures.remove(purchaseToken);
        return RESULT_OK;
    }
}
