/*
 * Lets the user adjust brush size and opacity in a popup near the top of the screen, with a
 * preview image that is resized and faded as the values change. The constructor splits the
 * incoming color into an RGB part and an opacity fraction, onCreate positions the window, initUI
 * applies the starting values to the preview, and initSeekBar builds two seek bars whose listeners
 * keep the fields and preview in step. The caller reads the results through the getters.
 */
package com.peldalor.dialog.drawing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.lib.indicatorseekbar.OnSeekChangeListener;
import com.peldalor.lib.indicatorseekbar.SeekParams;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class DrawingPopupBrush extends Dialog {
    private Context context;
    /**
     * mBrushSize is in the seek bar's units (1 to 40), and previewPenSize converts it back through
     * Utils.dp2px for drawing.
     */
    private int mPaintColor, mBrushSize;
    /**
     * Fraction from 0 to 1 derived from the color's alpha byte.
     */
    private float mOpacity;
    private ImageView preview;


    public DrawingPopupBrush(Context context, float mBrushSize, int mPaintColor) {
        super(context, R.style.PopupWindow);
        this.context = context;
        this.mBrushSize = Utils.px2dp(mBrushSize);
        this.mPaintColor = Color.parseColor(Utils.getHex(mPaintColor));
        // The alpha byte is read from the original argument, not the parsed field; an alpha of 128
        // gives 128 / 255 ≈ 0.50.
        this.mOpacity = (float) Color.alpha(mPaintColor) / 255;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawing_popup_brush);

        // The window is set to full width, centred at the top and offset down by dp2px(105), so it
        // opens under the screen's top area with the grow-from-top animation.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = (ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.y = Utils.dp2px(105);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.windowAnimations = R.style.Animations_GrowFromTop;


        // initUI must run first: it assigns preview, which the seek bar listeners use.
        initUI();
        initSeekBar();
    }

    private void initUI() {
        preview = findViewById(R.id.preview);
        previewPenSize(mBrushSize);

        // SRC_IN paints the preview's shape in the brush color, and the alpha shows opacity
        // separately, matching how the constructor split the two.
        preview.setColorFilter(mPaintColor, PorterDuff.Mode.SRC_IN);
        preview.setAlpha(mOpacity);
    }

    private void initSeekBar() {
        // configure value range and ticks
        IndicatorSeekBar seekBar = IndicatorSeekBar.with(context)
                .max(40)
                .min(1)
                .onlyThumbDraggable(false)
                .progress(mBrushSize)
                .seekSmoothly(true)
                .showIndicatorType(0)
                .showThumbText(true)
                .showTickMarksType(0)
                .showTickTexts(false)
                .thumbColor(mPaintColor)
                .thumbSize(20)
                .thumbTextColor(mPaintColor)
                .tickTextsTypeFace(Typeface.SERIF)
                .trackBackgroundColor(ContextCompat.getColor(context, R.color.divider))
                .trackBackgroundSize(4)
                .trackProgressColor(mPaintColor)
                .build();

        // Opacity is shown in whole percent: 0.5 starts the thumb at 50, and the minimum of 1
        // keeps the brush from becoming fully transparent through this bar.
        IndicatorSeekBar seekBarOpacity = IndicatorSeekBar.with(context)
                .max(100)
                .min(1)
                .onlyThumbDraggable(false)
                .progress(mOpacity * 100)
                .seekSmoothly(true)
                .showIndicatorType(0)
                .showThumbText(true)
                .showTickMarksType(0)
                .showTickTexts(false)
                .thumbColor(mPaintColor)
                .thumbSize(20)
                .thumbTextColor(mPaintColor)
                .tickTextsTypeFace(Typeface.SERIF)
                .trackBackgroundColor(ContextCompat.getColor(context, R.color.divider))
                .trackBackgroundSize(4)
                .trackProgressColor(mPaintColor)
                .build();

        LinearLayout ll = findViewById(R.id.seekBar_layout);
        // The size bar is inserted at index 1 of seekBar_layout and the opacity bar appended at
        // the end, so layout children before and between them decide where each lands.
        ll.addView(seekBar, 1);
        ll.addView(seekBarOpacity);

        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Every drag step updates the field immediately, so the getters reflect the value
                // even if the user never lifts the finger.
                mBrushSize = seekParams.progress;
                previewPenSize(mBrushSize);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        seekBarOpacity.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // The cast happens before the division so it is float division: progress 37 gives
                // 0.37, not 0.
                mOpacity = (float) seekParams.progress / 100;
                preview.setAlpha(mOpacity);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });
    }

    /**
     * Only the preview's height follows the size; the cast requires the preview's parent in the
     * layout to be a RelativeLayout.
     */
    private void previewPenSize(int progress) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        params.height = Utils.dp2px(progress);
        preview.setLayoutParams(params);
    }


    /**
     * Returns the last seek bar value, or the constructor's converted size if the bar was never
     * moved.
     */
    public int getBrushSize() {
        return mBrushSize;
    }

    /**
     * Nothing in this dialog changes the color; it returns the alpha-free value from the
     * constructor.
     */
    public int getPaintColor() {
        return mPaintColor;
    }

    public float getOpacity() {
        return mOpacity;
    }
}
