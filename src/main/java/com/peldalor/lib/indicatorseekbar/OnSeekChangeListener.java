package com.peldalor.lib.indicatorseekbar;

public interface OnSeekChangeListener {

    /** Called each time the progress changes. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
