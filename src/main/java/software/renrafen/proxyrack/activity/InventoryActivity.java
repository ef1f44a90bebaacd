/*
 * Looks up the user's subscription state through in-app billing and lets the user pick a plan,
 * reporting the choice through the activity result. onCreate sets a cancelled result as the
 * default and starts billing setup. onIabSetupFinished then queries the subscription SKUs from
 * PurchaseItems. If both known SKUs have details and neither is owned, a dialog shows their
 * prices; picking one returns RESULT_OK with the SKU. An owned subscription returns
 * RESULT_CANCELED carrying its purchase token, and failures or closing the dialog finish with
 * RESULT_CANCELED.
 */
package software.renrafen.proxyrack.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.util.List;

import software.renrafen.proxyrack.ProxyRackApplication;
import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.data.PurchaseItems;
import software.renrafen.proxyrack.util.UtilsHelper;

public class InventoryActivity extends AppCompatActivity implements IabHelper.OnIabSetupFinishedListener {

    public static final String SKU_KEY = "skuKey";
    private static final String TAG = "InventoryActivity";
    /**
     * Shown from onCreate and dismissed in the setup-failure path or when the inventory query
     * completes.
     */
    private Dialog progressDialog;
    private MaterialDialog subscriptionDialog;
    private IabHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any finish without an explicit result reports cancellation.
        setResult(Activity.RESULT_CANCELED);
        // IabHelper uses this public key string to verify purchase signatures. Setup completes
        // later in onIabSetupFinished.
        billingHelper = new IabHelper(this, ProxyRackApplication.getBase64Key());
        // wait for this setup to complete before continuing
        billingHelper.startSetup(this);
        progressDialog = UtilsHelper.createProgressDialog(this);
    }

    /**
     * Finishes with a cancelled result when billing cannot be set up.
     */
    protected void dealWithIabSetupFailure() {
        Log.e(TAG, "dealWithIabSetupFailure");
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onIabSetupFinished(IabResult result) {

        if (result.isSuccess()) {
            Log.d(TAG, "In-app Billing set up" + result);

            // These are passed as subscription SKUs, so the query returns their details, including
            // price, as well as owned purchases.
            List<String> additionalSkuList = PurchaseItems.getItems();

            try {
                billingHelper.queryInventoryAsync(true, null, additionalSkuList,
                        new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                progressDialog.dismiss();
                                if (result.isFailure()) {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                } else {
                                    if (inv != null) {
                                        // Both plans need details for the dialog to show prices;
                                        // otherwise the activity finishes cancelled.
                                        if (inv.hasDetails("software.renrafen.proxyrack.subscription.monthly")
                                                && inv.hasDetails("software.renrafen.proxyrack.subscription.yearly")) {
                                            Purchase monthlyPurchase = inv.getPurchase("software.renrafen.proxyrack.subscription.monthly");
                                            Purchase yearlyPurchase = inv.getPurchase("software.renrafen.proxyrack.subscription.yearly");
                                            if (monthlyPurchase == null && yearlyPurchase == null) {
                                                java.lang.String monthlyPrice = inv.getSkuDetails("software.renrafen.proxyrack.subscription.monthly").getPrice();
                                                java.lang.String yearlyPrice = inv.getSkuDetails("software.renrafen.proxyrack.subscription.yearly").getPrice();
                                                showNeedToPurchaseDialog(monthlyPrice, yearlyPrice);
                                            } else {
                                                Log.d(TAG, "Already purchased");
                                                // If both plans are owned, the monthly one is
                                                // reported. The token goes back under purchaseToken,
                                                // with RESULT_CANCELED as the result code.
                                                Purchase usedPurchase = monthlyPurchase != null ? monthlyPurchase : yearlyPurchase;
                                                Intent intent = new Intent();
                                                intent.putExtra("purchaseToken", usedPurchase.getToken());
                                                setResult(Activity.RESULT_CANCELED, intent);
                                                finish();
                                            }
                                        } else {
                                            setResult(Activity.RESULT_CANCELED);
                                            finish();
                                        }
                                    } else {
                                        setResult(Activity.RESULT_CANCELED);
                                        finish();
                                    }
                                }
                            }
                        });
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        } else {
            progressDialog.dismiss();
            Log.d(TAG, "Problem setting up In-app Billing: " + result);
            dealWithIabSetupFailure();
        }
    }

    /**
     * Forwards results so the billing helper can finish any flow it started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the chosen SKU under SKU_KEY with RESULT_OK; no purchase is launched here.
     */
    protected void itemSelected(java.lang.String sku) {
        Log.d(TAG, "Item selected: " + sku);
        Intent finishIntent = new Intent();
        finishIntent.putExtra(SKU_KEY, sku);
        setResult(RESULT_OK, finishIntent);
        finish();
    }

    /**
     * Disposes the billing helper before the superclass teardown and closes any open subscription
     * dialog.
     */
    @Override
    protected void onDestroy() {
        disposeBillingHelper();
        super.onDestroy();
        if (subscriptionDialog != null) {
            subscriptionDialog.dismiss();
        }
    }

    private void disposeBillingHelper() {
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        // Cleared even if dispose threw, so the helper is not used again.
        billingHelper = null;
    }

    /**
     * Shows the two price strings on the plan buttons. Every way of dismissing the dialog ends the
     * activity with a cancelled result.
     */
    private void showNeedToPurchaseDialog(java.lang.String monthlyPrice, java.lang.String yearlyPrice) {
        Context dialogContext = new ContextThemeWrapper(this, R.style.DialogTheme);
        subscriptionDialog = new MaterialDialog.Builder(dialogContext)
                .backgroundColor(getResources().getColor(R.color.bkgrd_dialog))
                .customView(R.layout.dialog_subscription, false)
                .show();

        Button monthlyButt = (Button) subscriptionDialog.findViewById(R.id.monthly_butt);
        Button yearlyButt = (Button) subscriptionDialog.findViewById(R.id.yearly_butt);

        monthlyButt.setText(monthlyPrice);
        yearlyButt.setText(yearlyPrice);

        UtilsHelper.setDialogWidth(subscriptionDialog, this);
        subscriptionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                subscriptionDialog = null;
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Dismissing fires the dismiss listener, which finishes the activity cancelled.
     */
    public void closeSubscriptionDialogClick(View view) {
        if (subscriptionDialog != null) {
            subscriptionDialog.dismiss();
        }
    }

    public void monthlySubscriptionClick(View view) {
        itemSelected("software.renrafen.proxyrack.subscription.monthly");
    }

    public void yearlySubscriptionClick(View view) {
        itemSelected("software.renrafen.proxyrack.subscription.yearly");
    }
}
