/*
 * Lets the user step a year up or down and confirm it. The arrows change selectedYear by one on
 * tap and by ten on long press, tapping the year text jumps to the current year, and the label is
 * rewritten after each change. Callers read the public selectedYear and isOK after dismissal, and
 * isOK turns true only through the positive button.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.popmemo.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class YearPicker extends Dialog{

  private Context context;
  private TextView picker_year;
  public boolean isOK;
  public int selectedYear;

  public YearPicker(Context context, int selectedYear) {
    super(context,R.style.Dialog);
    this.context = context;
    this.selectedYear = selectedYear;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_yearpicker);

    picker_year = findViewById(R.id.picker_year);
    picker_year.setText(String.valueOf(selectedYear));
    initPicker();
    setClickListener();
  }

  private void initPicker(){

    ImageView picker_left = findViewById(R.id.picker_left);
    ImageView picker_right = findViewById(R.id.picker_right);

    picker_left.setOnClickListener(v -> {
        selectedYear = selectedYear - 1;
        picker_year.setText(String.valueOf(selectedYear));
    });
    picker_right.setOnClickListener(v -> {
        selectedYear = selectedYear + 1;
        picker_year.setText(String.valueOf(selectedYear));
    });

    // Returning true consumes the long press, so the tap listener does not also fire: a long press
    // on the right arrow from 500 gives 510, not 511.
    picker_left.setOnLongClickListener(v -> {
        selectedYear = selectedYear - 10;
        picker_year.setText(String.valueOf(selectedYear));
        return true;
    });

    picker_right.setOnLongClickListener(v -> {
        selectedYear = selectedYear + 10;
        picker_year.setText(String.valueOf(selectedYear));
        return true;
    });
  }

  private void setClickListener(){

    picker_year.setOnClickListener(v -> setToday());

    TextView negativeButton = findViewById(R.id.negative);
    TextView positiveButton = findViewById(R.id.positive);

    negativeButton.setOnClickListener(v -> YearPicker.this.dismiss());

    positiveButton.setOnClickListener(v -> {
        isOK = true;
        YearPicker.this.dismiss();
    });
  }

  private void setToday(){
    // A new GregorianCalendar holds the current time in the default time zone, so YEAR is the
    // current year there.
    Calendar cal = new GregorianCalendar();
    int year = cal.get(Calendar.YEAR);
    picker_year.setText(String.valueOf(year));
    selectedYear = year;
  }

}
