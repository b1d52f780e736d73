/*
 * Shows an information dialog whose OK button closes it; only when built with mode 0 does the
 * error view's retry action open SettingsDrawingInfoDialog and close this dialog.
 */
package com.peldalor.dialog.drawing;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.peldalor.lib.errorview.ErrorView;
import com.peldalor.popmemo.R;

public class DrawingInfoDialog extends Dialog {
    private Context context;
    private int mode;

    public DrawingInfoDialog(Context context, int mode) {
        super(context, R.style.Dialog);
        this.context = context;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawing_info_dialog);
        getWindow().getAttributes().windowAnimations = R.style.Animations_GrowFromTop;

        ErrorView errorView = findViewById(R.id.errowView);
        // For any mode other than 0 no retry listener is set, so the error view's retry does
        // nothing here.
        if (mode == 0) {
            errorView.setRetryListener(() -> {
                new SettingsDrawingInfoDialog(context).show();
                dismiss();
            });
        }

        findViewById(R.id.help_OK).setOnClickListener(v -> {
            dismiss();
        });
    }
}
