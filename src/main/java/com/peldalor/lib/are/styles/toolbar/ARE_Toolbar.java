/*
 * Builds a horizontal row of text-drawn buttons for the memo editor and ties them to one shared
 * set of style objects. setEditText creates those styles on its first call and re-targets them on
 * later calls, so they act on whichever text block has focus. bindAreToolbar hands over the font
 * size, colour and highlight bars; the three picker buttons open them through togglePicker, which
 * does nothing while a bar is still null. updateCheckStatus reads the spans at the caret or
 * selection back into the buttons' selected states. Highlights are handled here directly as
 * BackgroundColorSpans, and bullet and numbered lists by the inner ListStyle, which keeps one item
 * span per line and renumbers numbered runs.
 */
package com.peldalor.lib.are.styles.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;

import com.peldalor.lib.are.AREditText;
import com.peldalor.lib.are.cb.Cb_Alignment;
import com.peldalor.lib.are.cb.Cb_Bold;
import com.peldalor.lib.are.cb.Cb_FontColor;
import com.peldalor.lib.are.cb.Cb_FontSize;
import com.peldalor.lib.are.cb.Cb_Italic;
import com.peldalor.lib.are.cb.Cb_Strikethrough;
import com.peldalor.lib.are.cb.Cb_Underline;
import com.peldalor.lib.are.colorpicker.BackgroundPickerListener;
import com.peldalor.lib.are.colorpicker.ColorCheckedView;
import com.peldalor.lib.are.colorpicker.ColorCheckedViewCheckmark;
import com.peldalor.lib.are.colorpicker.ColorPickerView;
import com.peldalor.lib.are.spans.AreFontSizeSpan;
import com.peldalor.lib.are.spans.ListBulletSpan;
import com.peldalor.lib.are.spans.ListNumberSpan;
import com.peldalor.lib.are.styles.IARE_Style;
import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.lib.indicatorseekbar.OnSeekChangeListener;
import com.peldalor.lib.indicatorseekbar.SeekParams;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Formatting bar of the memo editor, shared by all its text blocks: bold, italic, underline,
 * strike-through, alignment, bullet and numbered lists, and buttons that open the font size bar,
 * the text colour palette and the highlight row given by bindAreToolbar. setEditText points the
 * styles at the focused block.
 */
public class ARE_Toolbar extends HorizontalScrollView {
    /**
     * Each string becomes one swatch in bindAreToolbar, in this order, and is also the value
     * highlightSelection parses, so entries must stay in a form Color.parseColor accepts.
     */
    private static final String[] HIGHLIGHTS = {"#FFF59D", "#C5E1A5", "#80DEEA", "#F8BBD0", "#FFCC80", "#B39DDB"};

    private final ImageView mBold, mItalic, mUnderline, mStrikethrough;
    private final ImageView mAlignLeft, mAlignCenter, mAlignRight, mBullet, mNumber;
    private final ImageView mFontSize, mFontColor, mHighlight;

    /**
     * The focused block; it stays null until setEditText runs, and every method that touches text
     * checks for that first.
     */
    private AREditText mEditText;
    /**
     * All style fields stay null until the first setEditText; updateCheckStatus treats a null
     * mBoldStyle as "no styles yet".
     */
    private Cb_Bold mBoldStyle;
    private Cb_Italic mItalicStyle;
    private Cb_Underline mUnderlineStyle;
    private Cb_Strikethrough mStrikethroughStyle;
    private Cb_Alignment mAlignLeftStyle, mAlignCenterStyle, mAlignRightStyle;
    private Cb_FontSize mFontSizeStyle;
    private Cb_FontColor mFontColorStyle;
    /**
     * Two instances of the inner ListStyle; a click on either one also clears the other's button.
     */
    private ListStyle mBulletStyle, mNumberStyle;
    /**
     * Filled once, on the first setEditText, so it never holds duplicates; it is empty before
     * that.
     */
    private final ArrayList<IARE_Style> mStylesList = new ArrayList<>();

    /**
     * These bars stay null until bindAreToolbar; hidePicker and togglePicker both tolerate null.
     */
    private ColorPickerView mColorPalette;
    private View mFontSizeBar;
    private IndicatorSeekBar mFontSizeSeekBar;
    private View mHighlightBar;

