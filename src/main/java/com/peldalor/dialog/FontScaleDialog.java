/*
 * Lets the user choose a global font scale with a seek bar and previews it on sample text. The
 * seek bar works in percent: the starting scale times 100 sets its position, and each move divides
 * the progress by 100 back into fontScale, resizes the preview and recolors the thumb. Either
 * button dismisses, but only the positive one sets isOk, which the caller checks before reading
 * getFontScale().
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

public class FontScaleDialog extends Dialog implements View.OnClickListener {

    private Context c;
    private float fontScale;
    private boolean isOk;

    public FontScaleDialog(Context c, float fontScale) {
        super(c, R.style.Dialog);
        this.c = c;
        this.fontScale = fontScale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_font_scale);

        TextView text = findViewById(R.id.dialog_content);
        // The preview uses a 14sp base, so a scale of 1.25 shows text at 17.5sp.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (14 * fontScale));

        IndicatorSeekBar seekBar = findViewById(R.id.fontScale_seekBar);
        seekBar.setProgress(fontScale * 100);
        // The thumb takes the primary color only at a scale of exactly 1, that is progress 100,
        // and the accent color otherwise.
        seekBar.thumbColor(ContextCompat.getColor(c, fontScale == 1 ? R.color.colorPrimary : R.color.colorAccent));
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Casting before dividing keeps the fraction: progress 115 gives 1.15 rather than
                // 1.
                fontScale = (float) seekParams.progress / 100;
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (14 * fontScale));
                seekBar.thumbColor(ContextCompat.getColor(c, fontScale == 1 ? R.color.colorPrimary : R.color.colorAccent));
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
     * Holds the last slider value even after a cancel, so it is meaningful only when isOk() is
     * true.
     */
    public float getFontScale() {
        return fontScale;
    }

    public boolean isOk() {
        return isOk;
    }

}
