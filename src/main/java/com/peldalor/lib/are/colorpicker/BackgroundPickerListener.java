/*
 * Callback that receives a picked color as a String rather than an int.
 */
package com.peldalor.lib.are.colorpicker;

public interface BackgroundPickerListener {
    void onPickColor(String color);
}
