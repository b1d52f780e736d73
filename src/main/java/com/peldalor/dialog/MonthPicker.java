/*
 * Shows a dialog for choosing a year and a month. The caller passes a zero-based month and, after
 * the dialog closes, reads the public selectedYear, selectedMonth and isOK fields; only the
 * positive button sets isOK to true. The month cells are TextViews inside row LinearLayouts under
 * month_picker_content. Each cell is tagged with its one-based month number as text, and every
 * selection path walks that two-level tree and turns a tag back into a zero-based month. onCreate
 * fills the labels, marks the starting month, then wires the taps.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.Utils;

import java.util.Calendar;

public class MonthPicker extends Dialog {
    private Context c;
    private LinearLayout root;
    private TextView picker_ym;
    /**
     * Year shown in the header; the arrow buttons change it with no lower or upper bound.
     */
    public int selectedYear;
    /**
     * Zero-based month, 0 for the first, kept in step with the selected cell as its tag minus one.
     */
    public int selectedMonth;
    public boolean isOK;

    /**
     * One-based month as text, matched against the cell tags to mark the starting cell; setToday
     * uses its own local copy and leaves this field unchanged.
     */
    private String mMonth;

    public MonthPicker(Context c, int year, int month) {
        super(c, R.style.Dialog);

        this.c = c;
        selectedYear = year;
        selectedMonth = month;
        // Example: month 4 gives mMonth "5", so the cell tagged "5" starts selected.
        mMonth = String.valueOf(month + 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_monthpicker);

        picker_ym = findViewById(R.id.picker_ym);
        picker_ym.setText(String.valueOf(selectedYear));

        initNumber();
        initPicker();
        setClickListener();
    }

    private void initNumber() {
        TextView month1 = findViewById(R.id.month1);
        TextView month2 = findViewById(R.id.month2);
        TextView month3 = findViewById(R.id.month3);
        TextView month4 = findViewById(R.id.month4);
        TextView month5 = findViewById(R.id.month5);
        TextView month6 = findViewById(R.id.month6);
        TextView month7 = findViewById(R.id.month7);
        TextView month8 = findViewById(R.id.month8);
        TextView month9 = findViewById(R.id.month9);
        TextView month10 = findViewById(R.id.month10);
        TextView month11 = findViewById(R.id.month11);
        TextView month12 = findViewById(R.id.month12);

        TextView[] texts = new TextView[12];
        texts[0] = month1;
        texts[1] = month2;
        texts[2] = month3;
        texts[3] = month4;
        texts[4] = month5;
        texts[5] = month6;
        texts[6] = month7;
        texts[7] = month8;
        texts[8] = month9;
        texts[9] = month10;
        texts[10] = month11;
        texts[11] = month12;

        // Month-name date formats need a smaller text size outside Korean and Japanese
        if (!Utils.language.equals("ko") && !Utils.language.equals("ja")) {
            // Defaults to 4 when the preference was never saved, so the smaller size also applies
            // before any format is chosen.
            int currentFormat = Utils.prefs.getInt("date_format", 4);
            if (currentFormat == 3 || currentFormat == 4) {
                for (int i = 0; i < 12; i++) {
                    texts[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }
            }
        }

        // Each label is built from its tag, so the tags alone decide which month a cell names and
        // which month it reports when tapped.
        for (int i = 0; i < 12; i++) {
            TextView textView = texts[i];
            textView.setText(DateUtils.format5(textView.getTag().toString()));
        }
    }

    private void initPicker() {
        root = findViewById(R.id.month_picker_content);

        int rootTotalChildCount = root.getChildCount();

        // The labelled break leaves both loops at the first matching tag, so at most one cell
        // starts selected; if none matches, no cell is selected while selectedMonth still holds
        // the passed month.
        outer_loop:
        for (int i = 0; i < rootTotalChildCount; i++) {
            View temp = root.getChildAt(i);
            if (temp instanceof LinearLayout) {
                LinearLayout in = (LinearLayout) temp;
                int total = in.getChildCount();
                for (int j = 0; j < total; j++) {
                    View t = in.getChildAt(j);
                    if (t instanceof TextView) {
                        TextView t2 = (TextView) t;
                        // Every TextView in a row must carry a tag, since getTag().toString() is
                        // called on each one reached.
                        if (t2.getTag().toString().equals(mMonth)) {
                            t2.setSelected(true);
                            break outer_loop;
                        }
                    }
                }
            }
        }

        rootTotalChildCount = root.getChildCount();
        for (int i = 0; i < rootTotalChildCount; i++) {
            View temp = root.getChildAt(i);

            if (temp instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) temp;
                int total = layout.getChildCount();
                for (int j = 0; j < total; j++) {
                    View t = layout.getChildAt(j);

                    if (t instanceof TextView) {
                        // Every cell gets the same handler, which clears the selection on all
                        // cells before selecting the tapped one, so exactly one cell is selected
                        // after a tap.
                        t.setOnClickListener(v -> {
                            Utils.playAnimateButton(v);
                            int rootTotalChildCount1 = root.getChildCount();
                            for (int k = 0; k < rootTotalChildCount1; k++) {
                                View temp1 = root.getChildAt(k);

                                if (temp1 instanceof LinearLayout) {
                                    LinearLayout layout1 = (LinearLayout) temp1;
                                    int total1 = layout1.getChildCount();
                                    for (int k1 = 0; k1 < total1; k1++) {
                                        View t1 = layout1.getChildAt(k1);

                                        if (t1 instanceof TextView) {
                                            TextView t2 = (TextView) t1;
                                            if (t2.isSelected()) t2.setSelected(false);
                                        }
                                    }
                                }
                            }
                            TextView selected = (TextView) v;
                            selected.setSelected(true);
                            // A tap on the cell tagged "7" stores 6 here, matching the zero-based
                            // month the constructor takes.
                            selectedMonth = Integer.parseInt(selected.getTag().toString()) - 1;
                        });
                    }
                }
            }
        }

        ImageView left = findViewById(R.id.picker_left);
        ImageView right = findViewById(R.id.picker_right);

        // Short taps step the year by one; the pre-decrement and pre-increment update the field
        // before it is shown.
        left.setOnClickListener(v -> picker_ym.setText(String.valueOf(--selectedYear)));

        right.setOnClickListener(v -> picker_ym.setText(String.valueOf(++selectedYear)));

        // Long presses jump ten years; returning true consumes the press so the short-tap handler
        // does not also fire.
        left.setOnLongClickListener(v -> {
            picker_ym.setText(String.valueOf(selectedYear -= 10));
            return true;
        });

        right.setOnLongClickListener(v -> {
            picker_ym.setText(String.valueOf(selectedYear += 10));
            return true;
        });
    }

    private void setClickListener() {
        // Tapping the year text jumps both the year and the month to the current date.
        picker_ym.setOnClickListener(v -> setToday());

        TextView negative = findViewById(R.id.negative);
        TextView positive = findViewById(R.id.positive);

        // Cancelling leaves isOK false, but the year and month fields keep whatever was last
        // chosen.
        negative.setOnClickListener(v -> dismiss());

        positive.setOnClickListener(v -> {
            isOK = true;
            dismiss();
        });
    }

    private void setToday() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to compare with the one-based tags; for
        // month index 2 the tag "3" matches and selectedMonth becomes 2 again.
        int month = calendar.get(Calendar.MONTH) + 1;

        picker_ym.setText(String.valueOf(year));
        selectedYear = year;

        String mMonth = String.valueOf(month);
        int rootTotalChildCount = root.getChildCount();
        for (int i = 0; i < rootTotalChildCount; i++) {
            View temp = root.getChildAt(i);

            if (temp instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) temp;
                int total = layout.getChildCount();
                for (int j = 0; j < total; j++) {
                    View t = layout.getChildAt(j);

                    if (t instanceof TextView) {
                        TextView t2 = (TextView) t;
                        String tag = t2.getTag().toString();

                        // Unlike a tap, this single walk selects the match and deselects every
                        // other cell, and only the matched cell plays the press animation.
                        if (tag.equals(mMonth)) {
                            Utils.playAnimateButton(t2);
                            t2.setSelected(true);
                            selectedMonth = Integer.parseInt(tag) - 1;
                        } else {
                            if (t2.isSelected()) t2.setSelected(false);
                        }
                    }
                }
            }
        }
    }
}
