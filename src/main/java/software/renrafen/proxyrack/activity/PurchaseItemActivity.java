package software.renrafen.proxyrack.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

import software.renrafen.proxyrack.ProxyRackApplication;

public class PurchaseItemActivity extends AppCompatActivity implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {

    // Debug tag, for logging
    private static final String TAG = "PurchaseItemActivity";

    public static final String SKU_KEY = "skuKey";
    public static final String PURCHASE_TOKEN = "purchaseToken";

    // The helper object
    private IabHelper billingHelper;

    // SKU of the subscription to purchase
    private String sku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(Activity.RESULT_CANCELED);

        // Create the helper, passing it our context and the public key to verify signatures with
        billingHelper = new IabHelper(this, ProxyRackApplication.getBase64Key());

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingHelper.startSetup(this);

        sku = getIntent().getStringExtra(SKU_KEY);
    }


    // Called when IAB setup is finishes
    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            Log.d(TAG, "In-app Billing set up" + result);
            purchaseItem(sku);
        } else {
            // oh noes, there was a problem.
            Log.d(TAG, "Problem setting up In-app Billing: " + result);

            dealWithIabSetupFailure();
        }
    }

    protected void dealWithIabSetupFailure() {
        Log.e(TAG, "dealWithIabSetupFailure");
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    // Callback for when a purchase is finished
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        if (result.isFailure()) {
            dealWithPurchaseFailed(result);
        } else if (sku.equals(purchase.getSku())) {
            // First check to make sure this purchase was for the item we inquired about
            dealWithPurchaseSuccess(result, purchase);
        }

        finish();
    }

    protected void dealWithPurchaseFailed(IabResult result) {
        Log.e(TAG, "dealWithPurchaseFailed " + result);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    protected void purchaseItem(String sku) {
        try {
            billingHelper.launchSubscriptionPurchaseFlow(this, sku, 123, PurchaseItemActivity.this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    protected void dealWithPurchaseSuccess(IabResult result, Purchase purchase) {
        Log.d(TAG, "Item purchased: " + result);

        // consume the item
        try {
            billingHelper.consumeAsync(purchase, null);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }

        Intent finishIntent = new Intent();
        finishIntent.putExtra(PURCHASE_TOKEN, purchase.getToken());

        setResult(Activity.RESULT_OK, finishIntent);

        finish();
    }

    @Override
    protected void onDestroy() {
        disposeBillingHelper();
        super.onDestroy();
    }

    private void disposeBillingHelper() {
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        billingHelper = null;
    }
}
