/*
 * Shows a dialog that slides up, with rows that each open a fixed store link through ACTION_VIEW,
 * plus a close button. goToOneStore ignores any failure to start the activity, so a tap with no
 * handler does nothing.
 */
package com.peldalor.nav;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class InfoAppsOneDialog extends Dialog{

    private Context context;

    public InfoAppsOneDialog(final Context context) {
        super(context, R.style.TranslucentDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The navigation bar colour is set before super.onCreate.
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_apps_one_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationSlideUp);

        // Each row passes its own fixed link, and all of them go through goToOneStore.
        findViewById(R.id.goToReviewz).setOnClickListener(e -> goToOneStore("https://onesto.re/0000779187"));
        findViewById(R.id.goToViviBook).setOnClickListener(e -> goToOneStore("https://onesto.re/0000769532"));
        findViewById(R.id.goToPOPdiary).setOnClickListener(e -> goToOneStore("https://onesto.re/0000764201"));
        findViewById(R.id.goToDecoDiary).setOnClickListener(e -> goToOneStore("https://onesto.re/0000757191"));
        findViewById(R.id.goToTagndiary).setOnClickListener(e -> goToOneStore("https://onesto.re/0000757190"));

        findViewById(R.id.toolbar_close).setOnClickListener(e -> dismiss());

        ((TextView)findViewById(R.id.toolbar_title)).setText(context.getString(R.string.info_023));
    }

    /**
     * Any exception from startActivity is swallowed, including one raised when no app handles the
     * link, so the dialog stays open.
     */
    private void goToOneStore(String url){
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }catch(Exception e){}
    }
}
