package com.peldalor.lib.indicatorseekbar;

/**
 * What an IndicatorSeekBar reports on each change.
 */
public class SeekParams {

    /** The progress rounded to a whole number. */
    public int progress;
    /** The progress rounded to two decimals, e.g. 1.35. */
    public float progressFloat;
    /** True when a touch moved the thumb, false when setProgress did. */
    public boolean fromUser;
    /** Index of the tick the thumb sits on (0 for a bar without ticks). */
    public int thumbPosition;
}
