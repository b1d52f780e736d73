/*
 * A plain white square view whose width and height both equal the given size, centered inside a
 * LinearLayout parent.
 */
package com.peldalor.lib.are.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class ColorCheckedView extends View {
    private Context mContext;
    private int mSize;

    public ColorCheckedView(Context context, int size) {
        super(context);
        mContext = context;
        mSize = size;
        initView();
    }

    public void initView() {
        // initView is public, so calling it again resets both the square layout params and the
        // white background.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mSize, mSize);
        lp.gravity = Gravity.CENTER;
        this.setLayoutParams(lp);
        this.setBackgroundColor(Color.WHITE);
    }
}
