/*
 * Receives the colour of the cell a tap on LineColorPicker selects.
 */
package com.peldalor.lib.shiftcolorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int color);
}
