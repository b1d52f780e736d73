/*
 * Lets the user choose an image quality in steps of ten with a seek bar. The quality passed in is
 * converted to a zero-based thumb position (quality / 10 - 1). Only user drags update that
 * position, and getQuality() converts it back with (thumbPos + 1) * 10. The positive button sets
 * isOk, and either button dismisses.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.lib.indicatorseekbar.OnSeekChangeListener;
import com.peldalor.lib.indicatorseekbar.SeekParams;
import com.peldalor.popmemo.R;

public class ImageQualityDialog extends Dialog implements View.OnClickListener {

    private final Context c;
    private final int quality;
    private int thumbPos = -1;
    private boolean isOk;

    public ImageQualityDialog(Context c, int quality) {
        super(c, R.style.Dialog);
        this.c = c;
        this.quality = quality;

        // Integer division drops remainders: 60 gives position 5, and 65 also gives 5, which reads
        // back as 60.
        thumbPos = (quality / 10) - 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_quality);

        IndicatorSeekBar seekBar = findViewById(R.id.image_quality_seekBar);
        seekBar.setProgress(quality);
        // The primary thumb color marks 60, the same case as thumb position 5 in the listener
        // below.
        seekBar.thumbColor(ContextCompat.getColor(c, quality == 60 ? R.color.colorPrimary : R.color.colorAccent));
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Progress changes made in code are ignored, so only a drag moves thumbPos.
                if (seekParams.fromUser) {
                    thumbPos = seekParams.thumbPosition;
                    seekBar.thumbColor(ContextCompat.getColor(c, thumbPos == 5 ? R.color.colorPrimary : R.color.colorAccent));
                }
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
     * Without a drag, this returns the starting quality rounded down to a multiple of ten.
     */
    public int getQuality() {
        return (thumbPos + 1) * 10;
    }

    public boolean isOk() {
        return isOk;
    }

}
