/*
 * Shows a full-screen import guide that fades in, sets a white status bar and closes through its
 * close view. For Korean or Japanese it swaps one guide image for a localized drawable, and any
 * other language keeps the image set in the layout.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class SettingsInfoImport extends Dialog {
    private Context c;

    public SettingsInfoImport(Context context) {
        super(context, R.style.TranslucentDialog);

        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_info_import);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        Utils.customStatusBarColor(this, R.color.white_background);
        ImageView saf_import_05 = findViewById(R.id.saf_import_05);
        if (Utils.language.equals("ko")) {
            saf_import_05.setImageResource(R.drawable.saf_import_05_ko);
        } else if (Utils.language.equals("ja")) {
            saf_import_05.setImageResource(R.drawable.saf_import_05_ja);
        }

        View saf_close = findViewById(R.id.saf_close);
        saf_close.setOnClickListener(v -> dismiss());
    }
}
