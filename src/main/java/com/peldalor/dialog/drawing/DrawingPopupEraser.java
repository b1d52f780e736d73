/*
 * Lets the user set the eraser size in a popup near the top of the screen, with a preview image
 * whose height follows the value. The constructor converts the incoming size with Utils.px2dp and
 * keeps an alpha-free color used only to tint the seek bar. onCreate positions the window, initUI
 * finds and sizes the preview, and initSeekBar adds one 1-to-40 bar whose listener updates the
 * size and preview; the caller reads the result through getEraserSize.
 */
package com.peldalor.dialog.drawing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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

public class DrawingPopupEraser extends Dialog {
    private Context context;
    /**
     * mEraserSize is in the seek bar's 1 to 40 units; mPaintColor only colors the seek bar's thumb
     * and track.
     */
    private int mEraserSize, mPaintColor;
    private ImageView preview;


    public DrawingPopupEraser(Context context, float mEraserSize, int mPaintColor) {
        super(context, R.style.PopupWindow);
        this.context = context;
        this.mEraserSize = Utils.px2dp(mEraserSize);
        this.mPaintColor = Color.parseColor(Utils.getHex(mPaintColor));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawing_popup_eraser);

        // Same full-width, top-centred window, offset by dp2px(105), as the brush and color
        // popups, so the three open in the same spot.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = (ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.y = Utils.dp2px(105);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.windowAnimations = R.style.Animations_GrowFromTop;


        // initUI must run first so preview is assigned before the seek bar listener can resize it.
        initUI();
        initSeekBar();
    }

    private void initUI() {
        preview = findViewById(R.id.preview);
        previewEraserSize(mEraserSize);
    }

    private void initSeekBar() {
        // configure value range and ticks
        IndicatorSeekBar seekBar = IndicatorSeekBar.with(context)
                .max(40)
                .min(1)
                .onlyThumbDraggable(false)
                .progress(mEraserSize)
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
        // The bar is appended after any children already in seekBar_layout.
        ll.addView(seekBar);

        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // The field is updated on every drag step, so getEraserSize returns the latest
                // value without waiting for the touch to end.
                mEraserSize = seekParams.progress;
                previewEraserSize(mEraserSize);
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
     * Only the height follows the size, converted through Utils.dp2px; the cast requires the
     * preview's parent to be a RelativeLayout.
     */
    private void previewEraserSize(int progress) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        params.height = Utils.dp2px(progress);
        preview.setLayoutParams(params);
    }

    public int getEraserSize() {
        return mEraserSize;
    }

    public void savePopupEraser() {

    }
}
