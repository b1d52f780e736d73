/*
 * Lets the user pick a line spacing multiplier with a seek bar and previews it on sample text
 * drawn at fontSize times fontScale. Each move copies the float progress into spacing, reapplies
 * it to the preview and recolors the thumb. The positive button sets isOk, either button
 * dismisses, and the caller then reads getLineSpacing().
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.lib.indicatorseekbar.OnSeekChangeListener;
import com.peldalor.lib.indicatorseekbar.SeekParams;
import com.peldalor.popmemo.R;

public class LineSpacingDialog extends Dialog implements View.OnClickListener {

    private Context c;
    private int fontSize;
    private float fontScale;
    private float spacing;
    private boolean isOk;

    public LineSpacingDialog(Context c, int fontSize, float fontScale, float spacing) {
        super(c, R.style.Dialog);
        this.c = c;
        this.fontSize = fontSize;
        this.fontScale = fontScale;
        this.spacing = spacing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_line_spacing);

        TextView text = findViewById(R.id.dialog_content);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontSize * fontScale));
        // Adds zero extra pixels and uses spacing as the multiplier, so 1.5 makes each line one
        // and a half times its normal height.
        text.setLineSpacing(0, spacing);

        IndicatorSeekBar seekBar = findViewById(R.id.lineSpacing_seekBar);
        seekBar.setProgress(spacing);
        // The float comparison is exact: the thumb shows the primary color only when the value
        // equals 1.2F.
        seekBar.thumbColor(ContextCompat.getColor(c, spacing == 1.2F ? R.color.colorPrimary : R.color.colorAccent));
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // progressFloat rather than progress keeps fractional steps such as 1.35.
                spacing = seekParams.progressFloat;
                text.setLineSpacing(0, spacing);
                seekBar.thumbColor(ContextCompat.getColor(c, spacing == 1.2F ? R.color.colorPrimary : R.color.colorAccent));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });


        TextView negative = findViewById(R.id.negative);
        TextView positive = findViewById(R.id.positive);

        negative.setOnClickListener(this);
        positive.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.positive) {
            isOk = true;
        }
        dismiss();
    }

    /**
     * Keeps the last dragged value even if the dialog was cancelled, so read it only when isOk()
     * is true.
     */
    public float getLineSpacing() {
        return spacing;
    }

    public boolean isOk() {
        return isOk;
    }

}
