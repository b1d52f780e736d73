/*
 * Offers a brush color chooser in a popup with two picker modes, a palette line with a shade line
 * or a pair of seek-bar pickers, plus a grid of recent colors. onCreate positions the window, then
 * findViews, initUI, initLineColorPicker, initSeekBarPicker and initRecentColor run in that order,
 * each relying on views found by findViews. Every picker listener and recent-color cell updates
 * mPaintColor and the preview through displayColor. Preferences supply the last mode, primary
 * color and recent list on open, and savePopupColor writes them back, so it must be called after
 * onCreate.
 */
package com.peldalor.dialog.drawing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.peldalor.lib.seekbarcolorpicker.SeekBarColorPicker;
import com.peldalor.lib.shiftcolorpicker.LineColorPicker;
import com.peldalor.lib.shiftcolorpicker.OnColorChangedListener;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class DrawingPopupColor extends Dialog {
    private Context context;
    /**
     * Base hues for linePicker1, parsed to ints once in initLineColorPicker.
     */
    private String palette[] = new String[]{
            "#FF9100", "#FFC400", "#FFEA00", "#76FF03", "#00E676",
            "#00E5FF", "#40C4FF", "#536DFE", "#7C4DFF", "#E040FB", "#FF5252"
    };
    private TextView colorHex;
    private ImageView show1, show2, btnTogglePicker;
    private LineColorPicker linePicker1, linePicker2;
    private TableLayout colorTable;
    private SeekBarColorPicker seekBarPicker1, seekBarPicker2;
    private LinearLayout linePickerLayout, seekBarPickerLayout;
    private int mPaintColor;
    /**
     * Taken from the constructor's color alpha; nothing in this class changes it afterwards.
     */
    private float mOpacity;

    public DrawingPopupColor(Context context, int mPaintColor) {
        super(context, R.style.PopupWindow);
        this.context = context;
        // Like the brush popup, the color is stored apart from its opacity, which is read from the
        // original argument's alpha byte.
        this.mPaintColor = Color.parseColor(Utils.getHex(mPaintColor));
        this.mOpacity = (float) Color.alpha(mPaintColor) / 255;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawing_popup_color);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = (ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.y = Utils.dp2px(105);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.windowAnimations = R.style.Animations_GrowFromTop;


        findViews();
        initUI();
        initLineColorPicker();
        initSeekBarPicker();
        initRecentColor();
    }

    private void findViews() {
        linePickerLayout = findViewById(R.id.linePicker_layout);
        seekBarPickerLayout = findViewById(R.id.seekBarPicker_layout);
        btnTogglePicker = findViewById(R.id.togglePicker);

        linePicker1 = findViewById(R.id.linePicker1);
        linePicker2 = findViewById(R.id.linePicker2);
        seekBarPicker1 = findViewById(R.id.seekBarPicker1);
        seekBarPicker2 = findViewById(R.id.seekBarPicker2);

        colorHex = findViewById(R.id.colorHex);
        show1 = findViewById(R.id.preview);
        show2 = findViewById(R.id.show2);
        colorTable = findViewById(R.id.recentColor_table);
    }

    private void initUI() {
        // Preference value 0 shows the line pickers and anything else shows the seek-bar pickers;
        // the toggle icon follows the same pairing togglePicker uses.
        int last_color_style = Utils.prefs.getInt("drawingLastColorPicker", 0);
        linePickerLayout.setVisibility(last_color_style == 0 ? View.VISIBLE : View.GONE);
        seekBarPickerLayout.setVisibility(last_color_style == 0 ? View.GONE : View.VISIBLE);
        // show1 keeps the color the popup opened with, while displayColor updates show2 and the
        // hex label with the current choice.
        show1.setBackgroundColor(mPaintColor);
        displayColor(mPaintColor);
        btnTogglePicker.setImageResource(last_color_style == 0 ?
                R.drawable.ic_iv_color_picker_2 : R.drawable.ic_iv_color_palette);
        btnTogglePicker.setOnClickListener(v -> {
            togglePicker();
        });
    }

    private void initLineColorPicker() {
        // Line palette picker
        int[] myColor = new int[palette.length];
        for (int i = 0; i < palette.length; i++) {
            myColor[i] = Color.parseColor(palette[i]);
        }
        linePicker1.setColors(myColor);

        // Line shade picker
        int primary_color = Utils.prefs.getInt("drawingPrimaryColor", 0xff00e5ff);
        linePicker2.setColors(getColorShades(primary_color));

        linePicker1.setSelectedColor(mPaintColor);
        linePicker2.setSelectedColor(mPaintColor);

        // One listener serves both lines; picking in either keeps both selections in step, and
        // when linePicker1 reports a selected color the shade line is regenerated from the new
        // color.
        OnColorChangedListener onColorChangedListener = color -> {
            linePicker1.setSelectedColor(color);
            linePicker2.setSelectedColor(color);
            if (linePicker1.isColorSelected()) linePicker2.setColors(getColorShades(color));
            displayColor(color);
            mPaintColor = color;
        };

        linePicker1.setOnColorChangedListener(onColorChangedListener);
        linePicker2.setOnColorChangedListener(onColorChangedListener);
    }

    /**
     * Returns 11 shades ordered from darkest (75% toward black) to lightest (90% toward white); no
     * entry uses 0, so the input color itself is not in the list.
     */
    private int[] getColorShades(int color) {
        int[] shades = new int[11];
        shades[0] = shadeColor(color, -0.75);
        shades[1] = shadeColor(color, -0.625);
        shades[2] = shadeColor(color, -0.50);
        shades[3] = shadeColor(color, -0.375);
        shades[4] = shadeColor(color, -0.25);
        shades[5] = shadeColor(color, -0.125);
        shades[6] = shadeColor(color, 0.125);
        shades[7] = shadeColor(color, 0.30);
        shades[8] = shadeColor(color, 0.50);
        shades[9] = shadeColor(color, 0.70);
        shades[10] = shadeColor(color, 0.90);

        return shades;
    }

    /**
     * Moves each RGB channel toward black for negative percent or toward white for positive, by
     * the fraction |percent|, keeping the original alpha.
     */
    private int shadeColor(int color, double percent) {
        int removeAlpha = Color.rgb(
                (color >> 16) & 0xFF,
                (color >> 8) & 0xFF,
                (color) & 0xFF);
        // Formatting the alpha-free color as six hex digits and parsing it back yields the same
        // RGB value as a non-negative long.
        long f = Long.parseLong(String.format("#%06X", 0xFFFFFF & removeAlpha)
                .substring(1), 16);
        final double t = percent < 0 ? 0 : 255.0;
        final double p = percent < 0 ? percent * -1 : percent;
        // Inside this method R, G and B are channel values, shadowing the resource class R; >>
        // binds tighter than &, so G is (f >> 8) & 0xFF. For channel 200 at -0.5: t = 0, p = 0.5,
        // round(-100) + 200 = 100; at 0.5: round(55 × 0.5) = 28, giving 228.
        long R = f >> 16, G = f >> 8 & 0x00FF, B = f & 0x0000FF;
        return Color.argb(
                Color.alpha(color),
                (int) (Math.round((t - R) * p) + R),
                (int) (Math.round((t - G) * p) + G),
                (int) (Math.round((t - B) * p) + B));
    }

    /**
     * seekBarPicker2 starts with the shades of the opening color, so its range matches what is
     * shown before any drag.
     */
    private void initSeekBarPicker() {
        // init seekBarPicker2
        seekBarPicker2.setColors(hueColorShades(mPaintColor));

        // init seekBarPicker1 and seekBarPicker2 listener
        SeekBarColorPicker.OnColorPickerChangeListener onColorPickerChangeListener = new SeekBarColorPicker.OnColorPickerChangeListener() {
            @Override
            public void onColorChanged(SeekBarColorPicker seekBarColorPicker, int color) {
                // Listener sources are told apart by reference: only changes on seekBarPicker1
                // rebuild seekBarPicker2, so dragging seekBarPicker2 does not reset its own range.
                if (seekBarColorPicker == seekBarPicker1) {
                    seekBarPicker2.setColors(hueColorShades(color));
                }
                displayColor(color);
                mPaintColor = color;
            }

            @Override
            public void onStartTrackingTouch(SeekBarColorPicker seekBarColorPicker) {

            }

            @Override
            public void onStopTrackingTouch(SeekBarColorPicker seekBarColorPicker) {
            }
        };

        seekBarPicker1.setOnColorPickerChangeListener(onColorPickerChangeListener);
        seekBarPicker2.setOnColorPickerChangeListener(onColorPickerChangeListener);
    }

    /**
     * Returns 9 evenly spaced shades: -1.00 drives each channel to 0 (black), 0.00 keeps the
     * color, and 1.00 drives each channel to 255 (white).
     */
    private int[] hueColorShades(int color) {
        int[] shades = new int[9];

        shades[0] = shadeColor(color, -1.00);
        shades[1] = shadeColor(color, -0.75);
        shades[2] = shadeColor(color, -0.50);
        shades[3] = shadeColor(color, -0.25);
        shades[4] = shadeColor(color, 0.00);
        shades[5] = shadeColor(color, 0.25);
        shades[6] = shadeColor(color, 0.50);
        shades[7] = shadeColor(color, 0.75);
        shades[8] = shadeColor(color, 1.00);

        return shades;
    }

    /**
     * Fills the grid's image cells in row order with colors from the saved list, split on the
     * separator character; cells beyond the list get an empty tag, which saveRecentColor skips.
     */
    private void initRecentColor() {
        // Recent color picker
        String[] recentColor = Utils.prefs.getString("recent_brushColor", "#ECECEC").split("―");
        int countRow = colorTable.getChildCount();
        int count = 0;
        for (int i = 0; i < countRow; i++) {
            View tableRow = colorTable.getChildAt(i);
            // Non-row children of the table and non-image cells are skipped and do not consume a
            // saved color.
            if (tableRow instanceof TableRow) {
                TableRow row = (TableRow) tableRow;
                int countColumn = row.getChildCount();
                for (int j = 0; j < countColumn; j++) {
                    View imageView = row.getChildAt(j);
                    if (imageView instanceof ImageView) {
                        ImageView color = (ImageView) imageView;
                        if (count < recentColor.length) {
                            color.setColorFilter(Color.parseColor(recentColor[count]), PorterDuff.Mode.SRC_IN);
                            // The hex string is kept as the tag so both the click handler and
                            // saveRecentColor can read it back.
                            color.setTag(recentColor[count]);
                            color.setOnClickListener(view -> {
                                Utils.playAnimateButton(view);
                                int backgroundColor = Color.parseColor(view.getTag().toString());
                                displayColor(backgroundColor);
                                mPaintColor = backgroundColor;
                            });
                            count++;
                        } else color.setTag("");
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list with the new color first, followed by the grid's tags in order, leaving
     * out empty tags and exact string matches of the new color; tags [#111, #222, empty] plus
     * "#222" give "#222―#111". The result holds at most one more entry than the grid has cells.
     */
    public void saveRecentColor(String color) {
        StringBuilder recent_color = new StringBuilder(color);
        int countRow = colorTable.getChildCount();
        for (int i = 0; i < countRow; i++) {
            View tableRow = colorTable.getChildAt(i);
            if (tableRow instanceof TableRow) {
                TableRow row = (TableRow) tableRow;
                int countColumn = row.getChildCount();
                for (int j = 0; j < countColumn; j++) {
                    View imageView = row.getChildAt(j);
                    if (imageView instanceof ImageView) {
                        ImageView color_item = (ImageView) imageView;
                        // Every image cell has a tag because initRecentColor assigns one to each,
                        // so this read depends on initRecentColor having run.
                        String item = color_item.getTag().toString();
                        if (!TextUtils.isEmpty(item) && !item.equals(color)) {
                            recent_color.append("―").append(item);
                        }
                    }
                }
            }
        }
        Utils.savePrefs("recent_brushColor", recent_color.toString());
    }

    /**
     * Shows the current choice in show2 and as hex text drawn in that same color.
     */
    private void displayColor(int color) {
        show2.setBackgroundColor(color);
        colorHex.setText(Utils.getHex(color));
        colorHex.setTextColor(color);
    }

    /**
     * Switches by checking the line layout's visibility, so the two layouts always stay opposite.
     */
    private void togglePicker() {
        if (linePickerLayout.getVisibility() == View.VISIBLE) {
            linePickerLayout.setVisibility(View.GONE);
            seekBarPickerLayout.setVisibility(View.VISIBLE);
            btnTogglePicker.setImageResource(R.drawable.ic_iv_color_palette);
        } else {
            linePickerLayout.setVisibility(View.VISIBLE);
            seekBarPickerLayout.setVisibility(View.GONE);
            btnTogglePicker.setImageResource(R.drawable.ic_iv_color_picker_2);
        }
    }

    public int getPaintColor() {
        return mPaintColor;
    }

    public float getOpacity() {
        return mOpacity;
    }

    public void savePopupColor() {
        // linePicker1's color becomes the primary color that seeds the shade line on the next
        // open, and the visible layout is saved as 0 for line pickers or 1 for seek-bar pickers.
        Utils.savePrefs("drawingPrimaryColor", linePicker1.getColor());
        Utils.savePrefs("drawingLastColorPicker", linePickerLayout.getVisibility() == View.VISIBLE ? 0 : 1);
        saveRecentColor(Utils.getHex(mPaintColor));
    }
}
