package com.peldalor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Shows a banner ad before exit. The button that finishes PopMemoActivity appears only once the ad
 * loads, fails, or five seconds pass.
 */
public class AdDialog extends Dialog {

    private Activity activity;

    private TextView positive;

    public AdDialog(Activity c) {
        super(c, R.style.Dialog);
        this.activity = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ad);

        AdView mAdView = findViewById(R.id.dialog_adView);
        mAdView.loadAd(new AdRequest.Builder().build());

        findViewById(R.id.ad_premium_upgrade).setOnClickListener(v -> {
            dismiss();
            Utils.goAppsPage(activity);
        });

        findViewById(R.id.negative).setOnClickListener(v -> {
            dismiss();
        });

        positive = findViewById(R.id.positive);
        // Kept hidden at first so the exit is not offered before the ad has had a chance to show.
        positive.setVisibility(View.INVISIBLE);
        // The activity must be a PopMemoActivity, otherwise this cast throws on click.
        positive.setOnClickListener(v -> {
            dismiss();
            ((PopMemoActivity)activity).finishActivity();
        });

        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                setAdLoadView();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                setAdLoadView();
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

        });

        // Fallback after 5000 ms, so the exit button appears even when no ad callback arrives.
        new Handler().postDelayed(this::setAdLoadView, 5 * 1000);
    }

    private void setAdLoadView() {
        // The load callback and the timeout can both fire. This check makes the second call do
        // nothing.
        if (positive.getVisibility() != View.VISIBLE) {
            findViewById(R.id.ad_info_view).setVisibility(View.VISIBLE);
            findViewById(R.id.ad_info_prev).setVisibility(View.GONE);
            positive.setVisibility(View.VISIBLE);
        }
    }
}
