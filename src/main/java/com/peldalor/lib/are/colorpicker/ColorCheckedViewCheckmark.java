/*
 * Circular color swatch for a picker grid. The constructor sizes and fills it once from the given
 * color, size and slot number, and setCheckView later marks it as chosen by overlaying an image.
 * The slot number selects two special cases: the Utils.BLACK_COLOR_POSITION slot gets a larger
 * square, and the Utils.CUSTOM_COLOR_POSITION slot shows a picker icon and never a check mark.
 */
package com.peldalor.lib.are.colorpicker;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.peldalor.lib.CircleImageView;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class ColorCheckedViewCheckmark extends CircleImageView {
    private Context mContext;
    private int mColor, mSize, mNum;

    public ColorCheckedViewCheckmark(Context context, int color, int size, int num) {
        super(context);
        mContext = context;
        mColor = color;
        mSize = size;
        mNum = num;
        initView();
    }

    public void initView() {
        int size = mSize;
        // slot 19 is drawn slightly larger
        if (mNum == Utils.BLACK_COLOR_POSITION) {
            size = size + mContext.getResources().getDimensionPixelSize(R.dimen.dimen_4);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        this.setLayoutParams(lp);

        // slot 21 shows the color picker icon instead of a solid color
        if (mNum == Utils.CUSTOM_COLOR_POSITION) {
            this.setBackgroundResource(R.drawable.ic_iv_color_picker);
        } else {
            this.setSolidColor(mColor);
        }
    }

    public void setCheckView(boolean anim) {
        // The custom slot keeps its picker icon, so both true and false leave it unchanged.
        if (mNum == Utils.CUSTOM_COLOR_POSITION) return;
        if (anim) {
            this.setImageResource(R.drawable.ic_wheel);
        } else {
            // Resource id 0 clears the overlay image, which removes the check mark.
            this.setImageResource(0);
        }
    }

    public void setColor(int color) {
        this.setSolidColor(color);
        this.invalidate();
    }

}
