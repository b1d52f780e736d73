/*
 * Offers one choice among up to five radio buttons. The mode picks the title, the labels and how
 * many buttons are visible: mode 1 for the date format shows five, mode 2 for the first day of the
 * week shows three, and modes 3 and 10 show two each. The constructor's value decides which button
 * starts checked, and onCheckedChanged turns later choices back into a value. After dismissal the
 * caller reads getPage for the value and isDone to learn whether the positive button closed it.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.DateUtils;

import java.util.Calendar;
import java.util.Locale;

public class RadioDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private int mode;
    /**
     * Holds a position from 0 to 4 in every mode but 2, where it holds a Calendar weekday constant
     * instead.
     */
    private int mValue;
    /**
     * Stays false unless the positive button closes the dialog, so closing it any other way reads
     * as cancelled.
     */
    private boolean isDone;

    public RadioDialog(Context context, int value, int mode) {
        super(context, R.style.Dialog);

        this.mValue = value;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_radio);

        TextView dialog_title = findViewById(R.id.dialog_title);
        TextView positive = findViewById(R.id.positive);
        TextView negative = findViewById(R.id.negative);

        positive.setOnClickListener(this);
        negative.setOnClickListener(this);

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        RadioButton rb_01 = findViewById(R.id.radio_01);
        RadioButton rb_02 = findViewById(R.id.radio_02);
        RadioButton rb_03 = findViewById(R.id.radio_03);
        RadioButton rb_04 = findViewById(R.id.radio_04);
        RadioButton rb_05 = findViewById(R.id.radio_05);

        // Unused buttons are hidden before labelling; a mode not listed here keeps all five
        // visible.
        switch (mode) {
            case 2:
                rb_04.setVisibility(View.GONE);
                rb_05.setVisibility(View.GONE);
                break;
            case 3:
            case 10:
                rb_03.setVisibility(View.GONE);
                rb_04.setVisibility(View.GONE);
                rb_05.setVisibility(View.GONE);
                break;
        }

        // The group is cleared before the starting button is checked; a value that matches no case
        // leaves nothing checked, and mValue keeps that value until the user picks one.
        radioGroup.clearCheck();
        switch (mode) {
            case 1:
                dialog_title.setText(R.string.setting_176);
                Calendar calendar = Calendar.getInstance();
                // Each label shows today's date in that pattern with Locale.US; the button order
                // matches values 0 to 4 in the switch below.
                rb_01.setText(DateUtils.format(calendar, "%yy%.%mm%.%dd%", Locale.US));
                rb_02.setText(DateUtils.format(calendar, "%mm%.%dd%.%yy%", Locale.US));
                rb_03.setText(DateUtils.format(calendar, "%dd%.%mm%.%yy%", Locale.US));
                rb_04.setText(DateUtils.format(calendar, "%MM% %d%, %yy%", Locale.US));
                rb_05.setText(DateUtils.format(calendar, "%d% %MM% %yy%", Locale.US));
                switch (mValue) {
                    case 0: // 1. Year.Month.Day
                        rb_01.setChecked(true);
                        break;
                    case 1: // 2. Month.Day.Year
                        rb_02.setChecked(true);
                        break;
                    case 2: // 3. Day.Month.Year
                        rb_03.setChecked(true);
                        break;
                    case 3: // 4. Monthname Day, Year
                        rb_04.setChecked(true);
                        break;
                    case 4: // 5. Day Monthname Year
                        rb_05.setChecked(true);
                        break;
                }
                break;

            case 2:
                dialog_title.setText(R.string.setting_53);
                rb_01.setText(R.string.calendar_08);
                rb_02.setText(R.string.calendar_14);
                rb_03.setText(R.string.calendar_09);
                switch (mValue) {
                    // Mode 2 matches Calendar weekday constants rather than positions, so a caller
                    // passing Calendar.MONDAY starts with the third button checked.
                    case Calendar.SUNDAY:
                        rb_01.setChecked(true);
                        break;
                    case Calendar.SATURDAY:
                        rb_02.setChecked(true);
                        break;
                    case Calendar.MONDAY:
                        rb_03.setChecked(true);
                        break;
                }
                break;

            case 3:
                dialog_title.setText(R.string.settings_005);
                rb_01.setText(R.string.menu_07);
                rb_02.setText(R.string.menu_05);
                switch (mValue) {
                    case 0:
                        rb_01.setChecked(true);
                        break;
                    case 1:
                        rb_02.setChecked(true);
                        break;
                }
                break;

            case 10:
                dialog_title.setText(R.string.memo_123);
                rb_01.setText(R.string.memo_018);
                rb_02.setText(R.string.memo_124);
                switch (mValue) {
                    case 0:
                        rb_01.setChecked(true);
                        break;

                    case 1:
                        rb_02.setChecked(true);
                        break;
                }
                break;
        }
        // The listener is attached only after the starting button is checked, so setting up the
        // dialog does not run onCheckedChanged.
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio_01:
                // Example: in mode 2 the first button gives Calendar.SUNDAY, while in other modes
                // it gives 0; buttons four and five always give 3 and 4, and they stay visible
                // only outside modes 2, 3 and 10.
                mValue = mode == 2 ? Calendar.SUNDAY : 0;
                break;
            case R.id.radio_02:
                mValue = mode == 2 ? Calendar.SATURDAY : 1;
                break;
            case R.id.radio_03:
                mValue = mode == 2 ? Calendar.MONDAY : 2;
                break;
            case R.id.radio_04:
                mValue = 3;
                break;
            case R.id.radio_05:
                mValue = 4;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.negative:
                isDone = false;
                dismiss();
                break;

            case R.id.positive:
                isDone = true;
                dismiss();
                break;
        }
    }

    /**
     * Returns the value whether or not the choice was confirmed; check isDone first.
     */
    public int getPage() {
        return mValue;
    }

    public boolean isDone() {
        return isDone;
    }
}
