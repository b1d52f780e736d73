package com.peldalor.lib.are.spans;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

/**
 * Bold span of the editor. Being its own class, the bold style finds its spans by class and the
 * HTML writer still sees a plain bold StyleSpan.
 */
public class AreBoldSpan extends StyleSpan {

    public AreBoldSpan() {
        super(Typeface.BOLD);
    }
}
