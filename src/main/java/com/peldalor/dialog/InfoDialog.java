/*
 * Shows the update-info layout as a dialog with a single OK button that dismisses it.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.peldalor.popmemo.R;

public class InfoDialog extends Dialog {

    private Context c;

    public InfoDialog(Context c) {
        super(c, R.style.Dialog);
        this.c = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);

        // The OK button is the only control wired in this dialog.
        findViewById(R.id.info_OK).setOnClickListener(v -> dismiss());
    }
}
