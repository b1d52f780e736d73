/*
 * Shows the stored tags and lets the user add, rename, recolor, delete and alphabetically reorder
 * them, writing each change through Utils.db. Tapping a chip in tagContainer selects it:
 * curTagView and prevTagView point to it, and the save and delete buttons switch to edit mode.
 * Tapping the same chip again clears the selection. Saving, from the button or the keyboard's Done
 * action, updates the selected tag or creates a new one. The single chip in tagColorView holds the
 * working color in sColor. On leaving, RESULT_OK is set only if isUpdateTag is set or tagContainer
 * reports a moved chip.
 */
package com.peldalor.tag;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.helper.SoftKeyboardDetector;
import com.peldalor.lib.tagview.TagContainerLayout;
import com.peldalor.lib.tagview.TagView;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Tag;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagAddActivity extends BaseActivity {

    private TagContainerLayout tagContainer;
    private TagContainerLayout tagColorView;
    /**
     * When prevTagView and curTagView are both null the screen is in add mode; after a selection
     * they refer to the same chip.
     */
    private TagView prevTagView;
    private TagView curTagView;
    private EditText tag_name;
    private ImageView tag_save;
    private ImageView tag_delete;
    private ImageView tag_floating;
    private CustomDialog mCustomDialog;
    /**
     * Set by every database write here and read by mFinish to decide whether the caller gets
     * RESULT_OK.
     */
    private boolean isUpdateTag;
    /**
     * Six-digit hex color without '#', taken from the color chip and written into created or
     * updated tags.
     */
    private String sColor;
    private int sPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_add_activity);

        // findViews must run first because every later step dereferences the fields it fills.
        findViews();
        initUI();
        initTagList();
        setupSoftKeyboardDetector();
        backPressedCallback();
    }

    private void findViews() {
        tagContainer = findViewById(R.id.tagContainerLayout);
        tagColorView = findViewById(R.id.tagColorView);
        tag_name = findViewById(R.id.tag_name);
        tag_save = findViewById(R.id.tag_action_save);
        tag_delete = findViewById(R.id.tag_action_delete);
        tag_floating = findViewById(R.id.tag_action_floating);
    }

    private void initUI(){
        initTagContainer();
        initTagColorView();
        tag_name.requestFocus();
        // Done on the keyboard goes through the same saveTag path as the save button.
        tag_name.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveTag();
                return true;
            } else return false;
        });
    }

    private void initTagContainer(){
        tagContainer.setOnTagClickListener((position, text, color) -> {
            TagView tagView = tagContainer.getTagView(position);
            curTagView = tagView;
            // A second tap on the selected chip restores its normal colors, empties the name field
            // and returns to add mode.
            if (prevTagView != null && prevTagView == curTagView) {
                // Stored colors lack '#', so a Utils alpha prefix (background) or "CC" (border) is
                // prepended to give an ARGB string for Color.parseColor.
                tagView.setTagColorInvalidate(Color.parseColor("#"+ Utils._BG_ALPHA+prevTagView.getTagColor()), Color.parseColor("#CC"+prevTagView.getTagColor()), Color.parseColor("#"+Utils._BLACK));
                tag_name.setText("");
                defaultTagMode();
            } else {
                tagView.setTagColorInvalidate(Color.parseColor("#"+Utils._SELECTED), Color.parseColor("#"+Utils._BD_SELECTED), Color.parseColor("#FFFFFF"));
                // Only the first selection from add mode switches the buttons; moving between
                // chips just un-highlights the old one.
                if (prevTagView != null)
                    prevTagView.setTagColorInvalidate(Color.parseColor("#"+Utils._BG_ALPHA+prevTagView.getTagColor()), Color.parseColor("#CC"+prevTagView.getTagColor()), Color.parseColor("#"+Utils._BLACK));
                else editTagMode();

                prevTagView = curTagView;
                tag_name.setText(text);
                tag_name.setSelection(tag_name.length());
                // The color chip and sColor take the tapped tag's color, so saving keeps that
                // color unless the user picks another.
                tagColorView.getTagView(0).setTagColorInvalidate(Color.parseColor("#"+ Utils._BG_ALPHA+color), Color.parseColor("#CC"+color), Color.parseColor("#"+ Utils._BLACK));
                sColor = color;
                sPosition = position;
            }
        });
    }

    private void defaultTagMode(){
        curTagView = null;
        prevTagView = null;
        tag_save.setImageResource(R.drawable.ic_action_add);
        tag_delete.setVisibility(View.GONE);
    }

    private void editTagMode(){
        tag_save.setImageResource(R.drawable.ic_action_save_2);
        tag_delete.setVisibility(View.VISIBLE);
    }

    private void initTagColorView(){
        setTagColorView("F54D40");
        tagColorView.setOnTagClickListener((position, text, tagColor) ->{
            // The dialog opens on the current sColor; on dismiss an empty selection leaves the
            // color unchanged (see setDialogTagColor).
            TagColorDialog mColorDialog = new TagColorDialog(this, sColor);
            mColorDialog.setOnDismissListener(dialog -> {
                setDialogTagColor(mColorDialog.selectedTagColor());
            });
            mColorDialog.show();
        });
    }

    private void setDialogTagColor(String color){
        if (!TextUtils.isEmpty(color)){
            setTagColorView(color);
        }
    }

    /**
     * Rebuilds the one-chip color view and stores the color; a string that Color.parseColor
     * rejects after the prefixes throws IllegalArgumentException.
     */
    public void setTagColorView(String sColor){
        List<String> mTags = new ArrayList();
        mTags.add(getString(R.string.memo_049));

        List<int[]> colors = new ArrayList();
        colors.add(new int[]{Color.parseColor("#"+ Utils._BG_ALPHA+sColor), Color.parseColor("#CC"+sColor), Color.parseColor("#"+ Utils._BLACK)});//TagAdd_ColorPicker

        tagColorView.setTags(mTags, colors);
        this.sColor = sColor;
    }

    private void initTagList(){
        ArrayList<Tag> companyList = Utils.db.getAllTagPos();
        List<String> mTags = new ArrayList();
        // Names and colors are built in two passes over the same list, so index i in both lists
        // describes the same tag.
        for(Tag tag: companyList){
            mTags.add(tag.getName());
        }

        List<int[]> colors = new ArrayList();
        for(Tag tag: companyList){
            String tagColor = tag.getColor();
            colors.add(new int[]{Color.parseColor("#"+ Utils._BG_ALPHA+tagColor), Color.parseColor("#CC"+tagColor), Color.parseColor("#"+ Utils._BLACK)});//TagView_All
        }
        tagContainer.setTags(mTags, colors);
    }

    private void saveTag(){
        String _name = tag_name.getText().toString().trim();
        // All whitespace is removed for validation and duplicate checks, e.g. " a b " becomes
        // "ab", while CreateTagAction stores the trimmed " a b " as "a b"; so "a b" and "ab" count
        // as duplicates.
        _name = _name.replaceAll("\\p{Space}","");
        if (_name.length()>0) {
            // With a selection the tag is updated; afterwards the chip's colors are reset and the
            // selection cleared, even when UpdateTagAction returned early.
            if (curTagView != null){
                UpdateTagAction();
                curTagView.setTagColorInvalidate(Color.parseColor("#"+ Utils._BG_ALPHA+curTagView.getTagColor()), Color.parseColor("#CC"+curTagView.getTagColor()), Color.parseColor("#"+ Utils._BLACK));
                tag_name.setText("");
                defaultTagMode();
            } else {
                ArrayList<Tag> companyList = Utils.db.getAllTagPos();
                for(Tag tag: companyList){
                    String tag_name = tag.getName();
                    tag_name = tag_name.replaceAll("\\p{Space}","");
                    if (tag_name.equals(_name)) {
                        Utils.showToast(this, getString(R.string.memo_050));
                        return;
                    }
                }
                CreateTagAction();
                // Reloading from the database shows the new tag, which CreateTagAction placed
                // last.
                initTagList();
                tag_name.setText("");
            }
        }else{
            Utils.showToast(this, getString(R.string.memo_053));
        }
    }

    private void setupSoftKeyboardDetector() {
        SoftKeyboardDetector detector = new SoftKeyboardDetector(this);
        addContentView(detector,  new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The floating button is hidden while the soft keyboard is shown so it does not sit over
        // the input.
        detector.setOnShownKeyboard(() -> tag_floating.setVisibility(View.GONE));
        detector.setOnHiddenKeyboard(() -> tag_floating.setVisibility(View.VISIBLE));
    }

    public void tagAddClick(View view){
        // Returns early when Utils.clickInterval() is false, before any animation or action.
        if (!Utils.clickInterval()) return;
        Utils.playAnimateButton(view);
        switch (view.getId()){
            case R.id.tag_action_save:
                saveTag();
                break;
            case R.id.tag_action_delete:
                // Delete works only on a selected chip; its text is formatted into the
                // confirmation message.
                if (curTagView != null){
                    String mess = String.format(getString(R.string.memo_051), curTagView.getText());
                    mCustomDialog = new CustomDialog(this, getString(R.string.memo_052), mess, getString(R.string.dialog_05), getString(R.string.dialog_01), deleteTagClickListener, dismissClickListener);
                    mCustomDialog.show();
                }
                break;
            case R.id.tag_action_order:
                // No reorder dialog with an empty list; here the dismiss listener goes on the
                // first button and sort on the second, the reverse of the delete dialog.
                if (tagContainer.getTags().isEmpty()) return;
                mCustomDialog = new CustomDialog(this, getString(R.string.memo_133), getString(R.string.memo_134), getString(R.string.dialog_01), getString(R.string.dialog_03), dismissClickListener, sortTagClickListener);
                mCustomDialog.show();
                break;
            case R.id.tag_action_floating:
                backAction();
                break;
        }
    }

    private void UpdateTagAction(){
        String tagName = curTagView.getText();
        String _name = tag_name.getText().toString().trim();
        String sColor_1 = curTagView.getTagColor();

        // Comparison uses the trimmed text, not the whitespace-stripped form; an unchanged name
        // and color writes nothing and leaves isUpdateTag alone.
        if (tagName.equals(_name)){
            if (sColor_1.equals(sColor)){
                return;
            }
        } else {
            ArrayList<Tag> companyList = Utils.db.getAllTagPos();
            for(Tag tag: companyList){
                String tag_name = tag.getName();
                tag_name = tag_name.replaceAll("\\p{Space}","");
                // The tag being edited is skipped by its exact old name, so keeping a name apart
                // from spacing is not reported as a duplicate.
                if (!tag.getName().equals(tagName) && tag_name.equals(_name.replaceAll("\\p{Space}",""))){
                    Utils.showToast(this, getString(R.string.memo_050));
                    return;
                }
            }
            // References stored as the name between "―" marks are rewritten to the new name in the
            // same marks.
            Utils.db.replaceTagName("―"+tagName+"―", "―"+_name+"―");
        }

        // The row is looked up by the old name before being given the new name and sColor.
        Tag tag = Utils.db.getTagByName(tagName);
        tag.setName(_name);
        tag.setColor(sColor);
        Utils.db.updateTag(tag);
        initTagList();
        Utils.showToast(this, getString(R.string.diary_05));
        isUpdateTag = true;
    }

    private void CreateTagAction(){
        String _name = tag_name.getText().toString().trim();
        Tag tag = new Tag();
        tag.setName(_name);
        tag.setColor(sColor);
        // Position equals the current chip count, e.g. 3 existing chips give position 3, the end
        // of the list.
        tag.setPosition(tagContainer.getChildViews().size());
        Utils.db.CreateTag(tag);
        isUpdateTag = true;
    }

    private View.OnClickListener deleteTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteTagAction();
            tag_name.setText("");
            defaultTagMode();
        }
    };

    private View.OnClickListener sortTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sortTagAction();
            tag_name.setText("");
            defaultTagMode();
        }
    };

    private void deleteTagAction(){
        String tagName = curTagView.getText();
        // The name with its surrounding marks collapses to a single "―", then replaceSeparator
        // runs with that mark before the tag row is deleted.
        Utils.db.replaceTagName("―"+tagName+"―", "―");
        Utils.db.replaceSeparator("―");
        Tag tag = Utils.db.getTagByName(tagName);
        Utils.db.deleteTag(tag);

        // The chip's view tag holds its index as an Integer; removal is skipped if that index is
        // not below the child count.
        int position = (int)curTagView.getTag();
        if (position < tagContainer.getChildCount()) {
            tagContainer.removeTag(position);
        }
        Utils.showToast(this, getString(R.string.file_05));
        mCustomDialog.dismiss();
        isUpdateTag = true;
    }

    private void sortTagAction(){
        if (tagContainer.getChildCount() == 0) return;
        List<View>children = tagContainer.getChildViews();
        // Case-insensitive order by chip text, e.g. "beta", "Alpha" becomes "Alpha", "beta".
        Collections.sort(children, (f1, f2) -> {
            TagView t1 = (TagView)f1;
            TagView t2 = (TagView)f2;
            return t1.getText().compareToIgnoreCase(t2.getText());
        });

        for (View v : children){
            int index_1 = children.indexOf(v);
            // Each chip's view tag is set to its sorted index, and that index becomes the tag's
            // stored position; initTagList then redraws from the database.
            v.setTag(index_1);
            TagView t1 = (TagView)v;
            Tag tag = Utils.db.getTagByName(t1.getText());
            tag.setPosition((int)t1.getTag());
            Utils.db.updateTag(tag);
        }

        initTagList();
        Utils.showToast(this, getString(R.string.diary_05));
        mCustomDialog.dismiss();
        isUpdateTag = true;
    }

    private void setIntent(){
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
    }

    private void mFinish(){
        // Without a change no result is set, so the caller gets Android's default RESULT_CANCELED.
        if (isUpdateTag || tagContainer.isChangePosition()) {
            setIntent();
        }
        finish();
    }

    public View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
        }
    };

    private void backPressedCallback() {
        // Enabled from the start, so every back press goes to backAction instead of closing the
        // screen directly.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    private void backAction() {
        // With a selected chip, back only clears the selection; the activity finishes only from
        // add mode.
        if (curTagView != null) {
            if (prevTagView != null && prevTagView == curTagView) {
                curTagView.setTagColorInvalidate(Color.parseColor("#"+ Utils._BG_ALPHA+prevTagView.getTagColor()), Color.parseColor("#CC"+prevTagView.getTagColor()), Color.parseColor("#"+ Utils._BLACK));
                tag_name.setText("");
                defaultTagMode();
            }
        } else mFinish();
    }
}
