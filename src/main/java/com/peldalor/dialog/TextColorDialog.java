/*
 * Lets the user pick a color by dragging a picker view, typing a hex code or tapping a swatch of
 * recent colors, and keeps a preview image, sample text and the hex field in step. Recent colors
 * live in a preference as one string joined by the "―" character, under a key chosen by type 1
 * versus any other type, and the first entry seeds the picker. Picker changes flow through
 * onColorChanged into the hex field, and hex edits flow through afterTextChanged back into the
 * picker, with the fromHex flag stopping the echo. On OK the chosen color is saved first in the
 * stored list, and callers read isOK, getRecentColor and getColor after dismissal.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.peldalor.helper.SoftKeyboardDetector;
import com.peldalor.lib.colorpickerview.ColorPickerView;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextColorDialog extends Dialog implements ColorPickerView.OnColorChangedListener,
        View.OnTouchListener, View.OnClickListener, TextWatcher {

  private Context context;
  private ImageView preview;
  private TextView text, colorHex;
  private ColorPickerView colorPicker;
  private TableLayout colorTable;
  private Pattern hexPattern;
  /**
   * fromHex marks a picker update that came from typed hex, so onColorChanged leaves the field
   * alone; isOK is set only by the positive button.
   */
  private boolean fromHex, isOK;
  private int type;
  /**
   * Null until OK is pressed, then "#RRGGBB" with no alpha.
   */
  private String sHexColor;

  public TextColorDialog(Context context,int type) {
    super(context, R.style.Dialog);
    this.context = context;
    this.type = type;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setFormat(PixelFormat.RGBA_8888);
    getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);
    setContentView(R.layout.dialog_text_color);

    preview = findViewById(R.id.txtColor_preview);
    text = findViewById(R.id.txtColor_text);
    colorHex = findViewById(R.id.txtColor_hex);
    colorPicker = findViewById(R.id.colorPickerView);

    colorTable = findViewById(R.id.txtColor_table);
    // A touch anywhere else in the dialog ends hex editing (see onTouch).
    findViewById(R.id.txtColor_layout).setOnTouchListener(this);

    String recentColors;
    if(type == 1)
      recentColors = Utils.prefs.getString("recent_hexColor","#E158AB");
    else
      recentColors = Utils.prefs.getString("url_recentColor","#FF7473");

    // Example: "#112233―#E158AB" yields two entries, and a value with no separator yields one.
    // Each entry later goes to Color.parseColor, so it must be in a form that method accepts.
    String[] recentColorList = recentColors.split("―");

    initRecentColor(recentColorList);
    initPicker(recentColorList[0]);
    initCustomColor();
    setupSoftKeyboardDetector();

    TextView btnCancel = findViewById(R.id.negative);
    TextView btnOK = findViewById(R.id.positive);
    btnCancel.setOnClickListener(this);
    btnOK.setOnClickListener(this);
  }

  private void initPicker(String hexColor) {
    // Example: "#E158AB" tints the preview, colors the sample text, shows "E158AB" in the field
    // and moves the picker to that color.
    preview.setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_IN);
    text.setTextColor(Color.parseColor(hexColor));

    // Assumes a leading '#', which substring(1) strips.
    String hexSubColor = getHexSubString(hexColor);
    colorHex.setText(hexSubColor);

    colorPicker.setColor(Color.parseColor(hexColor), true);
  }

  private void setupSoftKeyboardDetector() {
    SoftKeyboardDetector softKeyboardDetector = new SoftKeyboardDetector(context);
    addContentView(softKeyboardDetector, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    softKeyboardDetector.setOnShownKeyboard(() -> {});
    softKeyboardDetector.setOnHiddenKeyboard(() -> {});
  }

  private void initCustomColor() {
    hexPattern = Pattern.compile("^[0-9a-fA-F]*$");
    // The filters apply in order: input beyond six characters is cut, letters are upper-cased,
    // then any source chunk holding a non-hex character clears the field and is dropped.
    InputFilter[] filter = new InputFilter[3];
    filter[0] = new InputFilter.LengthFilter(6);
    filter[1] = new InputFilter.AllCaps();
    filter[2] = (source, start, end, dest, dstart, dend) -> {
      Matcher matcher = hexPattern.matcher(source);
      if (!matcher.matches()) {
        colorHex.setText("");
        return "";
      }
      // Returning null accepts the source unchanged.
      return null;
    };
    colorHex.setFilters(filter);
    colorHex.addTextChangedListener(this);
    colorHex.setOnFocusChangeListener((v, hasFocus) -> {
      if(hasFocus){
          final InputMethodManager imm = (InputMethodManager) context
                  .getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(colorHex, InputMethodManager.SHOW_IMPLICIT);
      }
    });
    colorPicker.setOnTouchListener((view, motionEvent) -> {
        // Stops an enclosing view from taking over drag gestures inside the picker; returning
        // false still lets the picker handle the event.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    });
    colorPicker.setOnColorChangedListener(this);
  }

  @Override
  public void onColorChanged(int color) {
    preview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    text.setTextColor(color);
    // A change from the picker rewrites the field and drops its focus and keyboard. That setText
    // fires afterTextChanged, whose equality check keeps an opaque color from being pushed back.
    if (!fromHex) {
        colorHex.setText(getHexString(color));
        if (colorHex.hasFocus()) {
          InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(colorHex.getWindowToken(), 0);
          colorHex.clearFocus();
        }
    }
    // Reset after every callback, so only the single change started by typed hex skips the field
    // update.
    fromHex = false;
  }

  public int getColor(){
    return colorPicker.getColor();
  }

  /**
   * Masks off the alpha byte, so 0xFFE158AB becomes "#E158AB"; getHexString does the same without
   * the '#'.
   */
  private String getHex(int intColor) {
    return "#" + String.format("%06X", 0xFFFFFF & intColor);
  }

  private String getHexString(int intColor) {
    return String.format("%06X", 0xFFFFFF & intColor);
  }

  private String getHexSubString(String hexColor) {
    return hexColor.substring(1);
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Text changes made while the field lacks focus, such as those from initPicker, are ignored
    // here.
    if (colorHex.isFocused()) {
      int c = parseColorString(s.toString());
      // Equal colors are skipped to avoid a redundant setColor. fromHex is set first, so the
      // resulting onColorChanged does not overwrite what the user is typing.
      if (c != colorPicker.getColor()) {
          fromHex = true;
          colorPicker.setColor(c, true);
      }
    }
  }

  /**
   * The length after an optional '#' picks the layout: 0 gives opaque black and 1–2 set only blue.
   * With 3, each single digit is used as is, not doubled, so "ABC" gives 10, 11, 12; with 4, red
   * is 0 and two pairs follow, so "1234" gives 0, 0x12, 0x34. With 5, one red digit precedes two
   * pairs, 6 is opaque RRGGBB ("E158AB" gives 225, 88, 171), and 7 or 8 put alpha first. Partial
   * input still yields a color while typing.
   */
  private int parseColorString(String string) throws NumberFormatException{

    int a, r, g, b;

    if(string.startsWith("#"))
      string = string.substring(1);

    if(string.length() == 0) {
      a = 255;
      r = 0;
      g = 0;
      b = 0;
    }else if(string.length() > 2){
      if (string.length() == 3) {
        a = 255;
        r = Integer.parseInt(string.substring(0, 1), 16);
        g = Integer.parseInt(string.substring(1, 2), 16);
        b = Integer.parseInt(string.substring(2, 3), 16);
      } else if (string.length() == 4){
        a = 255;
        r = 0;
        g = Integer.parseInt(string.substring(0, 2), 16);
        b = Integer.parseInt(string.substring(2, 4), 16);
      } else if (string.length() == 5) {
        a = 255;
        r = Integer.parseInt(string.substring(0, 1), 16);
        g = Integer.parseInt(string.substring(1, 3), 16);
        b = Integer.parseInt(string.substring(3, 5), 16);
      } else if (string.length() == 6) {
        a = 255;
        r = Integer.parseInt(string.substring(0, 2), 16);
        g = Integer.parseInt(string.substring(2, 4), 16);
        b = Integer.parseInt(string.substring(4, 6), 16);
      } else if (string.length() == 7) {
        a = Integer.parseInt(string.substring(0, 1), 16);
        r = Integer.parseInt(string.substring(1, 3), 16);
        g = Integer.parseInt(string.substring(3, 5), 16);
        b = Integer.parseInt(string.substring(5, 7), 16);
      } else if (string.length() == 8) {
        a = Integer.parseInt(string.substring(0, 2), 16);
        r = Integer.parseInt(string.substring(2, 4), 16);
        g = Integer.parseInt(string.substring(4, 6), 16);
        b = Integer.parseInt(string.substring(6, 8), 16);
      } else {
        a = -1;
        r = -1;
        g = -1;
        b = -1;
      }
    }else {
      a = 255;
      r = 0;
      g = 0;
      b = Integer.parseInt(string, 16);
    }

    return Color.argb(a, r, g, b);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Registered on the root layout, so while the field has focus a tap elsewhere ends hex
    // editing, hides the keyboard and consumes the touch; otherwise the touch passes on.
    if (v != colorHex && colorHex.hasFocus()) {
        colorHex.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(colorHex.getWindowToken(), 0);
        colorHex.clearFocus();
        return true;
    } else {
        return false;
    }
  }

  private void initRecentColor(String[] recentColorList) {

    // inner counts swatch ImageViews within one row and restarts at 0 for each row, so every row
    // is filled from the start of the list. Swatches past the list end get an empty tag, which the
    // click handler and setPrefRecentColor treat as unused.
    int rowCount = colorTable.getChildCount();

    for (int i = 0; i < rowCount; i++) {
      View viewTableRow = colorTable.getChildAt(i);
      if (viewTableRow instanceof TableRow) {
        TableRow tableRow = (TableRow) viewTableRow;
        int recentColorCount = tableRow.getChildCount();
        int inner = 0;
        for (int j = 0; j < recentColorCount; j++) {
          View viewRecentColor = tableRow.getChildAt(j);
          if (viewRecentColor instanceof ImageView) {
            ImageView recentColor = (ImageView) viewRecentColor;
            if (inner < recentColorList.length) {
                recentColor.setColorFilter(Color.parseColor(recentColorList[inner]), PorterDuff.Mode.SRC_IN);
                recentColor.setTag(recentColorList[inner]);
                recentColor.setOnClickListener(v -> {
                    Utils.playAnimateButton(v);
                    String hex = ((ImageView) v).getTag().toString();
                    if (!TextUtils.isEmpty(hex)) {
                        initPicker(hex);
                    }
                });
                inner++;
            } else {
                recentColor.setTag("");
            }
          }
        }
      }
    }
  }

  private void setPrefRecentColor(String hex){
    // Builds the new list with the chosen color first, then every non-empty swatch tag that
    // differs from it, in table order. Example: choosing "#112233" with swatches "#E158AB",
    // "#112233" and one empty stores "#112233―#E158AB".
    StringBuilder sbHex = new StringBuilder(hex);
    int rowCount = colorTable.getChildCount();
    for (int i = 0; i < rowCount; i++) {
      View viewTableRow = colorTable.getChildAt(i);
      if (viewTableRow instanceof TableRow) {
        TableRow tableRow = (TableRow) viewTableRow;
        int recentColorCount = tableRow.getChildCount();
        for (int j = 0; j < recentColorCount; j++) {
          View viewRecentColor = tableRow.getChildAt(j);
          if (viewRecentColor instanceof ImageView) {
            ImageView recentColor = (ImageView) viewRecentColor;
            String hexValue = recentColor.getTag().toString();
            if (!TextUtils.isEmpty(hexValue) && !hexValue.equals(hex)) {
              sbHex.append("―").append(hexValue);
            }
          }
        }
      }
    }
    // The key matches the one read in onCreate for the same type.
    Utils.savePrefs(type==1?"recent_hexColor":"url_recentColor",sbHex.toString());
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.positive) {
      // Taken from the picker rather than the field, so the saved value is the picker's current
      // color with alpha dropped.
      sHexColor = getHex(colorPicker.getColor());
      setPrefRecentColor(sHexColor);
      isOK = true;
    }
    // Both buttons close the dialog, but only OK records a result.
    this.dismiss();
  }

  public boolean isOK(){
    return isOK;
  }

  public String getRecentColor(){
      return sHexColor;
  }

}
