/*
 * Restores the remove-ads preference flag from the purchases that the billing service reports.
 * initBillingClient must be called first. It connects and, on success, queries owned in-app
 * purchases, then saves true if a PURCHASED purchase contains the remove-ads product and false
 * otherwise. Purchase updates and disconnects are ignored, and a failed setup or query leaves the
 * stored flag as it was.
 */
package com.peldalor.inapp;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.util.List;

public class PurchaseHistory implements PurchasesUpdatedListener {

    /**
     * Null until initBillingClient runs; both query methods use it, so neither may be called
     * before then.
     */
    private BillingClient mBillingClient;
    private Activity mActivity;
    private String remove_ads_ID;

    public PurchaseHistory(Activity activity) {
        this.mActivity = activity;
        remove_ads_ID = mActivity.getString(R.string.remove_ads_ID);
    }

    public void initBillingClient() {
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    checkPurchaseHistoryAsync();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void checkPurchase() {
        mBillingClient.queryPurchasesAsync(
                BillingClient.ProductType.INAPP,
                (billingResult, list) -> {
                    // A non-empty list is scanned and the flag is saved. An empty list falls
                    // through to checkPurchaseHistoryAsync for a second query.
                    if (list.size() > 0) {
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                    && purchase.getSkus().contains(remove_ads_ID)) {
                                Utils.savePrefs("remove_ads_2020_07", true);
                                return;
                            }
                        }
                        // Reached only when none of the returned purchases is a PURCHASED
                        // remove-ads item.
                        Utils.savePrefs("remove_ads_2020_07", false);
                    } else {
                        checkPurchaseHistoryAsync();
                    }
                }
        );
    }

    private void checkPurchaseHistoryAsync() {
        final QueryPurchasesParams queryPurchaseHistoryParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

        mBillingClient.queryPurchasesAsync(
                queryPurchaseHistoryParams,
                (billingResult, purchaseList) -> {
                    // A non-OK response saves nothing, so the previously stored flag stays as it
                    // was.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (purchaseList.size() > 0) {
                            for (Purchase purchase : purchaseList) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                        && purchase.getProducts().contains(remove_ads_ID)) {
                                    Utils.savePrefs("remove_ads_2020_07", true);
                                    return;
                                }
                            }
                        }

                        // Reached both for an empty list and for a list with no PURCHASED
                        // remove-ads item; for example, a single pending purchase saves false.
                        Utils.savePrefs("remove_ads_2020_07", false);
                    }
                });
    }

    /**
     * Required by the listener interface. This class only queries purchases and never launches
     * one, so nothing is done here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    }
}
