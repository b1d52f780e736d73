/*
 * Wraps the billing client for the remove-ads in-app product shown by BillingActivity. The
 * constructor connects at once. On success it queries the product's details and hands them to the
 * activity; on failure or disconnect it shows an error dialog. doBillingFlow launches the
 * purchase, and onPurchasesUpdated receives the result, acknowledges each purchased item through
 * handlePurchase and, if the remove-ads product was bought, updates the activity and stores a
 * preference flag. The activity passed in must be a BillingActivity, since the callbacks cast it
 * to one.
 */
package com.peldalor.inapp;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.peldalor.dialog.CustomDialog;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    private BillingClient mBillingClient;
    private Activity mActivity;
    /**
     * Set to -1 by onAcknowledgePurchaseResponse when an acknowledgement fails. onPurchasesUpdated
     * checks it before granting the product.
     */
    public int purchaseCode = 0;
    private String remove_ads_ID;

    public BillingManager(Activity activity) {
        this.mActivity = activity;
        remove_ads_ID = mActivity.getString(R.string.remove_ads_ID);
        // The listener is this object, so purchase results arrive in onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getProductList();
                } else {
                    // Checked before any UI work, so no dialog is shown on an activity that is
                    // already closing.
                    if (!mActivity.isFinishing()) {
                        ((BillingActivity) mActivity).setFailureUI();
                        // The response code is formatted into the inapp_009 message, so the user
                        // sees which error occurred.
                        new CustomDialog(mActivity,
                                String.format(mActivity.getString(R.string.inapp_009), billingResult.getResponseCode()),
                                mActivity.getString(R.string.dialog_03)).show();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                if (!mActivity.isFinishing()) {
                    ((BillingActivity) mActivity).setFailureUI();
                    new CustomDialog(mActivity,
                            mActivity.getString(R.string.inapp_010),
                            mActivity.getString(R.string.dialog_03)).show();
                }
            }
        });
    }

    public void getProductList() {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(remove_ads_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // There are three outcomes: OK with details passes them to the activity; OK with an empty
        // list means no details came back for remove_ads_ID and shows inapp_012; any other code
        // shows inapp_011 with that code.
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (productDetailsList.isEmpty()) {
                    if (!mActivity.isFinishing())
                        new CustomDialog(mActivity, mActivity.getString(R.string.inapp_012), mActivity.getString(R.string.dialog_03)).show();

                    return;
                }
                if (!mActivity.isFinishing())
                    ((BillingActivity) mActivity).setProductDetails(productDetailsList);
            } else {
                if (!mActivity.isFinishing())
                    new CustomDialog(mActivity, String.format(mActivity.getString(R.string.inapp_011), billingResult.getResponseCode()), mActivity.getString(R.string.dialog_03)).show();
            }
        });
    }

    public void doBillingFlow(ProductDetails productDetails) {
        // A one-element list, so only the given product is offered in the purchase sheet.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The return value is not read; the outcome is delivered later to onPurchasesUpdated.
        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(@androidx.annotation.NonNull BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            // Every purchase is passed to handlePurchase, but only a PURCHASED one that contains
            // remove_ads_ID sets the flag. A pending purchase, for example, is neither
            // acknowledged nor granted.
            boolean purchased = false;
            for (Purchase purchase : list) {
                handlePurchase(purchase);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getProducts().contains(remove_ads_ID)) {
                    purchased = true;
                }
            }

            // Granting needs both a purchased remove-ads item and no recorded acknowledgement
            // failure.
            if (purchased && purchaseCode != -1) {
                ((BillingActivity) mActivity).setPurchaseUI();
                Utils.savePrefs("remove_ads_2020_07", true);
            }
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            // A user cancellation shows nothing. Every other non-OK code, and also OK with a null
            // list, shows inapp_015 with the code; the null-list case shows code 0.
            CustomDialog dialog = new CustomDialog(mActivity, String.format(mActivity.getString(R.string.inapp_015), billingResult.getResponseCode()), mActivity.getString(R.string.dialog_03));

            dialog.setOnDismissListener(dialogInterface -> {
                // ITEM_ALREADY_OWNED still ends in the premium state: once the error dialog is
                // dismissed, the UI and preference flag are set as for a new purchase.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    ((BillingActivity) mActivity).setPurchaseUI();
                    Utils.savePrefs("remove_ads_2020_07", true);
                }
            });
            dialog.show();
        }
    }

    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Only purchased items that are not yet acknowledged are acknowledged. The response
            // arrives in onAcknowledgePurchaseResponse, because this object is the listener.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(@androidx.annotation.NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            new CustomDialog(mActivity, String.format(mActivity.getString(R.string.inapp_017), responseCode), mActivity.getString(R.string.dialog_03)).show();
            // Records the failure so that a later onPurchasesUpdated call does not grant the
            // product.
            purchaseCode = -1;
        }
    }

    public void endBillingClient() {
        // Called from BillingActivity.onDestroy to close the connection opened in the constructor.
        mBillingClient.endConnection();
    }
}
