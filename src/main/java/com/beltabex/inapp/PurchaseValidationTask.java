/*
 * Runs a purchase check through BackendHelper on an AsyncTask worker thread and lets the caller
 * block until it finishes. validate starts the task, waits up to 60 seconds, then reads the stored
 * result, rethrowing any exception the check raised.
 */
package com.beltabex.inapp;

import android.os.AsyncTask;

import com.beltabex.common.Log;

import java.util.concurrent.TimeUnit;

public class PurchaseValidationTask extends AsyncTask<Purchase, Void, Void>
{
    private boolean mResult;
    private Exception mException;

    @Override
    protected Void doInBackground(Purchase... purchases) {
        try {
            mResult = BackendHelper.checkPurchaseValid(purchases[0]);
        } catch (Exception e) {
            Log.e("Purchase validation failed", e);
            mException = e;
        }

        return null;
    }

    public boolean getResult() throws Exception {
        if (mException != null) {
            throw mException;
        }

        return mResult;
    }

    public static boolean validate(Purchase purchase) throws Exception {
        PurchaseValidationTask task = new PurchaseValidationTask();
        task.execute(purchase);
        // get throws TimeoutException after 60 seconds, before getResult is ever reached.
        task.get(60, TimeUnit.SECONDS);
        return task.getResult();
    }
}
