/*
 * Shows the settings_info_saf guide layout full screen with a fade-in and a white status bar, and
 * closes when its close view is tapped.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class SettingsInfoSaf extends Dialog {
    private Context c;

    public SettingsInfoSaf(Context context) {
        super(context, R.style.TranslucentDialog);

        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_info_saf);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        Utils.customStatusBarColor(this, R.color.white_background);
        View saf_close = findViewById(R.id.saf_close);
        saf_close.setOnClickListener(v -> dismiss());
    }
}
