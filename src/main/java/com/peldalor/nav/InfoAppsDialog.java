/*
 * Lists other apps in a dialog that slides up. Each row opens that app's store listing through
 * goToPlayStore. The store app is tried first, with the web listing as the fallback. The
 * reviewz_layout row is shown, and given a click handler, only when the device's primary locale
 * has country code "KR".
 */
package com.peldalor.nav;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.util.Locale;

public class InfoAppsDialog extends Dialog{

    private Context context;

    public InfoAppsDialog(Context context) {
        super(context, R.style.TranslucentDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The navigation bar colour is applied before super.onCreate.
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_apps_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationSlideUp);

        // The locale check runs before the listeners are set.
        showInfoReviewz();

        findViewById(R.id.goToHabitx).setOnClickListener(e -> goToPlayStore("com.enex8.habitx"));
        findViewById(R.id.goToViviBook).setOnClickListener(e -> goToPlayStore("com.enex7.vivibook"));
        findViewById(R.id.goToPOPdiary).setOnClickListener(e -> goToPlayStore("com.enex.popdiary"));
        findViewById(R.id.goToTagndiary).setOnClickListener(e -> goToPlayStore("com.enex6.tagndiary"));
        findViewById(R.id.goToPopToDo).setOnClickListener(e -> goToPlayStore("com.enex3.poptodo"));
        findViewById(R.id.goToDecoDiary).setOnClickListener(e -> goToPlayStore("com.enex5.decodiary"));

        findViewById(R.id.toolbar_close).setOnClickListener(e -> dismiss());

        ((TextView)findViewById(R.id.toolbar_title)).setText(context.getString(R.string.info_023));
    }

    /**
     * On API 24 and up, the first locale in the configuration's list is used; older releases read
     * the single locale field.
     */
    private void showInfoReviewz(){
        Locale mLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {     //noinspection all
            mLocale = context.getResources().getConfiguration().getLocales().get(0);
        } else {    //noinspection all
            mLocale = context.getResources().getConfiguration().locale;
        }

        // The comparison is exact, so a locale with no country, whose code is "", leaves the row
        // without a listener.
        if(mLocale.getCountry().equals("KR")) {
            findViewById(R.id.reviewz_layout).setVisibility(View.VISIBLE);

            findViewById(R.id.goToReviewz).setOnClickListener(e -> goToPlayStore("com.enex9.reviewz"));
        }
    }

    private void goToPlayStore(String appId){
        Intent gotoMarket;
        try {
            gotoMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
            context.startActivity(gotoMarket);
        }catch(ActivityNotFoundException e){
            gotoMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            context.startActivity(gotoMarket);
        }
    }
}
