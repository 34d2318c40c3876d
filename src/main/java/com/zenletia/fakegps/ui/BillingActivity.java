/*
 * Base for screens that sell the pro version. A BillingProcessor is created in onCreate and
 * released in onDestroy. An immediate check at start and every billing event are reported through
 * onProVersionHandled, so subclasses may get the same answer several times and must tolerate
 * repeats. openDialogPro starts the purchase flow. The store's reply comes back through
 * onActivityResult to the processor, which may then call onProductPurchased, and onFinishPurchase
 * tells the subclass which product was bought.
 */
package com.zenletia.fakegps.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zenletia.fakegps.R;

/**
 * Connects the store's billing when the activity starts and reports whether the pro version is
 * owned; offers it and shares the app.
 */
public abstract class BillingActivity extends BaseActivity implements BillingProcessor.IBillingHandler {
    private static final String TAG = BillingActivity.class.getSimpleName();
    protected static final String PRODUCT_PRO = "com.zenletia.fakegps.buy_pro";

    private BillingProcessor billingProcessor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No licence key: purchases are taken as the store reports them.
        billingProcessor = new BillingProcessor(this, null, this);
        // The owned products the library has cached answer at once; the store may answer later
        // through onBillingInitialized.
        onProVersionHandled(billingProcessor.isPurchased(PRODUCT_PRO));
    }

    @Override
    public void onBillingInitialized() {
        onProVersionHandled(billingProcessor.isPurchased(PRODUCT_PRO));
    }

    @Override
    public void onPurchaseHistoryRestored() {
        onProVersionHandled(billingProcessor.isPurchased(PRODUCT_PRO));
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Ownership is reported before the purchase callback, so subclasses have the updated state
        // when onFinishPurchase runs.
        onProVersionHandled(billingProcessor.isPurchased(PRODUCT_PRO));
        onFinishPurchase(productId);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Errors are only logged; the pro state stays as last reported.
        Log.e(TAG, "onBillingError: " + errorCode, error);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor sees the result first; only results it does not handle reach the normal
        // handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, ending the connection this activity opened.
        billingProcessor.release();
        super.onDestroy();
    }

    protected void openDialogPro() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.pro_version)
                .setMessage(R.string.pro_version_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.buy, (dialog, which) -> billingProcessor.purchase(this, PRODUCT_PRO))
                .show();
    }

    protected void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // The package name fills the format argument of share_app_text.
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, getPackageName()));
        startActivity(Intent.createChooser(share, getString(R.string.share_app)));
    }

    protected abstract void onFinishPurchase(String productId);

    protected abstract void onProVersionHandled(boolean isPro);
}
