/*
 * Rich-text editor view that links a list of toolbar style objects to typed text and shows the
 * styles under the cursor in a toolbar dialog. A text watcher takes a snapshot of the text before
 * each edit and records the changed range. After the edit it passes that range to every style in
 * mToolbarStylesList, except when the plain text is unchanged. onSelectionChanged reads character
 * and alignment spans at the caret or across the selection and sets the toolbar's checked states,
 * but it does nothing until setFixedToolbar has supplied a toolbar. fromHtml and getHtml convert
 * content to and from HTML, and removeNewLine trims a trailing line break after list spans.
 */
package com.peldalor.lib.are.cb;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.peldalor.dialog.CbDialog;
import com.peldalor.lib.are.parser.Html;
import com.peldalor.lib.are.spans.ListBulletSpan;
import com.peldalor.lib.are.spans.ListNumberSpan;
import com.peldalor.lib.are.styles.IARE_Style;
import com.peldalor.utils.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class CbEditText extends AppCompatEditText  {
    private TextWatcher mTextWatcher;
    private Editable inputLast;
    /**
     * Snapshot of the text taken in beforeTextChanged; afterTextChanged compares it with the new
     * text to detect edits that leave the characters as they were.
     */
    private SpannableStringBuilder inputBefore;
    private Context mContext;
    /**
     * Stays null until setFixedToolbar is called, and onSelectionChanged returns early while it is
     * null.
     */
    private CbDialog mFixedToolbar;
    /**
     * Starts empty so the watcher can run before setFixedToolbar is called; setFixedToolbar
     * replaces it with the caller's list object.
     */
    private List<IARE_Style> mToolbarStylesList = new ArrayList<>();

    public CbEditText(Context context) {
        this(context, null);
    }

    public CbEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors chain here. The watcher is installed before the view is
     * attached, so edits made during setup already reach the style list.
     */
    public CbEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        setupListener();
        init();
    }

    /**
     * Removing the watcher before adding it keeps it registered only once, even though the
     * constructor already added it and the view can be attached more than once.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeTextChangedListener(mTextWatcher);
        addTextChangedListener(mTextWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeTextChangedListener(mTextWatcher);
    }

    
    private void init() {
        setFocusableInTouchMode(true);
    }

    private void setupListener() {
        setupTextWatcher();
    }
    private void setupTextWatcher() {
        // Kept in a field so onDetachedFromWindow can remove this same instance; it is added here,
        // from the constructor, and again in onAttachedToWindow.
        addTextChangedListener(mTextWatcher = new TextWatcher() {
            // Bounds of the latest change, written by onTextChanged and read by afterTextChanged.
            int startPos = 0;
            int endPos = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                inputBefore = new SpannableStringBuilder(s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                startPos = start;
                // Example: typing one character at offset 5 gives start 5 and count 1, so the
                // range is 5 to 6; a pure deletion has count 0 and so an empty range.
                endPos = startPos+count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                inputLast = new SpannableStringBuilder(s);
                // Returns when the characters match the pre-edit snapshot, so an edit that leaves
                // the text as it was gets no toolbar styles.
                if (s != null && s.toString().equals(inputBefore.toString())) {
                    return;
                }

                // Apply the active toolbar styles to the changed range
                for (IARE_Style style : mToolbarStylesList) {
                    style.applyStyle(s, startPos, endPos);
                }
            }
        });
    }

    /**
     * The toolbar receives checked states in onSelectionChanged, and the list is applied by the
     * watcher on every text change.
     */
    public void setFixedToolbar(CbDialog flToolbar, ArrayList<IARE_Style> stylesList) {
        this.mFixedToolbar = flToolbar;
        this.mToolbarStylesList = stylesList;
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // With no toolbar there is nothing to update, which also covers selection events that
        // happen before setFixedToolbar.
        if (mFixedToolbar == null) {
            return;
        }
        boolean bold = false;
        boolean italic = false;
        boolean underline = false;
        boolean strikethrough = false;
        int color = 0;
        int bgcolor = 0;
        boolean alignleft = false;
        boolean alignCenter = false;
        boolean alignRight = false;

        Editable editable = getEditableText();
        // A caret after the first character is judged by the character just before it. A range
        // selection, or a caret at offset 0, takes the else branch.
        if (selStart > 0 && selStart == selEnd) {
            int position= selStart;
            // get the last style at the last selected char of the specified area
            CharacterStyle[] styles = editable.getSpans(position-1, selStart, CharacterStyle.class);
            // Every span found here counts, with no coverage check; when several foreground color
            // spans match, the last one in the array sets color.
            for (CharacterStyle style: styles) {
                if (style instanceof StyleSpan) {
                    if (((StyleSpan)style).getStyle() == Typeface.BOLD) {
                        bold = true;
                    } else if (((StyleSpan)style).getStyle() == Typeface.ITALIC) {
                        italic = true;
                    } else if (((StyleSpan)style).getStyle() == Typeface.BOLD_ITALIC) {
                        bold = true;
                        italic = true;
                    }
                } else if (style instanceof UnderlineSpan) {
                    underline = true;
                } else if (style instanceof StrikethroughSpan) {
                    strikethrough = true;
                } else if (style instanceof ForegroundColorSpan) {
                    color = ((ForegroundColorSpan) style).getForegroundColor();
                } else if (style instanceof  BackgroundColorSpan) {
                    bgcolor = ((BackgroundColorSpan) style).getBackgroundColor();
                }
            }

            // Alignment is read from the same one-character window, so the paragraph that holds
            // the character before the caret decides the align buttons.
            ParagraphStyle[] alignStyles = editable.getSpans(position -1, selStart,
                    ParagraphStyle.class);
            for (ParagraphStyle style : alignStyles) {
                if (style instanceof AlignmentSpan) {
                    if (((AlignmentSpan.Standard)style).getAlignment()
                            == Layout.Alignment.ALIGN_NORMAL) {
                        alignleft = true;
                    } else if (((AlignmentSpan.Standard)style).getAlignment()
                            == Layout.Alignment.ALIGN_CENTER) {
                        alignCenter = true;
                    } else if (((AlignmentSpan.Standard)style).getAlignment()
                            == Layout.Alignment.ALIGN_OPPOSITE) {
                        alignRight = true;
                    }
                }
            }

        } else {
            // Example: for a selection from 2 to 8, bold is checked only if one bold span starts
            // at or before 2 and ends at or after 8; two bold spans covering 2 to 5 and 5 to 8
            // leave it unchecked.
            CharacterStyle[] styles = editable.getSpans(selStart, selEnd, CharacterStyle.class);

            //check status if is there a style applied to the whole selection.
            for (CharacterStyle style : styles) {
                if (style instanceof StyleSpan) {
                    if (((StyleSpan) style).getStyle() == Typeface.BOLD) {
                        if (editable.getSpanStart(style) <= selStart && editable.getSpanEnd(style) >= selEnd) {
                            bold = true;
                        }
                    } else if (((StyleSpan) style).getStyle() == Typeface.ITALIC) {
                        if (editable.getSpanStart(style) <= selStart && editable.getSpanEnd(style) >= selEnd) {
                            italic = true;
                        }
                    } else if (((StyleSpan) style).getStyle() == Typeface.BOLD_ITALIC) {
                        if (editable.getSpanStart(style) <= selStart && editable.getSpanEnd(style) >= selEnd) {
                            bold = true;
                            italic = true;
                        }
                    }
                } else if (style instanceof UnderlineSpan) {
                    if (editable.getSpanStart(style) <= selStart && editable.getSpanEnd(style) >= selEnd) {
                        underline = true;
                    }
                } else if (style instanceof StrikethroughSpan) {
                    if (editable.getSpanStart(style) <= selStart && editable.getSpanEnd(style) >= selEnd) {
                        strikethrough = true;
                    }
                } else if (style instanceof ForegroundColorSpan) {
                    if (editable.getSpanStart(style) <= selStart && editable.getSpanEnd(style) >= selEnd) {
                        color = ((ForegroundColorSpan) style).getForegroundColor();
                    }
                } else if (style instanceof BackgroundColorSpan) {
                    if (editable.getSpanStart(style) <= selStart && editable.getSpanEnd(style) >= selEnd) {
                        bgcolor = ((BackgroundColorSpan) style).getBackgroundColor();
                    }
                }
            }

            // Alignment uses the same rule: one span must cover the whole selection for its button
            // to be checked.
            ParagraphStyle[] alignStyles = editable.getSpans(selStart, selEnd,
                    ParagraphStyle.class);
            for (ParagraphStyle style : alignStyles) {
                if (style instanceof AlignmentSpan) {
                    if (((AlignmentSpan.Standard)style).getAlignment()
                            == Layout.Alignment.ALIGN_NORMAL) {
                        if (editable.getSpanStart(style) <= selStart &&
                                editable.getSpanEnd(style) >= selEnd) {
                            alignleft = true;
                        }
                    } else if (((AlignmentSpan.Standard)style).getAlignment()
                            == Layout.Alignment.ALIGN_CENTER) {
                        if (editable.getSpanStart(style) <= selStart &&
                                editable.getSpanEnd(style) >= selEnd) {
                            alignCenter = true;
                        }
                    } else if (((AlignmentSpan.Standard)style).getAlignment()
                            == Layout.Alignment.ALIGN_OPPOSITE) {
                        if (editable.getSpanStart(style) <= selStart &&
                                editable.getSpanEnd(style) >= selEnd) {
                            alignRight = true;
                        }
                    }
                }
            }
        }

        // Each flag is pushed even when false, so buttons checked for a previous position are
        // cleared. The foreground color goes to updateCheckStatus, with 0 meaning that no color
        // span was found.
        mFixedToolbar.getBoldStyle().setChecked(bold);
        mFixedToolbar.getItalicStyle().setChecked(italic);
        mFixedToolbar.getUnderlineStyle().setChecked(underline);
        mFixedToolbar.getStrikethroughStyle().setChecked(strikethrough);
        mFixedToolbar.updateCheckStatus(color);

        mFixedToolbar.getAlignLeftStyle().setChecked(alignleft);
        mFixedToolbar.getAlignCenterStyle().setChecked(alignCenter);
        mFixedToolbar.getAlignRightStyle().setChecked(alignRight);

    }

    /**
     * Appends to the current content instead of replacing it. Because the watcher is already
     * registered, the appended range also passes through the toolbar styles.
     */
    public void fromHtml(String html) {
        Spanned spans = HtmlUtils.fromHtml(mContext, html);
        getEditableText().append(spans);
    }

    /**
     * Wraps the output of Html.toHtml in html and body tags, then edits the resulting string.
     */
    public String getHtml() {
        String html = new StringBuffer("<html><body>")
                .append(Html.toHtml(getEditableText(), 1))
                .append("</body></html>").toString();
        // Removes every &#8203; entity and rewrites each color:#E2E2E2; declaration as
        // color:#333333; in the exported markup.
        html = html.replaceAll("&#8203;", "");
        html = html.replaceAll("color:#E2E2E2;", "color:#333333;");
        return html;
    }


    /**
     * Deletes one trailing line break when only line breaks follow the end of a bullet or numbered
     * list span. Example: for "ab\n\n" with a list span ending at 2, the scan passes the breaks at
     * 2 and 3, reaches the end at 4, and the last break is removed.
     */
    public void removeNewLine(Editable editable) {
        int end = editable.length();
        // Empty text, or text that does not end in a line break, is left as it is.
        if (end <= 0 || editable.charAt(end - 1) != '\n') {
            return;
        }
        int length = editable.length();
        ParagraphStyle[] spans = editable.getSpans(0, length, ParagraphStyle.class);
        int style_end;

        for (ParagraphStyle span : spans) {
            if (span instanceof ListBulletSpan || span instanceof ListNumberSpan) {
                style_end = editable.getSpanEnd(span);
                if (style_end >= end) {
                    // Still inside the list span
                    return;
                }

                // skip the line breaks that follow the list span
                while (style_end < end && editable.charAt(style_end) == '\n') {
                    style_end++;
                }
                // The final character is deleted only when nothing but line breaks follows the
                // span; any other character after the span leaves the editable unchanged.
                if (style_end == end) {
                    editable.delete(end - 1, end);
                }
            }
        }
    }


}
