/*
 * Builds the swatch row once in the constructor. mSwatches and mColors are filled in step, so one
 * index names a swatch and its colour. An ordinary tap checks the first swatch with the tapped
 * colour and reports that colour. The custom swatch instead opens TextColorDialog; on OK it writes
 * the chosen colour into the recent swatch and picks it the same way. setCheckedColor moves the
 * check mark and is also used to show a colour chosen elsewhere.
 */
package com.peldalor.lib.are.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.peldalor.dialog.TextColorDialog;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Text colour palette in one scrolling row: the default black (slot 19), the palette (slots 0 to
 * 18), the most recent custom colour (slot 20) and the custom colour picker (slot 21). A tap
 * checks the swatch and reports its colour to the ColorPickerListener.
 */
public class ColorPickerView extends HorizontalScrollView {
    private static final int[] PALETTE = {
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5, 0xFF039BE5,
            0xFF00ACC1, 0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFC0CA33, 0xFFFDD835, 0xFFFFB300,
            0xFFFB8C00, 0xFFF4511E, 0xFF6D4C41, 0xFF757575, 0xFF546E7A};

    /**
     * Parallel to mColors: the entries at each index belong to the same swatch, in the order they
     * were added to the row.
     */
    private final List<ColorCheckedViewCheckmark> mSwatches = new ArrayList<>();
    private final List<Integer> mColors = new ArrayList<>();
    private ColorPickerListener mListener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int pad = Utils.dp2px(8);
        row.setPadding(pad, pad, pad, pad);
        addView(row);

        int size = Utils.dp2px(28);
        // The same two default colours that Html uses, so the swatch matches the default colour
        // Html shows in each theme.
        int black = Utils.isDarkTheme(context) ? 0xFFE2E2E2 : 0xFF333333;
        addSwatch(row, black, size, Utils.BLACK_COLOR_POSITION);
        // A white square sets the fixed swatches apart from the palette.
        ColorCheckedView divider = new ColorCheckedView(context, Utils.dp2px(2));
        row.addView(divider);
        for (int i = 0; i < PALETTE.length; i++) {
            addSwatch(row, PALETTE[i], size, i);
        }
        addSwatch(row, recentColor(), size, Utils.RECENT_COLOR_POSITION);
        addSwatch(row, 0, size, Utils.CUSTOM_COLOR_POSITION);
        setCheckedColor(black);
    }

    private void addSwatch(LinearLayout row, int color, int size, int num) {
        ColorCheckedViewCheckmark swatch = new ColorCheckedViewCheckmark(getContext(), color, size, num);
        int margin = Utils.dp2px(4);
        ((LinearLayout.LayoutParams) swatch.getLayoutParams()).setMargins(margin, 0, margin, 0);
        // Taken before the add, so it equals this swatch's index in both lists.
        final int index = mSwatches.size();
        swatch.setOnClickListener(v -> {
            Utils.playAnimateButton(v);
            if (num == Utils.CUSTOM_COLOR_POSITION) {
                pickCustomColor();
            } else {
                // The colour is read from mColors when the tap happens, not captured here, so the
                // recent swatch reports its new colour after pickCustomColor updates it.
                pickColor(mColors.get(index));
            }
        });
        mSwatches.add(swatch);
        mColors.add(color);
        row.addView(swatch);
    }

    /**
     * The custom colour becomes the recent swatch and is picked.
     */
    private void pickCustomColor() {
        TextColorDialog dialog = new TextColorDialog(getContext(), 1);
        dialog.setOnDismissListener(d -> {
            if (dialog.isOK() && dialog.getRecentColor() != null) {
                int color = Color.parseColor(dialog.getRecentColor());
                // The custom swatch is added last and the recent swatch just before it, so size -
                // 2 is the recent one.
                int recent = mSwatches.size() - 2;
                mColors.set(recent, color);
                mSwatches.get(recent).setColor(color);
                pickColor(color);
            }
        });
        dialog.show();
    }

    private void pickColor(int color) {
        setCheckedColor(color);
        if (mListener != null) {
            mListener.onPickColor(color);
        }
    }

    private static int recentColor() {
        String recent = Utils.prefs.getString("recent_hexColor", "#E158AB").split("\u2015")[0];
        try {
            return Color.parseColor(recent);
        } catch (IllegalArgumentException e) {
            return 0xFFE158AB;
        }
    }

    public void setColorPickerListener(ColorPickerListener listener) {
        mListener = listener;
    }

    /**
     * Checks the first swatch of this colour, or none if no swatch has it.
     */
    public void setCheckedColor(int color) {
        boolean found = false;
        for (int i = 0; i < mSwatches.size(); i++) {
            // found stops later swatches with an equal colour from being checked too; every swatch
            // is updated, which also clears the previous check.
            boolean match = !found && mColors.get(i) == color;
            found |= match;
            mSwatches.get(i).setCheckView(match);
        }
    }
}
