/*
 * Shows a help dialog with three image-and-caption pairs, each caption built from a
 * colon-separated string resource whose paragraphs begin with a numbered icon. onCreate inflates
 * the layout, styles the toolbar, then initUI fills each pair through setImageText, which passes
 * the resource text to numberSpannableString.
 */
package com.peldalor.dialog.drawing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;

public class DrawingHelpDialog extends Dialog {
    private Context context;
    private int type;

    public DrawingHelpDialog(Context context, int type) {
        // The dialog takes the translucent style at construction; the window animation is applied
        // separately once the window exists in onCreate.
        super(context, R.style.TranslucentDialog);
        this.context = context;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawing_help_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        initToolbar(context.getString(R.string.drawing_010));
        initUI();
    }

    private void initToolbar(String s) {
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setBackgroundResource(R.color.white_background);
        // Title and close icon both use the primary color on a white background so the toolbar
        // reads as one strip.
        toolbar_title.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        toolbar_title.setText(s);

        ImageView btnClose = findViewById(R.id.toolbar_close);
        // SRC_IN keeps the icon's shape and replaces its pixels with the primary color.
        btnClose.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        btnClose.setBackgroundResource(R.drawable.ripple_oval_b);
        btnClose.setOnClickListener(v -> {
            dismiss();
        });

    }

    private void initUI() {
        ImageView image_01 = findViewById(R.id.help_image_01);
        ImageView image_02 = findViewById(R.id.help_image_02);
        ImageView image_03 = findViewById(R.id.help_image_03);
        TextView text_01 = findViewById(R.id.help_text_01);
        TextView text_02 = findViewById(R.id.help_text_02);
        TextView text_03 = findViewById(R.id.help_text_03);

        // Each call pairs one drawing with one caption string; the three views must exist in
        // drawing_help_dialog or findViewById returns null.
        setImageText(image_01, R.drawable.src_drawing_001, text_01, R.string.help_001);
        setImageText(image_02, R.drawable.src_drawing_002, text_02, R.string.help_002);
        setImageText(image_03, R.drawable.src_drawing_003, text_03, R.string.help_003);
    }

    private void setImageText(ImageView imageView, int drawing, TextView textView, int strId) {
        imageView.setImageResource(drawing);
        textView.setText(numberSpannableString(context.getString(strId)));
    }

    /**
     * Splits the text on ':' and turns each non-empty piece into a paragraph whose first character
     * is drawn as a numbered icon, separated by blank lines.
     */
    private SpannableStringBuilder numberSpannableString(String text) {

        int[] resId = new int[]{
                R.drawable.ic_number_1,
                R.drawable.ic_number_2,
                R.drawable.ic_number_3,
                R.drawable.ic_number_4,
                R.drawable.ic_number_5,
                R.drawable.ic_number_6,
                R.drawable.ic_number_7,
                R.drawable.ic_number_8,
                R.drawable.ic_number_9,
                R.drawable.ic_number_10,
                R.drawable.ic_number_11,
                R.drawable.ic_number_12,
                R.drawable.ic_number_13
        };

        // set the icon and bullet text
        String[] segments = text.split(":");

        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < segments.length; i++) {
            // Empty pieces, such as the one before a leading ':', are skipped but still count
            // toward the icon index.
            if(!TextUtils.isEmpty(segments[i])){
                SpannableString ss = new SpannableString(segments[i]);
                // The icon is chosen by piece position, not by how many pieces were kept: for
                // ":a:b" the split gives ["", "a", "b"], so "a" gets ic_number_2 and "b" gets
                // ic_number_3.
                Drawable d = ContextCompat.getDrawable(context, resId[i]);
                // A drawable from getDrawable has empty bounds, so without this the ImageSpan
                // would draw it at zero size; the intrinsic size keeps the icon at its resource
                // dimensions.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                // The span covers only the first character, which is hidden and replaced by the
                // icon; ALIGN_BOTTOM lines the icon's bottom up with the text line's bottom.
                ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // The double newline leaves a blank line between numbered paragraphs, including
                // after the last one.
                builder.append(ss).append("\n\n");
            }
        }

        return builder;
    }
}
