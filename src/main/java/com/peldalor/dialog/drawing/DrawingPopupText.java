/*
 * A full-width dialog anchored near the top of the screen, for entering a drawing label's text and
 * adjusting its size and opacity. The constructor turns the caller's pixel size and ARGB paint
 * colour into a dp size, a colour and a 0–1 opacity. onCreate fills the EditText from those values
 * and builds two seek bars, whose listeners write back into the same fields while restyling the
 * text live. After the dialog closes, the getters return the trimmed text and the last size,
 * colour and opacity.
 */
package com.peldalor.dialog.drawing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.lib.indicatorseekbar.OnSeekChangeListener;
import com.peldalor.lib.indicatorseekbar.SeekParams;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class DrawingPopupText extends Dialog {

    private Context context;
    private String mText;
    private int mTextSize, mPaintColor;
    private float mOpacity;

    private EditText input;
    private IndicatorSeekBar textSizeSeekBar, opacitySeekBar;

    public DrawingPopupText(Context context, String text, float textSize, int paintColor) {
        super(context, R.style.PopupWindow);

        this.context = context;
        mText = text;
        // Stored in dp as an int, so it can seed the 1–40 size bar and be applied with
        // COMPLEX_UNIT_DIP.
        mTextSize = Utils.px2dp(textSize);
        mPaintColor = Color.parseColor(Utils.getHex(paintColor));
        // Opacity comes from the alpha byte alone; for example alpha 128 gives 128 / 255 ≈ 0.50,
        // which sets the view alpha and seeds the opacity bar at about 50.
        mOpacity = Color.alpha(paintColor) / 255f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawing_popup_text);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Edits the window's attribute object in place, so the dialog spans the full width and
        // sits 105 dp below the top, centred horizontally.
        params.y = Utils.dp2px(105.0f);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.windowAnimations = R.style.Animations_GrowFromTop;

        // initUI must run first, because the seek bar listeners resize and fade the input field
        // that it looks up.
        initUI();
        initSeekBar();
    }

    private void initUI() {
        input = findViewById(R.id.drawing_input);
        input.setText(mText != null ? mText : "");
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        input.setTextColor(mPaintColor);
        input.setAlpha(mOpacity);

        // Focus plus a selection at the end puts the cursor after any existing text, so typing
        // appends to it.
        input.requestFocus();
        input.setSelection(input.length());
        // The keyboard's Done action closes the dialog; returning false leaves every other action
        // to default handling.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dismiss();
                return true;
            }
            return false;
        });
        enableImeOptions();
    }

    private void initSeekBar() {

        textSizeSeekBar = IndicatorSeekBar.with(context).max(40.0f).min(1.0f)
                .onlyThumbDraggable(false)
                .progress(mTextSize)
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

        opacitySeekBar = IndicatorSeekBar.with(context)
                .max(100.0f)
                .min(1.0f)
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

        LinearLayout seekBar_layout = findViewById(R.id.seekBar_layout);
        // Index 1 places the size bar after the layout's first child, so that child must already
        // exist; the opacity bar goes at the end.
        seekBar_layout.addView(textSizeSeekBar, 1);
        seekBar_layout.addView(opacitySeekBar);

        textSizeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // The progress is kept as the new dp size, so getPaintSize reports the user's last
                // choice.
                mTextSize = seekParams.progress;
                input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, seekParams.progress);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });

        opacitySeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // The 1–100 bar maps to 0.01–1.0 alpha; for example progress 75 gives 0.75.
                mOpacity = seekParams.progress / 100f;
                input.setAlpha(mOpacity);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });
    }

    public void enableImeOptions() {
        // Pairs with the listener set in initUI, so the keyboard shows a Done key that closes the
        // dialog.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Plain text with sentence capitalisation.
        input.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    public String getInputText() {
        // Leading and trailing whitespace is dropped, so "  hi " comes back as "hi", and input of
        // only spaces comes back empty.
        return input.getText().toString().trim();
    }

    public int getPaintColor() {
        return mPaintColor;
    }

    public int getPaintSize() {
        return mTextSize;
    }

    public float getOpacity() {
        return mOpacity;
    }
}
