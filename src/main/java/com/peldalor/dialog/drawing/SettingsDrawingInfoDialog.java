/*
 * Shows a translucent information screen that fades in, tints the status bar first, and closes
 * when its OK button is tapped.
 */
package com.peldalor.dialog.drawing;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class SettingsDrawingInfoDialog extends Dialog {

    private Context context;

    public SettingsDrawingInfoDialog(Context context) {
        super(context, R.style.TranslucentDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.customStatusBarColor(this, R.color.colorPrimary);
        setContentView(R.layout.settings_info_premium);

        Window window = getWindow();
        window.setWindowAnimations(R.style.DialogAnimationFadeIn);

        // Tapping OK only dismisses the dialog; no choice is reported back to the caller.
        findViewById(R.id.info_OK).setOnClickListener(v -> dismiss());
    }

}
