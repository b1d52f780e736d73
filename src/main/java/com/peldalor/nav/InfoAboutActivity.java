/*
 * Runs the About screen. It has a toolbar, three links and a check of the installed version
 * against the Play Store listing. When the Google Play services package is present,
 * PlayVersionChecker fetches the store page in the background and pulls the version text after a
 * fixed marker. It then compares that text part by part with the installed versionName and sets
 * the update label. When the package is missing, a dialog offers to open its store listing. Back
 * and the close button both finish the activity.
 */
package com.peldalor.nav;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.dialog.SettingsInfoPermission;
import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class InfoAboutActivity extends BaseActivity {

    /** The store page the version check reads; the package name is appended. */
    public static String storePageUrl = "https://play.google.com/store/apps/details?id=";

    /**
     * Set only by installPlayService; both dialog button listeners dismiss this instance.
     */
    CustomDialog mCustomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_about_activity);

        //Init
        initToolbar();
        initUI();

        //backPressed
        backPressedCallback();
    }

    private void initToolbar(){
        TextView title    = findViewById(R.id.toolbar_title);
        ImageView close   = findViewById(R.id.toolbar_close);

        title.setBackgroundResource(R.color.primary_background);
        title.setText(getString(R.string.settings_016));

        close.setOnClickListener(e -> finish());
    }

    private void initUI(){
        TextView current_version = findViewById(R.id.current_version);
        TextView latest_version  = findViewById(R.id.latest_version);
        TextView check_update    = findViewById(R.id.check_update);
        TextView info_permission = findViewById(R.id.info_permission);
        TextView open_license    = findViewById(R.id.open_license);

        // The check only tests whether the package is installed, through
        // isInstalledGooglePlayService.
        if(isInstalledGooglePlayService()) new PlayVersionChecker(this, current_version, latest_version).execute();
        else installPlayService();

        check_update.setOnClickListener(infoListener);
        info_permission.setOnClickListener(infoListener);
        open_license.setOnClickListener(infoListener);
    }

    /**
     * doInBackground fetches the listing version off the main thread. onPostExecute fills in both
     * labels on the main thread.
     */
    private class PlayVersionChecker extends AsyncTaskExecutorService<Void, Void, String> {

        private Context context;
        private TextView current_version, latest_version;

        public PlayVersionChecker(Context context, TextView current_version, TextView latest_version){
            this.context = context;
            this.current_version = current_version;
            this.latest_version = latest_version;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void args) {
            return getMarketVersionFast(context.getPackageName());
        }

        @Override
        protected void onPostExecute(String marketVersion) {
            try {
                // A missing package info throws into the same catch as a null market version.
                String mModelName = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        0).versionName;

                // The update_08 format string receives the installed versionName.
                current_version.setText(String.format(context.getString(R.string.update_08), mModelName));

                // Dot-separated parts are compared numerically, so an update is reported whenever the
                // listing version is newer than the installed one. A null marketVersion from a failed
                // fetch or parse throws here and lands in the catch, which clears the label.
                if (compareVersions(marketVersion, mModelName) > 0) {
                    latest_version.setText(context.getString(R.string.update_09));
                } else {
                    latest_version.setText(context.getString(R.string.update_07));
                }
            } catch (Exception e) {
                e.printStackTrace();
                latest_version.setText("");
            }
        }

        /**
         * Splits both versions on dots and pads the shorter one with "0" parts. Each pair is
         * compared as a long; if either part fails to parse, the pair is compared as strings. The
         * first unequal pair decides the result. For example, "1.10" against "1.9" is positive
         * because 10 > 9, and "2.0" against "2" is 0.
         */
        private int compareVersions(String a, String b) {
            String[] pa = a.split("\\."), pb = b.split("\\.");
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
                int r;
                try {
                    r = Long.compare(Long.parseLong(x), Long.parseLong(y));
                } catch (NumberFormatException e) {
                    r = x.compareTo(y);
                }
                if (r != 0) return r;
            }
            return 0;
        }

        /**
         * Returns null when the request throws. Any response other than 200 leaves html empty, so
         * the marker is not found and the result is also null.
         */
        private String getMarketVersionFast(String pkgName) {
            String html = "";
            try {
                URL url = new URL(storePageUrl + pkgName);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                if (c == null)
                    return null;
                c.setConnectTimeout(5000);
                c.setUseCaches(false);
                c.setDoOutput(false);
                if (c.getResponseCode() == 200) {
                    String line;
                    BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    while ((line = rd.readLine()) != null) {
                        // Lines are joined without newlines, so the marker search runs over one
                        // continuous string.
                        html += line;
                    }
                    rd.close();
                }
                c.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            String startToken = "softwareVersion\">";
            int start = html.indexOf(startToken);
            String version = null;
            if (start != -1) {
                // Takes a 100-character window after the marker, then cuts at the first '<' and
                // trims. For example, softwareVersion">  2.3.1  </div> yields "2.3.1".
                html = html.substring(start + startToken.length(), start + startToken.length() + 100);

                version = html.substring(0, html.indexOf("<")).trim();
            }

            return version;
        }
    }

    /**
     * Dispatches on the clicked view's id, because all three rows share this one listener.
     */
    private View.OnClickListener infoListener = v -> {
        int id = v.getId();
        if(id == R.id.check_update) Utils.goAppsPage(this);
        else if(id == R.id.info_permission) new SettingsInfoPermission(this).show();
        // mode 2 shows the open-source licenses
        else if(id == R.id.open_license) new InfoAboutDialog(this, 2).show();
    };

    /**
     * Looks up the application info; NameNotFoundException means the package is absent.
     */
    private boolean isInstalledGooglePlayService() {
        try {
            getPackageManager().getApplicationInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private void installPlayService(){
        // The two string buttons map to dismissClickListener and installClickListener, in that
        // order.
        mCustomDialog = new CustomDialog(this,
                getString(R.string.sync_30),
                getString(R.string.sync_36),
                getString(R.string.dialog_01),
                getString(R.string.dialog_08),
                dismissClickListener,
                installClickListener);
        mCustomDialog.show();
    }

    private View.OnClickListener dismissClickListener = v -> mCustomDialog.dismiss();

    /**
     * Opens the Play services listing, limited to the Play Store app. If no activity can handle
     * it, a toast is shown instead. The dialog is dismissed in both cases.
     */
    private View.OnClickListener installClickListener = v -> {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
            // FLAG_ACTIVITY_NEW_DOCUMENT opens the listing as its own entry in recents rather than
            // inside this task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setPackage("com.android.vending");
            startActivity(intent);
        }catch (ActivityNotFoundException e){
            showToast(getString(R.string.sync_32));
        }
        mCustomDialog.dismiss();
    };


    private void showToast(final String toast) {
        // Posting to the UI thread lets the method be called from any thread.
        runOnUiThread(() -> Utils.showToast(InfoAboutActivity.this, toast));
    }


    private void backPressedCallback(){
        // The callback is always enabled, so back closes this screen.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }
}