    /**
     * A picked highlight colour ("#RRGGBB") covers the selection; an empty one clears it.
     */
    private final BackgroundPickerListener mBackgroundPickerListener = this::highlightSelection;

    public ARE_Toolbar(Context context) {
        this(context, null);
    }

    public ARE_Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(ContextCompat.getColor(context, R.color.white_background));
        // HorizontalScrollView takes a single direct child, so every button goes into this one
        // row.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);

        // Bold, underline and strike-through labels are drawn with the matching paint flag; italic
        // has no flag and is drawn with a skew instead (the true argument).
        mBold = addButton(row, context.getString(R.string.r_bold), Paint.FAKE_BOLD_TEXT_FLAG, false);
        mItalic = addButton(row, context.getString(R.string.r_italic), 0, true);
        mUnderline = addButton(row, context.getString(R.string.r_underline), Paint.UNDERLINE_TEXT_FLAG, false);
        mStrikethrough = addButton(row, context.getString(R.string.r_strikethrough), Paint.STRIKE_THRU_TEXT_FLAG, false);
        mAlignLeft = addButton(row, context.getString(R.string.r_align_left), 0, false);
        mAlignCenter = addButton(row, context.getString(R.string.r_align_center), 0, false);
        mAlignRight = addButton(row, context.getString(R.string.r_align_right), 0, false);
        mBullet = addButton(row, context.getString(R.string.r_list_bullet), 0, false);
        mNumber = addButton(row, context.getString(R.string.r_list_number), 0, false);
        mFontSize = addButton(row, context.getString(R.string.r_font_size), 0, false);
        mFontColor = addButton(row, context.getString(R.string.r_font_color), 0, false);
        mHighlight = addButton(row, context.getString(R.string.r_highlight), 0, false);

