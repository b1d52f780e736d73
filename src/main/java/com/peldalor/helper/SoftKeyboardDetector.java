/*
 * While attached, checks every global layout of the window, measures how much of the window lies
 * below the visible display frame, and calls the shown or hidden listener only when that crosses
 * the threshold.
 */
package com.peldalor.helper;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * An invisible view added over a screen (addContentView) that reports when the soft keyboard
 * opens or closes. The keyboard counts as shown while it covers more than 15% of the window.
 */
public class SoftKeyboardDetector extends View {

    public interface OnShownKeyboardListener {
        void onKeyboardShown();
    }

    public interface OnHiddenKeyboardListener {
        void onKeyboardHidden();
    }

    private OnShownKeyboardListener shownListener;
    private OnHiddenKeyboardListener hiddenListener;
    private boolean keyboardShown;
    private final Rect visibleFrame = new Rect();

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        getWindowVisibleDisplayFrame(visibleFrame);
        int windowHeight = getRootView().getHeight();
        // Example: a 2000-pixel window whose visible frame ends at 1200 leaves 800 hidden, above
        // the 300 threshold, so the keyboard counts as shown.
        boolean shown = windowHeight - visibleFrame.bottom > windowHeight * 0.15;
        // Only changes are reported; since keyboardShown starts false, a first layout without the
        // keyboard calls nothing.
        if (shown == keyboardShown) return;
        keyboardShown = shown;
        if (shown) {
            if (shownListener != null) shownListener.onKeyboardShown();
        } else {
            if (hiddenListener != null) hiddenListener.onKeyboardHidden();
        }
    };

    public SoftKeyboardDetector(Context context) {
        this(context, null);
    }

    public SoftKeyboardDetector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShownKeyboard(OnShownKeyboardListener listener) {
        shownListener = listener;
    }

    public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
        hiddenListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Mirrors onAttachedToWindow so the listener is not left on the tree observer after
        // detach.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }
}
