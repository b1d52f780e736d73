/*
 * Builds its four children in code, in a fixed vertical order, then applies the ev_* attributes to
 * them in a single pass. Each text view is hidden when its text is empty or its show flag is
 * false, and the image is hidden when no drawable is given. A click on retry is forwarded to the
 * listener field that setRetryListener sets.
 */
package com.peldalor.lib.errorview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;

/**
 * Empty/error state of a list: an image, a title, a subtitle and an optional retry button, set
 * from the ev_* layout attributes. The retry button shows when ev_showRetryButton is true or a
 * retry listener is set.
 */
public class ErrorView extends LinearLayout {

    public interface RetryListener {
        void onRetry();
    }

    private final ImageView image;
    private final TextView title, subtitle, retry;
    /**
     * Null until setRetryListener is called; the click handler checks it, so a visible retry with
     * no listener does nothing.
     */
    private RetryListener retryListener;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 16dp in pixels, used as side padding and as the retry button's top margin.
        int pad = dp(16);

        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(pad, pad, pad, 0);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        subtitle = new TextView(context);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setPadding(pad, dp(8), pad, 0);
        addView(subtitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        retry = new TextView(context);
        retry.setGravity(Gravity.CENTER);
        retry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        retry.setPadding(pad, dp(10), pad, dp(10));
        retry.setOnClickListener(v -> {
            if (retryListener != null) retryListener.onRetry();
        });
        LayoutParams retryParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = pad;
        addView(retry, retryParams);

        // attrs is null when the one-argument constructor is used, and every lookup then returns
        // the default given here; the try/finally recycles the array even if a lookup throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ErrorView);
        try {
            Drawable drawable = a.getDrawable(R.styleable.ErrorView_ev_errorImage);
            image.setImageDrawable(drawable);
            // No ev_errorImage means GONE rather than INVISIBLE, so the title moves up into the
            // image's space.
            image.setVisibility(drawable != null ? VISIBLE : GONE);

            setText(title, a.getString(R.styleable.ErrorView_ev_title),
                    a.getBoolean(R.styleable.ErrorView_ev_showTitle, true));
            title.setTextColor(a.getColor(R.styleable.ErrorView_ev_titleColor,
                    ContextCompat.getColor(context, R.color.black)));

            setText(subtitle, a.getString(R.styleable.ErrorView_ev_subtitle),
                    a.getBoolean(R.styleable.ErrorView_ev_showSubtitle, true));
            subtitle.setTextColor(a.getColor(R.styleable.ErrorView_ev_subtitleColor,
                    ContextCompat.getColor(context, R.color.w_text_secondary)));

            String retryText = a.getString(R.styleable.ErrorView_ev_retryButtonText);
            // A missing or empty ev_retryButtonText falls back to the w_retry string.
            retry.setText(TextUtils.isEmpty(retryText) ? context.getString(R.string.w_retry) : retryText);
            retry.setTextColor(a.getColor(R.styleable.ErrorView_ev_retryButtonTextColor,
                    ContextCompat.getColor(context, R.color.colorPrimary)));
            Drawable retryBackground = a.getDrawable(R.styleable.ErrorView_ev_retryButtonBackground);
            // Only a background given in the layout replaces the TextView's own background.
            if (retryBackground != null) retry.setBackground(retryBackground);
            // Hidden by default; a later setRetryListener shows it whatever this attribute said.
            retry.setVisibility(a.getBoolean(R.styleable.ErrorView_ev_showRetryButton, false) ? VISIBLE : GONE);
        } finally {
            a.recycle();
        }
    }

    /**
     * Sets the action of the retry button and shows the button.
     */
    public void setRetryListener(RetryListener listener) {
        retryListener = listener;
        // The button is shown even when listener is null.
        retry.setVisibility(VISIBLE);
    }

    private static void setText(TextView view, String text, boolean show) {
        view.setText(text);
        // TextUtils.isEmpty treats null and "" alike, so a missing attribute hides the view even
        // when its show flag is true.
        view.setVisibility(show && !TextUtils.isEmpty(text) ? VISIBLE : GONE);
    }

    private int dp(int value) {
        // E.g. dp(10) at density 2.625 is 26.25, rounded to 26 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
