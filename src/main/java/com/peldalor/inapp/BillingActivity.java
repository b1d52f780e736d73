/*
 * Screen for buying the remove-ads product. onCreate builds the UI and then creates a
 * BillingManager, which connects to the billing service and calls back into this activity with
 * product details, a purchase result or a failure. The fetched product details are kept in a field
 * and passed to the purchase flow when the buy button is tapped. A completed purchase switches the
 * button to its premium state and sets RESULT_OK for the caller.
 */
package com.peldalor.inapp;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.ProductDetails;
import com.peldalor.dialog.drawing.SettingsDrawingInfoDialog;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;

import java.util.List;

public class BillingActivity extends BaseActivity {
    private TextView removeAdsText;
    private LinearLayout btnByPoint;
    private BillingManager billingManager;
    private String remove_ads_ID;
    private ProductDetails productDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_billing_activity);

        // initUI must run before initBillingManager, because initBillingManager attaches a
        // listener to btnByPoint, which is looked up here.
        initUI();
        initBillingManager();
        backPressedCallback();
    }

    public void initUI() {
        removeAdsText = findViewById(R.id.premium_price);
        btnByPoint = findViewById(R.id.btn_buy_point);

        findViewById(R.id.toolbar_close).setOnClickListener(view -> finish());

        findViewById(R.id.premium_more).setOnClickListener(view -> new SettingsDrawingInfoDialog(BillingActivity.this).show());
    }

    public void initBillingManager() {
        remove_ads_ID = getString(R.string.remove_ads_ID);
        billingManager = new BillingManager(BillingActivity.this);

        // productDetails stays null until setProductDetails has been called, so a tap before the
        // product query returns passes null to doBillingFlow.
        btnByPoint.setOnClickListener(view -> billingManager.doBillingFlow(productDetails));
    }

    public void setProductDetails(List<ProductDetails> productDetails) {
        // Only the first entry is used; BillingManager passes the list only when it is non-empty.
        this.productDetails = productDetails.get(0);
        String itemprice = this.productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        // The text change goes through runOnUiThread, so the view is updated on the main thread
        // whichever thread the billing callback arrives on.
        runOnUiThread(() -> removeAdsText.setText(String.format(getString(R.string.inapp_003), itemprice)));
    }

    public void setPurchaseUI() {
        runOnUiThread(() -> {
            findViewById(R.id.premium_bear).setVisibility(View.VISIBLE);
            removeAdsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            removeAdsText.setText(getString(R.string.inapp_007));
            removeAdsText.setTextColor(ContextCompat.getColor(BillingActivity.this, R.color.colorControlNormal));
            btnByPoint.setBackgroundResource(R.drawable.rectangle_bg_premium);
            // Clearing the listener means the button cannot start a second purchase flow once the
            // item is owned.
            btnByPoint.setOnClickListener(null);
        });

        setIntent();
    }

    public void setFailureUI() {
        removeAdsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_caution, 0, 0, 0);
        removeAdsText.setText(getString(R.string.inapp_014));
    }

    private void setIntent() {
        // Hands the launching intent back with RESULT_OK, so the caller can tell that the purchase
        // went through.
        setResult(RESULT_OK, getIntent());
    }

    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the billing connection that BillingManager's constructor opened.
        billingManager.endBillingClient();
        super.onDestroy();
    }
}
