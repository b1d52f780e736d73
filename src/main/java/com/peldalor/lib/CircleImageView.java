package com.peldalor.lib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * de.hdodenhof's round image view with the app's name for a solid fill colour.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fills the circle behind the image with color.
     */
    public void setSolidColor(int color) {
        setCircleBackgroundColor(color);
    }
}
