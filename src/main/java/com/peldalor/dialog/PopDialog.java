/*
 * Shows a promotional popup. Tapping the image or its text area closes the dialog and opens a
 * store listing; the checkbox row toggles the box and saves its state under "adPOP"; the positive
 * button just closes it.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class PopDialog extends Dialog {
    private Context c;

    public PopDialog(Context context) {
        super(context, R.style.Dialog);

        this.c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pop);

        ImageView ad_imageView = findViewById(R.id.ad_imageView);
        // dismiss runs first, so the popup is gone before the store page opens.
        ad_imageView.setOnClickListener(v -> {
            dismiss();
            goAppPage();
        });

        View ad_text_layout = findViewById(R.id.ad_text_layout);
        ad_text_layout.setOnClickListener(v -> {
            dismiss();
            goAppPage();
        });

        CheckBox checkbox = findViewById(R.id.checkbox);
        View checkbox_layout = findViewById(R.id.checkbox_layout);
        // The whole row toggles the box, and the new checked state is saved at once on every
        // toggle rather than on closing.
        checkbox_layout.setOnClickListener(v -> {
            checkbox.setChecked(!checkbox.isChecked());
            Utils.savePrefs("adPOP", checkbox.isChecked());
        });

        TextView positive = findViewById(R.id.positive);
        positive.setOnClickListener(v -> dismiss());
    }

    public void goAppPage() {
        // Tries the market: scheme first; when no installed app handles it, startActivity throws
        // ActivityNotFoundException and the same listing is opened as an https page instead.
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.enex9.reviewz")));
        } catch (ActivityNotFoundException anfe) {
            c.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.enex9.reviewz")));
        }
    }
}
