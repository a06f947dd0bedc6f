/*
 * Activity started for one purchase, with "sku" and "payload" extras. onCreate starts the store's
 * buy flow. The outcome reaches InAppManagerImpl through one of three handlers: launch error,
 * onActivityResult, or a cancel from onDestroy. mResultHandled keeps onDestroy from reporting a
 * cancel after the first two.
 */
package com.beltabex.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beltabex.SdkMain;
import com.beltabex.common.Log;

// Runs the store's buy flow for one sku and hands its result to InAppManagerImpl
public class InAppActivity extends Activity {
	/**
	 * Passed to the buy flow and handed back in onActivityResult.
	 */
	private static final int RC_REQUEST = 10001;
	
	private String mSku;
	private boolean mResultHandled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSku = getIntent().getStringExtra("sku");
		String payload = getIntent().getStringExtra("payload");
		
		Log.d("Launching purchase flow for " + mSku);
		try {
			getManager().getHelper().launchPurchaseFlow(this, mSku, RC_REQUEST, payload);
		}
		catch (Exception e) {
			Log.e("Can't launch purchase flow for " + mSku, e);
			// Set before finish so the onDestroy that follows does not add a cancel on top of the
			// error.
			mResultHandled = true;
			getManager().handlePurchaseResult(mSku, e);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("Purchase flow finished for " + mSku + ": " + resultCode);
		mResultHandled = true;
		getManager().handlePurchaseResult(mSku, requestCode, resultCode, data);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// The activity is gone before the buy flow gave its result
		if (!mResultHandled) {
			getManager().handlePurchaseResultCancel(mSku);
		}
		super.onDestroy();
	}
	
	private InAppManagerImpl getManager() {
		// The cast holds because SdkMain.init creates an InAppManagerImpl.
		return (InAppManagerImpl) SdkMain.getInAppManager();
	}
}
