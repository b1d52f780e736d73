/*
 * Shows the permission information page full screen with a fade-in, a toolbar titled from a string
 * resource and a close icon that dismisses it.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class SettingsInfoPermission extends Dialog {
    private Context c;

    public SettingsInfoPermission(Context context) {
        super(context, R.style.TranslucentDialog);

        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);

        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        setContentView(R.layout.settings_info_permission);
        // initToolbar must follow setContentView, since it looks up the toolbar views in that
        // layout.
        initToolbar(c.getString(R.string.info_024));
    }

    private void initToolbar(String title) {
        TextView subTitle = findViewById(R.id.toolbar_title);

        // Unlike the manual page, the title view here gets the primary background color behind its
        // text.
        subTitle.setBackgroundResource(R.color.primary_background);
        subTitle.setText(title);

        ImageView close = findViewById(R.id.toolbar_close);
        close.setOnClickListener(v -> dismiss());
    }
}
