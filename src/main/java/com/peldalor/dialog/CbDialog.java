/*
 * Edits the text and look of one checkbox label in a dialog, either starting empty or from a given
 * HTML title and typeface name. onCreate finds the views, builds the bold, italic, underline,
 * strikethrough, alignment, size and colour style objects bound to the edit text, then fills the
 * title and prepares the typeface buttons, colour swatches and size seek bar. The three typeface
 * buttons act as a radio group whose selection picks the edit text's typeface. On confirm, the
 * title is turned into HTML and sent with the typeface name to the hosting context, which must be
 * a MemoAddActivity, unless an edited label came out unchanged.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.peldalor.lib.are.cb.CbEditText;
import com.peldalor.lib.are.cb.Cb_Alignment;
import com.peldalor.lib.are.cb.Cb_Bold;
import com.peldalor.lib.are.cb.Cb_FontColor;
import com.peldalor.lib.are.cb.Cb_FontSize;
import com.peldalor.lib.are.cb.Cb_Italic;
import com.peldalor.lib.are.cb.Cb_Strikethrough;
import com.peldalor.lib.are.cb.Cb_Underline;
import com.peldalor.lib.are.styles.IARE_Style;
import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.lib.indicatorseekbar.OnSeekChangeListener;
import com.peldalor.lib.indicatorseekbar.SeekParams;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CbDialog extends Dialog implements View.OnClickListener {

    private CbEditText title;

    private TextView defaultt;
    private TextView monospace;
    private TextView serif;

    private ImageView bold;
    private ImageView italic;
    private ImageView underline;
    private ImageView strikethrough;
    private ImageView align_left;
    private ImageView align_center;
    private ImageView align_right;
    private TableLayout colorTable;
    private IndicatorSeekBar seekBar;

    /**
     * Initial HTML title and typeface name ("monospace", "serif" or empty for default);
     * setCheckboxData compares against both to spot an unchanged edit.
     */
    private String titleStr = "";
    private String styleStr = "";
    /**
     * The swatch tag last picked; "#333333" is the default dark grey that setFontColor swaps for a
     * light grey in dark theme.
     */
    private String hexColor = "#333333";
    /**
     * The app's base font size cut to an int; the seek bar starts here and onSeeking compares
     * against it.
     */
    private int fontSize = (int) Utils.getFontSize();

    private Cb_Bold mBoldStyle;
    private Cb_Italic mItalicStyle;
    private Cb_Underline mUnderlineStyle;
    private Cb_Strikethrough mStrikethroughStyle;
    private Cb_Alignment mAlignLeftStyle;
    private Cb_Alignment mAlignCenterStyle;
    private Cb_Alignment mAlignRightStyle;
    private Cb_FontSize mFontSizeStyle;
    private Cb_FontColor mFontColorStyle;
    private ArrayList<IARE_Style> mStylesList = new ArrayList<>();

    private Context context;
    private int mode;
    /**
     * mode == 0 - new checkbox
     * mode == 1 - editing a given title and style
     */

    public CbDialog(Context c) {
        super(c, R.style.Dialog);
        this.context = c;
        this.mode = 0;
    }

    /**
     * Used to edit an existing label; title is HTML and style is a typeface name as described
     * above.
     */
    public CbDialog(Context c, String title, String style) {
        super(c, R.style.Dialog);
        this.context = c;
        this.titleStr = title;
        this.styleStr = style;
        this.mode = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cb);

        title = findViewById(R.id.checkbox_title);
        defaultt = findViewById(R.id.checkbox_default);
        monospace = findViewById(R.id.checkbox_monospace);
        serif = findViewById(R.id.checkbox_serif);

        bold = findViewById(R.id.checkbox_bold);
        italic = findViewById(R.id.checkbox_italic);
        underline = findViewById(R.id.checkbox_underline);
        strikethrough = findViewById(R.id.checkbox_strikethrough);
        align_left = findViewById(R.id.checkbox_align_left);
        align_center = findViewById(R.id.checkbox_align_center);
        align_right = findViewById(R.id.checkbox_align_right);
        colorTable = findViewById(R.id.checkbox_color_table);
        seekBar = findViewById(R.id.fontSize_seekbar);


        defaultt.setOnClickListener(this);
        monospace.setOnClickListener(this);
        serif.setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
        findViewById(R.id.positive).setOnClickListener(this);

        // initStyles must run first, because setupFontSize and the colour handlers use the style
        // objects it creates.
        initStyles();

        setupTitle();
        setupTypeface();
        setupColorTable();
        setupFontSize();
    }

    private void initStyles() {
        mBoldStyle = new Cb_Bold(title, bold);
        mItalicStyle = new Cb_Italic(title, italic);
        mUnderlineStyle = new Cb_Underline(title, underline);
        mStrikethroughStyle = new Cb_Strikethrough(title, strikethrough);
        // Each alignment style gets its own button first, followed by the other two alignment
        // buttons.
        mAlignLeftStyle = new Cb_Alignment(title, new ImageView[]{align_left, align_center, align_right}, Layout.Alignment.ALIGN_NORMAL);
        mAlignCenterStyle = new Cb_Alignment(title, new ImageView[]{align_center, align_left, align_right}, Layout.Alignment.ALIGN_CENTER);
        mAlignRightStyle = new Cb_Alignment(title, new ImageView[]{align_right, align_left, align_center}, Layout.Alignment.ALIGN_OPPOSITE);
        mFontSizeStyle = new Cb_FontSize(title);
        mFontColorStyle = new Cb_FontColor(title);

        mStylesList.add(mBoldStyle);
        mStylesList.add(mItalicStyle);
        mStylesList.add(mUnderlineStyle);
        mStylesList.add(mStrikethroughStyle);
        mStylesList.add(mFontSizeStyle);
        mStylesList.add(mFontColorStyle);
        mStylesList.add(mAlignLeftStyle);
        mStylesList.add(mAlignCenterStyle);
        mStylesList.add(mAlignRightStyle);
        // The whole style list is registered with the edit text, with this dialog passed in
        // alongside it.
        title.setFixedToolbar(this, mStylesList);
    }

    public List<IARE_Style> getStylesList() {
        return mStylesList;
    }

    public CbEditText getEditText() {
        return title;
    }

    public Cb_Bold getBoldStyle() {
        return mBoldStyle;
    }

    public Cb_Italic getItalicStyle() {
        return mItalicStyle;
    }

    public Cb_Underline getUnderlineStyle() {
        return mUnderlineStyle;
    }

    public Cb_Strikethrough getStrikethroughStyle() {
        return mStrikethroughStyle;
    }

    public Cb_FontColor getFontColorStyle() {
        return mFontColorStyle;
    }

    public Cb_Alignment getAlignLeftStyle() {
        return mAlignLeftStyle;
    }

    public Cb_Alignment getAlignCenterStyle() {
        return mAlignCenterStyle;
    }

    public Cb_Alignment getAlignRightStyle() {
        return mAlignRightStyle;
    }

    private void setupTitle() {
        // The HTML title is turned back into styled text; in new mode titleStr is empty, so the
        // field starts blank.
        title.setText(HtmlUtils.fromHtml(context, titleStr));
        title.requestFocus();
        // The cursor is placed after the last character, so typing continues the existing label.
        title.setSelection(title.length());
    }

    public void setupTypeface() {
        // Any other style value leaves both unselected, and setTypeFace then falls back to the
        // default typeface.
        monospace.setSelected(styleStr.equals("monospace"));
        serif.setSelected(styleStr.equals("serif"));
        setTypeFace();
    }

    private void setTypeFace() {
        // If both flags were ever set, monospace would take priority over serif.
        Typeface ff = monospace.isSelected() ? Typeface.MONOSPACE : serif.isSelected() ? Typeface.SERIF : Typeface.DEFAULT;
        title.setTypeface(ff);
    }

    private void setupColorTable() {
        // Walks every TableRow of the table; each ImageView in a row is a swatch whose tag holds a
        // colour string for Color.parseColor, and any other child is skipped.
        for (int i = 0; i < colorTable.getChildCount(); i++) {
            View view = colorTable.getChildAt(i);
            if(view instanceof TableRow) {
                TableRow row = (TableRow) view;
                for(int j = 0; j < row.getChildCount(); j++){
                    View v = row.getChildAt(j);
                    if(v instanceof ImageView) {
                        v.setOnClickListener(view1 -> {
                            Utils.playAnimateButton(view1);
                            // Clearing every swatch first leaves the tapped one as the only
                            // selected swatch.
                            clearColorSelection();

                            ImageView targetIv = (ImageView) view1;
                            targetIv.setSelected(true);
                            hexColor = targetIv.getTag().toString();
                            setFontColor(hexColor);
                        });
                    }
                }
            }
        }
    }

    private void setFontColor(String hexColor) {
        // Only the default grey is swapped in dark theme; every other swatch colour is applied
        // exactly as tagged.
        String color = Utils.isDarkTheme(context) && hexColor.equals("#333333") ? "#E2E2E2" : hexColor;
        mFontColorStyle.onPickColor(Color.parseColor(color));
    }

    /**
     * Syncs the swatch highlight with a colour from outside the table. Zero is ignored, and so is
     * a colour equal to the one the colour style already holds. Otherwise the first swatch whose
     * parsed tag equals the colour becomes the only selected one; if no swatch matches, the
     * selection stays as it was.
     */
    public void updateCheckStatus(int color) {
        if(color == 0) return;
        if(color != mFontColorStyle.getmColor()) {
            for (int i = 0; i < colorTable.getChildCount(); i++) {
                View view = colorTable.getChildAt(i);
                if(view instanceof TableRow) {
                    TableRow row = (TableRow) view;
                    for(int j = 0; j < row.getChildCount(); j++){
                        View v = row.getChildAt(j);
                        if(v instanceof ImageView) {
                            ImageView iv = (ImageView) v;
                            int currColor = Color.parseColor(iv.getTag().toString());
                            if(currColor == color) {
                                clearColorSelection();
                                iv.setSelected(true);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private void clearColorSelection() {
        for (int m = 0; m < colorTable.getChildCount(); m++) {
            View view = colorTable.getChildAt(m);
            if(view instanceof TableRow) {
                TableRow row = (TableRow) view;
                for(int n = 0; n < row.getChildCount(); n++) {
                    View v = row.getChildAt(n);
                    if(v instanceof ImageView) v.setSelected(false);
                }
            }
        }
    }

    private void setupFontSize() {
        // The range is 60% to 140% of the base size, rounded; a base of 16 gives max round(22.4) =
        // 22 and min round(9.6) = 10.
        seekBar.setMax(Math.round(Utils.getFontSize() * 1.4));
        seekBar.setMin(Math.round(Utils.getFontSize() * 0.6));
        seekBar.setProgress(fontSize);

        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // The style is told whether the chosen size equals the starting size, as well as
                // the size itself.
                boolean isSame = seekParams.progress == fontSize;
                mFontSizeStyle.onFontSizeChange(seekParams.progress, isSame);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
    }

    private void setCheckboxData() {
        // An empty field produces empty HTML rather than markup from getHtml.
        String htmlTitle = title.getText().toString().length() > 0 ? title.getHtml() : "";
        // A typeface name is kept only when there is a title, monospace winning over serif; an
        // empty title always gets an empty style.
        String style = !TextUtils.isEmpty(htmlTitle) ? monospace.isSelected() ? "monospace" : serif.isSelected() ? "serif" : "" : "";

        // In new mode the data is always sent, even when empty; in edit mode it is skipped only
        // when both title and style match the originals. The context is cast to MemoAddActivity,
        // so the dialog must be opened from that activity.
        if(mode != 0 && titleStr.equals(htmlTitle) && styleStr.equals(style)) return;

        ((MemoAddActivity)context).setDialogCheckbox(htmlTitle, style, mode);
    }

    @Override
    public void onClick(View view) {
        // Every handled click plays the button animation before acting.
        Utils.playAnimateButton(view);
        switch (view.getId()) {
            case R.id.checkbox_default:
                setTypefaceSelected(defaultt, monospace, serif);
                setTypeFace();
                break;
            case R.id.checkbox_monospace:
                setTypefaceSelected(monospace, defaultt, serif);
                setTypeFace();
                break;
            case R.id.checkbox_serif:
                setTypefaceSelected(serif, defaultt, monospace);
                setTypeFace();
                break;
            case R.id.negative:
                dismiss();
                break;
            case R.id.positive:
                // The label is reported before the dialog closes, so the activity receives it
                // while the dialog's views still hold their values.
                setCheckboxData();
                dismiss();
                break;
        }
    }

    /**
     * Exactly one of the three typeface buttons ends up selected.
     */
    private void setTypefaceSelected(TextView on, TextView off1, TextView off2) {
        on.setSelected(true);
        off1.setSelected(false);
        off2.setSelected(false);
    }
}
