package com.peldalor.lib.are;

import android.content.Context;
import android.util.AttributeSet;

import com.peldalor.lib.are.cb.CbEditText;
import com.peldalor.lib.are.styles.IARE_Style;
import com.peldalor.lib.are.styles.toolbar.ARE_Toolbar;

import java.util.ArrayList;

/**
 * Rich text block of the memo editor. It takes its styles from the shared ARE_Toolbar: while
 * monitoring, typing applies the toolbar's checked styles, and a caret move shows the styles
 * at the caret on the toolbar. HTML reading and writing come from CbEditText.
 */
public class AREditText extends CbEditText {
    private ARE_Toolbar mToolbar;
    private boolean mMonitoring = true;

    public AREditText(Context context) {
        this(context, null);
    }

    public AREditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AREditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFixedToolbar(ARE_Toolbar toolbar) {
        mToolbar = toolbar;
        if (mMonitoring) {
            startMonitor();
        }
    }

    /**
     * Typing applies the toolbar's styles again.
     */
    public void startMonitor() {
        mMonitoring = true;
        if (mToolbar != null) {
            setFixedToolbar(null, mToolbar.getStylesList());
        }
    }

    /**
     * Text changes leave styles alone, e.g. while the editor moves or restores text.
     */
    public void stopMonitor() {
        mMonitoring = false;
        setFixedToolbar(null, new ArrayList<IARE_Style>());
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (mToolbar != null && mMonitoring && hasFocus() && selStart >= 0) {
            mToolbar.updateCheckStatus(getEditableText(), selStart, selEnd);
        }
    }
}
