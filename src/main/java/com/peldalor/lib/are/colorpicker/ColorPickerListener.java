/*
 * Callback that receives a picked color as an int, unlike the String-based background listener.
 */
package com.peldalor.lib.are.colorpicker;

public interface ColorPickerListener {
    void onPickColor(int color);
}
