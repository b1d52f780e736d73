package com.peldalor.lib.are.styles;

import android.text.Editable;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * A text style driven by a toolbar button. The edit text calls applyStyle for every changed range,
 * and a click on the button applies or removes the style over the selection.
 */
public interface IARE_Style {

    void setListenerForImageView(ImageView imageView);

    /**
     * Applies the style to start..end if it is checked, or takes it off that range if not.
     */
    void applyStyle(Editable editable, int start, int end);

    ImageView getImageView();

    void setChecked(boolean isChecked);

    boolean getIsChecked();

    EditText getEditText();
}
