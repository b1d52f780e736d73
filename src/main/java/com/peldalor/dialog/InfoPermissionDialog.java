/*
 * Shows a permission-information layout as a dialog, with one OK button that dismisses it and a
 * grow-from-top window animation.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.peldalor.popmemo.R;

public class InfoPermissionDialog extends Dialog {

    private Context c;

    public InfoPermissionDialog(Context c) {
        super(c, R.style.Dialog);
        this.c = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_info_permission);

        // The animation style is set on the window attributes in onCreate, which runs when the
        // dialog is first shown.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.windowAnimations = R.style.Animations_GrowFromTop;

        findViewById(R.id.info_OK).setOnClickListener(v -> dismiss());
    }
}
