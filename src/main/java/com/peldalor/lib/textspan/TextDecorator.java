package com.peldalor.lib.textspan;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Builds the styled text of a TextView: decorate(view, text), add spans, then build() sets it.
 */
public class TextDecorator {

    private final TextView textView;
    private final SpannableString content;

    private TextDecorator(TextView textView, SpannableString content) {
        this.textView = textView;
        this.content = content;
    }

    public static TextDecorator decorate(TextView textView, String content) {
        return new TextDecorator(textView, new SpannableString(content));
    }

    public static TextDecorator decorate(TextView textView, SpannableString content) {
        return new TextDecorator(textView, content);
    }

    /**
     * Marks every occurrence of search, ignoring case, in the colour colorResId and at
     * relativeSize times the text size. Hits do not overlap: "aa" in "aaa" is marked once. An
     * empty or null search marks nothing.
     */
    public TextDecorator setSearchTextSpan(int colorResId, String search, float relativeSize) {
        if (TextUtils.isEmpty(search)) return this;
        int color = ContextCompat.getColor(textView.getContext(), colorResId);
        String text = content.toString();
        int length = search.length();
        int i = 0;
        while (i + length <= text.length()) {
            if (text.regionMatches(true, i, search, 0, length)) {
                content.setSpan(new ForegroundColorSpan(color), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new RelativeSizeSpan(relativeSize), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i += length;
            } else {
                i++;
            }
        }
        return this;
    }

    public void build() {
        textView.setText(content);
    }
}
