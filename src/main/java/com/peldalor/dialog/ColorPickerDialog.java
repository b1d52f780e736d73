/*
 * Lets the user pick a background color from a table of swatch images, each identified by its tag
 * string. onCreate inflates the layout. setupColorPicker then highlights the swatch whose tag
 * matches the starting color and wires every swatch so that a tap moves the single selection to it
 * and records its tag in sBgColor. The positive button sets isOK only when the chosen tag differs
 * from the one passed in, and the caller reads isOK() and sBgColor() after the dialog is
 * dismissed.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class ColorPickerDialog extends Dialog {

    private Context c;
    /**
     * sBgColor tracks the current choice and changes on every swatch tap, even if the dialog is
     * later cancelled. oldBgColor keeps the starting value for the change check in the positive
     * handler.
     */
    private String sBgColor, oldBgColor;
    private boolean isOK;

    public ColorPickerDialog(Context c, String bgColor) {
        super(c, R.style.Dialog);
        this.c = c;
        sBgColor = bgColor;
        oldBgColor = bgColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_colorpicker);

        setupColorPicker();
        setClickListener();
    }

    private void setupColorPicker() {
        TableLayout table = findViewById(R.id.colorPicker_table);

        // The label lets a match leave both loops at once, so only the first swatch whose tag
        // equals sBgColor is marked; if none matches, nothing starts selected. Every ImageView in
        // the rows needs a tag, since getTag() is dereferenced here and in the click handler.
        exit:
        for (int i = 0, length = table.getChildCount(); i < length; i++) {
            View view = table.getChildAt(i);
            if (view instanceof TableRow) {
                TableRow row = (TableRow) view;
                for (int j = 0, k= row.getChildCount(); j < k; j++) {
                    View view1 = row.getChildAt(j);
                    if (view1 instanceof ImageView) {
                        ImageView imageView = (ImageView) view1;
                        if (imageView.getTag().toString().equals(sBgColor)) {
                            imageView.setSelected(true);
                            break exit;
                        }
                    }
                }
            }
        }

        // Only ImageView children of TableRow children get listeners; any other views in the table
        // are skipped.
        for (int i = 0, length = table.getChildCount(); i < length; i++) {
            View view = table.getChildAt(i);
            if (view instanceof TableRow) {
                TableRow row = (TableRow) view;
                for (int j = 0, k = row.getChildCount(); j < k; j++) {
                    View view1 = row.getChildAt(j);
                    if (view1 instanceof ImageView) {
                        // Clears every selected swatch first so at most one stays highlighted,
                        // then selects the tapped one and takes its tag as the new color.
                        view1.setOnClickListener(v -> {
                            Utils.playAnimateButton(v);
                            for (int i1 = 0, length1 = table.getChildCount(); i1 < length1; i1++) {
                                View view2 = table.getChildAt(i1);
                                if (view2 instanceof TableRow) {
                                    TableRow row1 = (TableRow) view2;
                                    for (int j1 = 0, k1 = row1.getChildCount(); j1 < k1; j1++) {
                                        View view3 = row1.getChildAt(j1);
                                        if (view3 instanceof ImageView) {
                                            ImageView imageView1 = (ImageView) view3;
                                            if (imageView1.isSelected()) {
                                                imageView1.setSelected(false);
                                            }
                                        }
                                    }
                                }
                            }
                            ImageView imageView = (ImageView) v;
                            imageView.setSelected(true);

                            sBgColor = imageView.getTag().toString();
                        });
                    }
                }
            }
        }
    }

    /**
     * Read together with isOK(): a true result means the user confirmed a color other than the
     * starting one.
     */
    public String sBgColor() {
        return sBgColor;
    }

    private void setClickListener() {
        TextView negative = findViewById(R.id.negative);
        TextView positive = findViewById(R.id.positive);

        negative.setOnClickListener(v -> dismiss());

        // Confirming the same color as the start leaves isOK false, so the caller sees no change.
        positive.setOnClickListener(v -> {
            if (!oldBgColor.equals(sBgColor)) {
                isOK = true;
            }
            dismiss();
        });
    }

    public boolean isOK() {
        return isOK;
    }

}