        // Only the three picker buttons get listeners here; the list buttons get theirs from
        // ListStyle's constructor.
        mFontSize.setOnClickListener(v -> togglePicker(mFontSizeBar, mFontSize));
        mFontColor.setOnClickListener(v -> togglePicker(mColorPalette, mFontColor));
        mHighlight.setOnClickListener(v -> togglePicker(mHighlightBar, mHighlight));
    }

    private ImageView addButton(LinearLayout row, String label, int paintFlags, boolean italic) {
        ImageView button = new ImageView(getContext());
        int color = ContextCompat.getColor(getContext(), R.color.black);
        button.setImageDrawable(new LabelDrawable(label, color, paintFlags, italic));
        int pad = Utils.dp2px(10);
        button.setPadding(pad, pad, pad, pad);
        // Selected buttons show the selection colour. The empty state set matches every state, so
        // it has to be added after the selected entry, because StateListDrawable uses the first
        // entry that matches.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected},
                new ColorDrawable(ContextCompat.getColor(getContext(), R.color.color_selection)));
        background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        button.setBackground(background);
        button.setContentDescription(label);
        row.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Takes the bars the buttons open: the colour palette, the font size bar with its seek bar
     * and the highlight bar, whose row is filled here with a clear swatch and the colours.
     */
    public void bindAreToolbar(ColorPickerView colorPalette, View fontSizeBar, IndicatorSeekBar fontSizeSeekBar,
                               View highlightBar, TableRow highlightTable) {
        mColorPalette = colorPalette;
        mFontSizeBar = fontSizeBar;
        mFontSizeSeekBar = fontSizeSeekBar;
        mHighlightBar = highlightBar;

        // The palette can be bound before setEditText has made the colour style, so a pick at that
        // point is ignored.
        mColorPalette.setColorPickerListener(color -> {
            if (mFontColorStyle != null) {
                mFontColorStyle.onPickColor(color);
            }
        });

        mFontSizeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (seekParams.fromUser && mFontSizeStyle != null) {
                    // Back at the memo's own size the size spans of the selection are dropped.
                    boolean isSame = seekParams.progress == Math.round(Utils.getFontSize());
                    mFontSizeStyle.onFontSizeChange(seekParams.progress, isSame);
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });

        // Swatches are 28dp squares with 4dp side margins. The clear swatch goes first with
        // default row params, and its empty string makes highlightSelection only remove
        // highlights.
        int size = Utils.dp2px(28);
        int margin = Utils.dp2px(4);
        ColorCheckedView clear = new ColorCheckedView(getContext(), size);
        clear.setContentDescription(getContext().getString(R.string.r_highlight_none));
        clear.setOnClickListener(v -> mBackgroundPickerListener.onPickColor(""));
        highlightTable.addView(clear);
        for (int i = 0; i < HIGHLIGHTS.length; i++) {
            // Copied into a final local per iteration so each click lambda keeps its own colour.
            final String hex = HIGHLIGHTS[i];
            ColorCheckedViewCheckmark swatch = new ColorCheckedViewCheckmark(getContext(), Color.parseColor(hex), size, i);
            swatch.setOnClickListener(v -> {
                Utils.playAnimateButton(v);
                mBackgroundPickerListener.onPickColor(hex);
            });
            TableRow.LayoutParams lp = new TableRow.LayoutParams(size, size);
            lp.setMargins(margin, 0, margin, 0);
            highlightTable.addView(swatch, lp);
        }
    }

    /**
     * Points the styles at the focused text block; the styles are made on the first call.
     */
    public void setEditText(AREditText editText) {
        // The list styles read mEditText directly, so only the other styles need re-targeting on
        // later calls.
        mEditText = editText;
        if (mBoldStyle == null) {
            mBoldStyle = new Cb_Bold(editText, mBold);
            mItalicStyle = new Cb_Italic(editText, mItalic);
            mUnderlineStyle = new Cb_Underline(editText, mUnderline);
            mStrikethroughStyle = new Cb_Strikethrough(editText, mStrikethrough);
            mAlignLeftStyle = new Cb_Alignment(editText, new ImageView[]{mAlignLeft, mAlignCenter, mAlignRight}, Layout.Alignment.ALIGN_NORMAL);
            mAlignCenterStyle = new Cb_Alignment(editText, new ImageView[]{mAlignCenter, mAlignLeft, mAlignRight}, Layout.Alignment.ALIGN_CENTER);
            mAlignRightStyle = new Cb_Alignment(editText, new ImageView[]{mAlignRight, mAlignLeft, mAlignCenter}, Layout.Alignment.ALIGN_OPPOSITE);
            mFontSizeStyle = new Cb_FontSize(editText);
            mFontColorStyle = new Cb_FontColor(editText);
            mBulletStyle = new ListStyle(mBullet, false);
            mNumberStyle = new ListStyle(mNumber, true);

            mStylesList.add(mBoldStyle);
            mStylesList.add(mItalicStyle);
            mStylesList.add(mUnderlineStyle);
            mStylesList.add(mStrikethroughStyle);
            mStylesList.add(mFontSizeStyle);
            mStylesList.add(mFontColorStyle);
            mStylesList.add(mAlignLeftStyle);
            mStylesList.add(mAlignCenterStyle);
            mStylesList.add(mAlignRightStyle);
            mStylesList.add(mBulletStyle);
            mStylesList.add(mNumberStyle);
        } else {
            mBoldStyle.setEditText(editText);
            mItalicStyle.setEditText(editText);
            mUnderlineStyle.setEditText(editText);
            mStrikethroughStyle.setEditText(editText);
            mAlignLeftStyle.setEditText(editText);
            mAlignCenterStyle.setEditText(editText);
            mAlignRightStyle.setEditText(editText);
            mFontSizeStyle.setEditText(editText);
            mFontColorStyle.setEditText(editText);
        }
    }

    /**
     * Returns the live list itself, which is empty until the first setEditText.
     */
    public ArrayList<IARE_Style> getStylesList() {
        return mStylesList;
    }

    public Cb_FontColor getFontColorStyle() {
        return mFontColorStyle;
    }

    public void hideColorPalette() {
        hidePicker(mColorPalette, mFontColor);
    }

    public void hideFontSizePicker() {
        hidePicker(mFontSizeBar, mFontSize);
    }

    public void hideBackgroundPicker() {
        hidePicker(mHighlightBar, mHighlight);
    }

    /**
     * The button is deselected even when its bar was never bound.
     */
    private void hidePicker(View bar, ImageView button) {
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
        button.setSelected(false);
    }

    /**
     * Opens one of the three bars and closes the others; a second tap closes it.
     */
    private void togglePicker(View bar, ImageView button) {
        if (bar == null) {
            return;
        }
        Utils.playAnimateButton(button);
        // Read before the three hides, which set every bar to GONE. A second tap on the button of
        // the open bar therefore leaves all bars closed.
        boolean show = bar.getVisibility() != View.VISIBLE;
        hideColorPalette();
        hideFontSizePicker();
        hideBackgroundPicker();
        if (show) {
            if (bar == mFontSizeBar) {
                // The range is 60% to 140% of the memo size. With a base of 16 the minimum is
                // round(9.6)=10 and the maximum round(22.4)=22; the progress is then set to the
                // size at the caret.
                float base = Utils.getFontSize();
                mFontSizeSeekBar.setMin(Math.round(base * 0.6));
                mFontSizeSeekBar.setMax(Math.round(base * 1.4));
                mFontSizeSeekBar.setProgress(currentFontSize());
            }
            bar.setVisibility(View.VISIBLE);
            button.setSelected(true);
        }
    }

    /**
     * Gives the sp value of the first size span holding the caret or the whole selection. A
     * selection crossing several sizes has no such span, so it falls back to the rounded memo
     * size.
     */
    private int currentFontSize() {
        if (mEditText != null) {
            AreFontSizeSpan span = firstSpan(spansAt(mEditText.getEditableText(), mEditText.getSelectionStart(),
                    mEditText.getSelectionEnd(), AreFontSizeSpan.class));
            if (span != null) {
                return span.getSize();
            }
        }
        return Math.round(Utils.getFontSize());
    }

    /**
     * Each highlight overlapping the selection is removed, and its parts outside the selection are
     * put back as new spans of the same colour. For example, a highlight over 2..10 with 4..6
     * cleared leaves 2..4 and 6..10. EXCLUSIVE_EXCLUSIVE keeps typing at a highlight's edge from
     * extending it.
     */
    private void highlightSelection(String color) {
        if (mEditText == null) {
            return;
        }
        Editable editable = mEditText.getEditableText();
        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();
        // A caret with no selection has nothing to highlight.
        if (end <= start) {
            return;
        }
        for (BackgroundColorSpan span : editable.getSpans(start, end, BackgroundColorSpan.class)) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            if (spanEnd <= start || spanStart >= end) {
                continue;
            }
            editable.removeSpan(span);
            if (spanStart < start) {
                editable.setSpan(new BackgroundColorSpan(span.getBackgroundColor()), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (spanEnd > end) {
                editable.setSpan(new BackgroundColorSpan(span.getBackgroundColor()), end, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (!TextUtils.isEmpty(color)) {
            editable.setSpan(new BackgroundColorSpan(Color.parseColor(color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Shows the styles of the caret (the character before it) or of the whole selection on the
     * buttons. At a caret, a colour found there becomes the colour of new text.
     */
    public void updateCheckStatus(Editable editable, int selStart, int selEnd) {
        // There are no styles to update before the first setEditText.
        if (mBoldStyle == null) {
            return;
        }
        boolean bold = false;
        boolean italic = false;
        // Any StyleSpan counts, including the bold span subclass, and BOLD_ITALIC checks both
        // buttons.
        for (StyleSpan span : spansAt(editable, selStart, selEnd, StyleSpan.class)) {
            bold |= span.getStyle() == Typeface.BOLD || span.getStyle() == Typeface.BOLD_ITALIC;
            italic |= span.getStyle() == Typeface.ITALIC || span.getStyle() == Typeface.BOLD_ITALIC;
        }
        mBoldStyle.setChecked(bold);
        mItalicStyle.setChecked(italic);
        mUnderlineStyle.setChecked(!spansAt(editable, selStart, selEnd, UnderlineSpan.class).isEmpty());
        mStrikethroughStyle.setChecked(!spansAt(editable, selStart, selEnd, StrikethroughSpan.class).isEmpty());

        // Alignment and list state come from the line holding selStart alone. With no alignment
        // span on that line, all three alignment buttons end up unchecked.
        AlignmentSpan.Standard align = firstSpan(lineSpans(editable, selStart, AlignmentSpan.Standard.class));
        Layout.Alignment alignment = align == null ? null : align.getAlignment();
        mAlignLeftStyle.setChecked(alignment == Layout.Alignment.ALIGN_NORMAL);
        mAlignCenterStyle.setChecked(alignment == Layout.Alignment.ALIGN_CENTER);
        mAlignRightStyle.setChecked(alignment == Layout.Alignment.ALIGN_OPPOSITE);
        mBulletStyle.setChecked(!lineSpans(editable, selStart, ListBulletSpan.class).isEmpty());
        mNumberStyle.setChecked(!lineSpans(editable, selStart, ListNumberSpan.class).isEmpty());

        // At a caret the colour found becomes the colour for new text; with a selection only the
        // palette's check mark moves.
        ForegroundColorSpan color = firstSpan(spansAt(editable, selStart, selEnd, ForegroundColorSpan.class));
        if (color != null) {
            if (selStart == selEnd) {
                mFontColorStyle.setmColor(color.getForegroundColor());
            }
            if (mColorPalette != null) {
                mColorPalette.setCheckedColor(color.getForegroundColor());
            }
        }
    }

    /**
     * Takes the first span in the order getSpans returned them, or null when the list is empty.
     */
    private static <T> T firstSpan(List<T> spans) {
        return spans.isEmpty() ? null : spans.get(0);
    }

    /**
     * Spans holding the character before a caret (the first character at offset 0), or the whole
     * of a selection.
     */
    private static <T> List<T> spansAt(Spanned text, int start, int end, Class<T> kind) {
        // Querying from start-1 picks up spans that end exactly at the caret. For example, with a
        // span over 1..3 in "abc", a caret at 3 is held (1<3, 3>=3), a caret at 1 is not (the 'a'
        // before it lies outside), and the selection 1..2 is held (1<=1, 3>=2).
        List<T> result = new ArrayList<>();
        for (T span : text.getSpans(Math.max(0, start - 1), end, kind)) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            boolean holds;
            if (start != end) {
                holds = spanStart <= start && spanEnd >= end;
            } else if (start > 0) {
                holds = spanStart < start && spanEnd >= start;
            } else {
                holds = spanStart == 0 && spanEnd > 0;
            }
            if (holds) {
                result.add(span);
            }
        }
        return result;
    }

    /**
     * Paragraph spans over the text of the line holding offset.
     */
    private static <T> List<T> lineSpans(Spanned text, int offset, Class<T> kind) {
        // An empty line yields nothing, which is why list items on empty lines carry a zero-width
        // space. The strict comparisons skip spans that only touch the line's ends.
        List<T> result = new ArrayList<>();
        int lineStart = lineStart(text, offset);
        int lineEnd = lineEnd(text, offset);
        if (lineEnd <= lineStart) {
            return result;
        }
        for (T span : text.getSpans(lineStart, lineEnd, kind)) {
            if (text.getSpanStart(span) < lineEnd && text.getSpanEnd(span) > lineStart) {
                result.add(span);
            }
        }
        return result;
    }

    /**
     * The search runs back from offset-1, so an offset just after a '\n' starts a new line. In
     * "ab\ncd", offsets 3 and 4 both give 3.
     */
    private static int lineStart(CharSequence text, int offset) {
        return offset <= 0 ? 0 : TextUtils.lastIndexOf(text, '\n', offset - 1) + 1;
    }

    private static int lineEnd(CharSequence text, int offset) {
        // A '\n' at offset itself counts, so a caret just before a newline stays on its own line.
        // In "ab\ncd", offset 1 gives 2.
        int end = TextUtils.indexOf(text, '\n', offset);
        return end < 0 ? text.length() : end;
    }

    /**
     * Matches both kinds, so toggle and normalize treat bullet and number items together,
     * whichever list is running.
     */
    private static boolean isListSpan(Object span) {
        return span instanceof ListBulletSpan || span instanceof ListNumberSpan;
    }

    /**
     * Bullet or numbered list. Each item is a span over the text of one line; an empty item holds
     * a zero-width space. Enter in an item starts the next item, Enter in an empty item ends the
     * list, and after any edit the items are cut back to one per line and renumbered.
     */
    private class ListStyle implements IARE_Style {
        private final ImageView mImageView;
        private final boolean mNumbered;

        ListStyle(ImageView imageView, boolean numbered) {
            mImageView = imageView;
            mNumbered = numbered;
            // ListStyle installs its own button listener as soon as it is made.
            setListenerForImageView(imageView);
        }

        @Override
        public void setListenerForImageView(ImageView imageView) {
            imageView.setOnClickListener(v -> {
                Utils.playAnimateButton(v);
                boolean on = !imageView.isSelected();
                // The other list is unchecked because toggle strips items of both kinds from every
                // line it visits.
                setChecked(on);
                (mNumbered ? mBulletStyle : mNumberStyle).setChecked(false);
                // With no focused block, only the buttons change.
                if (mEditText != null) {
                    toggle(mEditText.getEditableText(), mEditText.getSelectionStart(),
                            mEditText.getSelectionEnd(), on);
                }
            });
        }

        private Object newItem() {
            // New numbered items start at 1; renumber gives them their real numbers afterwards.
            return mNumbered ? new ListNumberSpan(1) : new ListBulletSpan();
        }

        private boolean isOwn(Object span) {
            return mNumbered ? span instanceof ListNumberSpan : span instanceof ListBulletSpan;
        }

        /**
         * Makes every line of start..end an item of this list, or a plain line.
         */
        private void toggle(Editable editable, int start, int end, boolean on) {
            // Lines are visited from the line of end back to the line of start. A zero-width space
            // inserted into one line then shifts only text already handled, never the offsets of
            // lines still to visit.
            int first = lineStart(editable, start);
            int lineStart = lineStart(editable, end);
            while (true) {
                int lineEnd = lineEnd(editable, lineStart);
                // Both kinds are removed first, so switching kinds replaces the item, and turning
                // the list off leaves a plain line.
                for (Object span : editable.getSpans(lineStart, lineEnd, Object.class)) {
                    if (isListSpan(span)) {
                        editable.removeSpan(span);
                    }
                }
                if (on) {
                    // An empty line gets a zero-width space so the item has a character to cover;
                    // otherwise lineSpans and normalize would ignore it.
                    if (lineEnd == lineStart) {
                        editable.insert(lineStart, "\u200B");
                        lineEnd++;
                    }
                    // INCLUSIVE_INCLUSIVE lets text typed at either end of the line join the item.
                    editable.setSpan(newItem(), lineStart, lineEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                if (lineStart <= first) {
                    break;
                }
                // lineStart-1 is the '\n' ending the previous line, so this steps back exactly one
                // line.
                lineStart = lineStart(editable, lineStart - 1);
            }
            renumber(editable);
        }

        @Override
        public void applyStyle(Editable editable, int start, int end) {
            // Only a one-character change holding '\n' counts as Enter; any other change, pasted
            // newlines included, only goes through normalize.
            if (end - start == 1 && editable.charAt(start) == '\n') {
                onNewLine(editable, start);
            }
            normalize(editable);
        }

        private void onNewLine(Editable editable, int breakAt) {
            int lineStart = lineStart(editable, breakAt);
            Object item = null;
            // Only items of this list's own kind that start at or before the break count here.
            for (Object span : editable.getSpans(lineStart, breakAt + 1, Object.class)) {
                if (isOwn(span) && editable.getSpanStart(span) <= breakAt) {
                    item = span;
                }
            }
            if (item == null) {
                return;
            }
            // The line's text on both sides of the break, without zero-width spaces; when nothing
            // is left, the item was empty.
            String text = (editable.subSequence(lineStart, breakAt).toString()
                    + editable.subSequence(breakAt + 1, lineEnd(editable, breakAt + 1))).replace("\u200B", "");
            if (text.isEmpty()) {
                // Enter in an empty item ends the list. The zero-width space and the new '\n' are
                // deleted, leaving one empty plain line.
                editable.removeSpan(item);
                editable.delete(lineStart, breakAt + 1);
                return;
            }
            // Taken before the spans are moved; nextEnd equals breakAt+1 when nothing followed the
            // break.
            int nextEnd = lineEnd(editable, breakAt + 1);
            editable.setSpan(item, editable.getSpanStart(item), breakAt, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            Object next = newItem();
            editable.setSpan(next, breakAt + 1, nextEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            if (nextEnd == breakAt + 1) {
                // The empty inclusive span at breakAt+1 grows over this inserted character, so the
                // new item covers it.
                editable.insert(breakAt + 1, "\u200B");
            }
        }

        /**
         * One item per line, over the whole text of the line; items on empty lines are dropped.
         */
        private void normalize(Editable editable) {
            List<Object> items = new ArrayList<>();
            // Items of both kinds are collected, and sorting by start lets earlier items claim
            // lines first.
            for (Object span : editable.getSpans(0, editable.length(), Object.class)) {
                if (isListSpan(span)) {
                    items.add(span);
                }
            }
            if (items.isEmpty()) {
                return;
            }
            Collections.sort(items, (a, b) -> editable.getSpanStart(a) - editable.getSpanStart(b));
            Set<Integer> taken = new HashSet<>();
            for (Object item : items) {
                int spanStart = editable.getSpanStart(item);
                int spanEnd = editable.getSpanEnd(item);
                int lineStart = lineStart(editable, spanStart);
                int lineEnd = lineEnd(editable, spanStart);
                // An item that covers exactly one non-empty line not yet taken stays as it is.
                if (spanStart == lineStart && spanEnd == lineEnd && lineEnd > lineStart && !taken.contains(lineStart)) {
                    taken.add(lineStart);
                    continue;
                }
                editable.removeSpan(item);
                boolean reused = false;
                // The item is re-laid over each non-empty line it overlaps that no earlier item
                // took. The first such line keeps the original span, the others get new spans of
                // the same kind, and an item on empty lines only is dropped. For example, a bullet
                // over "ab\ncd" (0..5) becomes bullets at 0..2 and 3..5. taken.add returns false
                // for a second item on a line, which drops that item.
                while (lineStart < spanEnd && lineStart < editable.length()) {
                    lineEnd = lineEnd(editable, lineStart);
                    if (lineEnd > lineStart && Math.min(lineEnd, spanEnd) > Math.max(lineStart, spanStart)
                            && taken.add(lineStart)) {
                        Object span = reused ? (item instanceof ListNumberSpan ? new ListNumberSpan(1) : new ListBulletSpan()) : item;
                        reused = true;
                        editable.setSpan(span, lineStart, lineEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    lineStart = lineEnd + 1;
                }
            }
            // Lines may have gained or lost items, so numbering is redone.
            renumber(editable);
        }

        /**
         * Numbers each run of numbered lines from 1.
         */
        private void renumber(Editable editable) {
            // The counter resets on every line without a numbered item, empty lines included. For
            // example, lines N, N, plain, N are numbered 1, 2, then 1 again.
            int number = 0;
            int lineStart = 0;
            while (true) {
                int lineEnd = lineEnd(editable, lineStart);
                ListNumberSpan item = firstSpan(lineSpans(editable, lineStart, ListNumberSpan.class));
                if (item != null) {
                    item.setNumber(++number);
                } else {
                    number = 0;
                }
                if (lineEnd >= editable.length()) {
                    break;
                }
                lineStart = lineEnd + 1;
            }
            // Numbers live only in the spans and are drawn in the margin, so the block is redrawn
            // to show them.
            if (mEditText != null) {
                mEditText.invalidate();
            }
        }

        @Override
        public ImageView getImageView() {
            return mImageView;
        }

        @Override
        public void setChecked(boolean isChecked) {
            // The button's selected state is the checked state itself; there is no separate field.
            mImageView.setSelected(isChecked);
        }

        @Override
        public boolean getIsChecked() {
            return mImageView.isSelected();
        }

        @Override
        public EditText getEditText() {
            return mEditText;
        }
    }

    /**
     * A short word drawn as a button image, in the paint style it stands for (bold, underline...).
     */
    private static class LabelDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String mLabel;

        LabelDrawable(String label, int color, int paintFlags, boolean italic) {
            mLabel = label;
            mPaint.setColor(color);
            mPaint.setTextSize(Utils.sp2px(15));
            mPaint.setTextAlign(Paint.Align.CENTER);
            // The style flags are added on top of anti-aliasing, which the constructor of mPaint
            // set.
            mPaint.setFlags(mPaint.getFlags() | paintFlags);
            if (italic) {
                mPaint.setTextSkewX(-0.25f);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            float x = getBounds().exactCenterX();
            // Ascent is negative, so this puts the middle of the glyphs at the centre of the
            // bounds. With ascent -14 and descent 4, the baseline lands 5 px below centre.
            float y = getBounds().exactCenterY() - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(mLabel, x, y, mPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            // At least 20dp wide, so short labels still get a usable touch target; the height is
            // always 20dp.
            return Math.max(Math.round(mPaint.measureText(mLabel)), Utils.dp2px(20));
        }

        @Override
        public int getIntrinsicHeight() {
            return Utils.dp2px(20);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Only the glyphs are painted and the rest stays transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
