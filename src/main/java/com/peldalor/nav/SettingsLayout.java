/*
 * A reusable settings row that inflates settings_layout into this RelativeLayout, giving a title,
 * a summary and a SwitchButton. When created from XML it fills them from the SettingsLayout
 * styleable attributes. Package-level setters let other code in this package change text, colour,
 * visibility and switch state afterwards. initView must run before setTypeArray, because the
 * attribute step writes into the views that initView looks up.
 */
package com.peldalor.nav;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.lib.SwitchButton;
import com.peldalor.popmemo.R;

public class SettingsLayout
        extends RelativeLayout {

    SwitchButton switchButton;
    TextView title, summary;

    /**
     * Code-only construction reads no attributes, so the row keeps whatever text and visibility
     * settings_layout declares.
     */
    public SettingsLayout(Context context) {
        super(context);
        initView();
    }

    public SettingsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        getAttrs(attrs);
    }

    /**
     * defStyleAttr is used only for reading attributes; the superclass is called with just context
     * and attrs.
     */
    public SettingsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView();
        getAttrs(attrs, defStyleAttr);
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.settings_layout, this, false));

        switchButton = findViewById(R.id.switchButton);
        title = findViewById(androidx.media.R.id.title);
        summary = findViewById(R.id.summary);
    }

    private void getAttrs(AttributeSet attributeSet) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.SettingsLayout);
        setTypeArray(typedArray);
    }

    private void getAttrs(AttributeSet attributeSet, int defAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.SettingsLayout, defAttr, 0);
        setTypeArray(typedArray);
    }

    /**
     * The numeric indexes are positions within R.styleable.SettingsLayout: 4 is the title, 1 the
     * summary, 0 the initial switch state (default off), 2 summary visibility (default shown) and
     * 3 switch visibility (default hidden). A row with no attributes therefore shows its summary
     * but not its switch.
     */
    private void setTypeArray(TypedArray typedArray) {
        String rawTitle = typedArray.getString(4);
        title.setText(rawTitle);

        String rawSummary = typedArray.getString(1);
        summary.setText(rawSummary);

        boolean rawChecked = typedArray.getBoolean(0, false);
        switchButton.setChecked(rawChecked);

        if (typedArray.getBoolean(2, true)) {
            summary.setVisibility(VISIBLE);
        } else {
            summary.setVisibility(GONE);
        }

        if (typedArray.getBoolean(3, false)) {
            switchButton.setVisibility(VISIBLE);
        } else {
            switchButton.setVisibility(GONE);
        }

        // Recycled after the last read; the TypedArray must not be touched after this.
        typedArray.recycle();
    }

    void setTitle(String titleStr) {
        title.setText(titleStr);
    }

    void setTitle(SpannableStringBuilder stringBuilder) {
        title.setText(stringBuilder);
    }

    void setSummary(String summaryStr) {
        summary.setText(summaryStr);
    }

    void setChecked(boolean isChecked) {
        switchButton.setChecked(isChecked);
    }

    void setSummary(String summaryStr, int colorId) {
        summary.setText(summaryStr);
        summary.setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    void setSummaryVisible(boolean isVisible) {
        if (isVisible) {
            summary.setVisibility(VISIBLE);
        } else {
            summary.setVisibility(GONE);
        }
    }

    void setSwitchVisible(boolean isVisible) {
        if (isVisible) {
            switchButton.setVisibility(VISIBLE);
        } else {
            switchButton.setVisibility(GONE);
        }
    }

    boolean isChecked() {
        return switchButton.isChecked();
    }

    /**
     * true gives black_01 and false gives bluegrey_01.
     */
    void setTitleColor(boolean enable) {
        int colorId = enable ? R.color.black_01 : R.color.bluegrey_01;
        title.setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    void setCheckedSwitchColor(boolean isChecked) {
        switchButton.setCheckedSwitchColor(isChecked);
    }
}
