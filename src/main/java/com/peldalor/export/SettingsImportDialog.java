/*
 * Shows import options: one button asks the system for a folder through the document-tree picker,
 * another opens SettingsInfoImport, and a row of app icons launches other apps or opens their
 * store pages. The context must be a SettingsActivity, because the picker is started through it
 * and its result arrives there under request code 8002.
 */
package com.peldalor.export;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.dialog.SettingsInfoImport;
import com.peldalor.nav.SettingsActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class SettingsImportDialog extends Dialog {
    /**
     * Cast to SettingsActivity when the folder picker is requested, so a dialog built with any
     * other Context throws ClassCastException on that tap.
     */
    private Context c;

    public SettingsImportDialog(Context context) {
        super(context, R.style.TranslucentDialog);
        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_import_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        // 初始化狀態列
        initToolbar();

        findViewById(R.id.import_saf).setOnClickListener(view -> safForDirPermission());
        findViewById(R.id.import_more).setOnClickListener(view -> new SettingsInfoImport(c).show());
        clickApps();
    }

    private void initToolbar() {
        Utils.customStatusBarColor(this, R.color.color_setting);
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(c.getString(R.string.vivi_112));

        ImageView toolbar_close = findViewById(R.id.toolbar_close);
        toolbar_close.setOnClickListener(view -> dismiss());
    }

    /**
     * ACTION_OPEN_DOCUMENT_TREE lets the user pick a folder; the chosen tree is returned to the
     * activity's result handling under code 8002, not to this dialog.
     */
    private void safForDirPermission() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        Utils.callActivityForResult((SettingsActivity) c, intent, 8002, R.anim.n_fade_in);
    }

    private void clickApps() {
        // The first icon goes through clickPop; the other three go through clickIcon straight to
        // launchApp.
        this.findViewById(R.id.app_pop).setOnClickListener(view -> clickPop(view, "com.enex.popdiary"));
        this.findViewById(R.id.app_deco).setOnClickListener(view -> clickIcon(view, "com.enex5.decodiary"));
        this.findViewById(R.id.app_tagn).setOnClickListener(view -> clickIcon(view, "com.enex6.tagndiary"));
        this.findViewById(R.id.app_vivi).setOnClickListener(view -> clickIcon(view, "com.enex7.vivibook"));
    }

    /**
     * Tries a fixed package first; only if that has no launch intent is packageName launched or
     * sent to its store page.
     */
    private void clickPop(View view, String packageName) {
        Utils.playAnimateButton(view);

        // 開啟 App
        String pkgName = "com.enex2.popdiary";
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(pkgName);
        if (launchIntent != null) {
            c.startActivity(launchIntent);

        } else {
            launchApp(packageName);
        }
    }

    private void clickIcon(View view, String packageName) {
        Utils.playAnimateButton(view);
        launchApp(packageName);
    }

    private void launchApp(String packageName) {
        // 開啟 App, 有裝的話
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            c.startActivity(launchIntent);

            // 直接去 play store 下載
        } else {
            goToPlayStore(packageName);
        }
    }

    /**
     * When no app handles the market: scheme, the caught ActivityNotFoundException leads to the
     * store's web page for the same id.
     */
    private void goToPlayStore(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            c.startActivity(intent);

        } catch (ActivityNotFoundException ignored) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + packageName));
            c.startActivity(intent);
        }
    }

    /**
     * Alternative wiring in which each icon carries its own store URL for clickIconOne.
     */
    private void clickOneApps() {
        this.findViewById(R.id.app_pop).setOnClickListener(view ->
                clickIconOne(view, "com.enex2.popdiary", "https://onesto.re/0000764201"));

        this.findViewById(R.id.app_deco).setOnClickListener(view ->
                clickIconOne(view, "com.enex5.decodiary", "https://onesto.re/0000757191"));

        this.findViewById(R.id.app_tagn).setOnClickListener(view ->
                clickIconOne(view, "com.enex6.tagndiary", "https://onesto.re/0000757190"));

        this.findViewById(R.id.app_vivi).setOnClickListener(view ->
                clickIconOne(view, "com.enex7.vivibook", "https://onesto.re/0000769532"));
    }

    /**
     * Launches the package when it can, otherwise opens storeUrl.
     */
    private void clickIconOne(View view, String packageName, String storeUrl) {
        Utils.playAnimateButton(view);

        // 開啟 App
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            c.startActivity(launchIntent);

        } else {
            // 到 One Store 下載
            goToOneStore(storeUrl);
        }
    }

    /**
     * Failures to open the URL are swallowed, so the tap then has no effect.
     */
    private void goToOneStore(String storeUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
            c.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
