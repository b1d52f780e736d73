/*
 * Lets the user pick a text size in sp with a seek bar, in one of two modes that set the title,
 * the slider range and the default size. The preview is drawn at fontSize times the fixed
 * fontScale passed in, so it shows how the size will look under the current scale. Dragging
 * updates fontSize, the preview and the thumb color. The positive button sets isOk, either button
 * dismisses, and the caller then reads getFontSize().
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

public class FontSizeDialog extends Dialog implements View.OnClickListener {

    private Context c;
    private int fontSize, defaultFontSize;
    private float fontScale;
    /**
     * Mode 0 uses a default of 16 with a range of 12 to 20; any other value uses a default of 11
     * with a range of 9 to 13.
     */
    private int mode;
    private boolean isOk;

    public FontSizeDialog(Context c, int fontSize, float fontScale, int mode) {
        super(c, R.style.Dialog);
        this.c = c;
        this.fontSize = fontSize;
        this.fontScale = fontScale;
        this.mode = mode;

        defaultFontSize = mode == 0 ? 16 : 11;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_font_size);

        TextView title = findViewById(R.id.dialog_title);
        title.setText(mode == 0 ? c.getString(R.string.memo_settings_021) : c.getString(R.string.memo_settings_044));

        TextView text = findViewById(R.id.dialog_content);
        // For example, size 16 with scale 1.25 previews at 20sp.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontSize * fontScale));

        IndicatorSeekBar seekBar = findViewById(R.id.fontSize_seekbar);
        seekBar.setMax(mode == 0 ? 20 : 13);
        seekBar.setMin(mode == 0 ? 12 : 9);
        seekBar.setProgress(fontSize);
        // The primary thumb color marks the mode's default size; any other size shows the accent
        // color.
        seekBar.thumbColor(ContextCompat.getColor(c, fontSize == defaultFontSize ? R.color.colorPrimary : R.color.colorAccent));
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                fontSize = seekParams.progress;
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (fontSize * fontScale));
                seekBar.thumbColor(ContextCompat.getColor(c, fontSize == defaultFontSize ? R.color.colorPrimary : R.color.colorAccent));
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
     * Holds the last slider position even when the dialog was cancelled, so read it only when
     * isOk() is true.
     */
    public int getFontSize() {
        return fontSize;
    }

    public boolean isOk() {
        return isOk;
    }

}
