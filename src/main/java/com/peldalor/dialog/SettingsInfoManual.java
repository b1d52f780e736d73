/*
 * Shows the user manual as a full-screen page that fades in, with a toolbar whose title comes from
 * a string resource and whose close icon dismisses it.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class SettingsInfoManual extends Dialog {
    private Context c;

    public SettingsInfoManual(Context context) {
        super(context, R.style.TranslucentDialog);

        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);

        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        setContentView(R.layout.dialog_info_manual);
        // initToolbar must follow setContentView, since it looks up the toolbar views in that
        // layout.
        initToolbar(c.getString(R.string.settings_046));
    }

    private void initToolbar(String title) {
        TextView subTitle = findViewById(R.id.toolbar_title);
        subTitle.setText(title);

        ImageView close = findViewById(R.id.toolbar_close);
        close.setOnClickListener(v -> dismiss());
    }
}
