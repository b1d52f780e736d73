/*
 * Shows a bottom-sheet dialog listing every stored tag, lets the user toggle which ones belong to
 * the memo, and can add new tags to the database inline. The constructor copies the memo's tags
 * into a working selection, and tag clicks add or remove names there and recolour the tag. The
 * positive button passes the selection to the owning MemoAddActivity only if it differs from the
 * original in any order. Add mode reveals a name field and a colour picker; saving rejects
 * whitespace-insensitive duplicates, writes the tag, then reloads and re-highlights the list.
 */
package com.peldalor.memo;

import static com.peldalor.utils.Utils._BD_SELECTED;
import static com.peldalor.utils.Utils._BG_ALPHA;
import static com.peldalor.utils.Utils._BLACK;
import static com.peldalor.utils.Utils._SELECTED;
import static com.peldalor.utils.Utils._WHITE;
import static com.peldalor.utils.Utils.darkThemeNavigationBarColor;
import static com.peldalor.utils.Utils.darkThemeTagColor;
import static com.peldalor.utils.Utils.db;
import static com.peldalor.utils.Utils.playAnimateButton;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.peldalor.lib.tagview.TagContainerLayout;
import com.peldalor.lib.tagview.TagView;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Tag;
import com.peldalor.tag.TagColorDialog;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogTag extends Dialog implements View.OnClickListener {
    private Context context;

    /**
     * Tags the memo had when the dialog opened; compared against the working selection on confirm.
     */
    private ArrayList<String> mTags = new ArrayList<>();
    /**
     * Working selection edited by tag clicks; it starts as a copy of mTags, so toggling leaves
     * mTags' contents alone.
     */
    private ArrayList<String> tags = new ArrayList<>();

    private TagContainerLayout tagContainer;
    private TagView tagView;
    private EditText tag_name;
    private ImageView tag_icon;
    /**
     * Colour for a new tag as a hex string without '#'; alpha digits are prefixed before
     * Color.parseColor.
     */
    private String sColor;

    public DialogTag(@NonNull Context context, ArrayList<String> mTags) {
        super(context, R.style.BottomDialog);

        this.context = context;
        this.mTags = mTags;

        tags.addAll(mTags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        darkThemeNavigationBarColor(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_dialog_tag);
        getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;

        findViews();

        initTagContainer();
    }

    private void findViews() {
        tagContainer = findViewById(R.id.tagContainerLayout);

        findViewById(R.id.dialog_container).setOnClickListener(this);
        findViewById(R.id.dialog_action).setOnClickListener(this);
        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
    }

    private void initTagContainer() {
        darkThemeTagColor(context);

        // The list must be built before selectedTagView, which walks the tag views it creates.
        setTagList();
        selectedTagView();

        tagContainer.setOnTagClickListener((position, text, id) -> {
            tagView = tagContainer.getTagView(position);

            // Membership is by tag text. A selected tag goes back to its own colours and leaves
            // the selection; an unselected one takes the selected palette and joins it.
            if (tags.contains(tagView.getText())) {
                tagView.setTagColorInvalidate(Color.parseColor("#" + _BG_ALPHA + tagView.getTagColor()),
                        Color.parseColor("#" + "CC" + tagView.getTagColor()),
                        Color.parseColor("#" + _BLACK));

                tags.remove(tagView.getText());
            } else {
                tagView.setTagColorInvalidate(Color.parseColor("#" + _SELECTED),
                        Color.parseColor("#" + _BD_SELECTED),
                        Color.parseColor("#" + _WHITE));

                tags.add(tagView.getText());
            }
        });
    }

    private void setTagList() {
        // Names and colour triples are built in the same order, so index i of both lists describes
        // the same tag.
        ArrayList<Tag> pos = db.getAllTagPos();
        List<String> arr1 = new ArrayList<>();
        List<int[]> arr2 = new ArrayList<>();

        for (Tag pos1 : pos) {
            arr1.add(pos1.getName());
        }

        for (Tag pos1 : pos) {
            String sColor = pos1.getColor();
            // The stored colour gets _BG_ALPHA and CC as alpha prefixes to form two shades; the
            // third entry is the _BLACK constant.
            arr2.add(new int[]{Color.parseColor("#" + _BG_ALPHA + sColor), Color.parseColor("#" + "CC" + sColor), Color.parseColor("#" + _BLACK)});
        }

        tagContainer.setTags(arr1, arr2);
    }

    private void selectedTagView() {
        // With an empty selection there is nothing to highlight.
        if (tags.isEmpty()) return;

        int tagSize = tagContainer.getChildViews().size();
        for (int i = 0; i < tagSize; i++) {
            TagView tagView = tagContainer.getTagView(i);

            if (tags.contains(tagView.getText())) {
                tagView.setTagColorInvalidate(Color.parseColor("#" + _SELECTED),
                        Color.parseColor("#" + _BD_SELECTED),
                        Color.parseColor("#" + _WHITE));
            }
        }
    }

    /**
     * Order-insensitive comparison: two nulls are equal, and one null or differing sizes are not.
     * Otherwise both lists are sorted in place and compared, so [b, a] equals [a, b], while
     * duplicates must match in count.
     */
    private boolean equalLists(ArrayList<String> one, ArrayList<String> two){
        if (one == null && two == null) {
            return true;
        }

        if ((one == null || two == null) ||
                (one.size() != two.size())) {
            return false;
        }

        Collections.sort(one);
        Collections.sort(two);
        return one.equals(two);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.dialog_container) {
            playAnimateButton(v);
        }

        switch (v.getId()) {
            case R.id.dialog_container:
            case R.id.negative:
                dismiss();
                break;
            case R.id.dialog_action:
                // Swaps the toolbar for the add-tag row.
                findViewById(R.id.dialog_toolbar).setVisibility(View.GONE);
                findViewById(R.id.dialog_tag_add).setVisibility(View.VISIBLE);

                addTagMode();
                break;
            case R.id.positive:
                // Skips the callback when the selection holds the same names, even in another
                // order.
                if (!equalLists(tags, mTags)) {
                    ((MemoAddActivity) context).SetDialogTagData(tags);
                }

                dismiss();
                break;
        }
    }

    private void addTagMode() {
        // Each entry into add mode resets the new tag's colour to this default.
        sColor = "F54D40";

        tag_name = findViewById(R.id.dialog_tag_name);
        tag_icon = findViewById(R.id.dialog_tag_icon);

        tag_name.requestFocus();
        enableImeOptions();
        // The keyboard's Done key saves, the same as the save button; returning true consumes the
        // action.
        tag_name.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveAddTag();
                return true;
            }
            return false;
        });

        tag_icon.setColorFilter(ContextCompat.getColor(context, R.color.tag_bg), PorterDuff.Mode.SRC_IN);
        tag_icon.setOnClickListener(v -> {
            TagColorDialog dialog = new TagColorDialog(context, sColor);
            // The picked colour is read when the colour dialog closes; an empty result keeps the
            // previous colour.
            dialog.setOnDismissListener(dialog1 -> setDialogTagColor(dialog.selectedTagColor()));
            dialog.show();
        });

        findViewById(R.id.dialog_tag_save).setOnClickListener(v -> saveAddTag());
    }

    private void setDialogTagColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            tag_icon.setColorFilter(Color.parseColor("#" + _BG_ALPHA + color), PorterDuff.Mode.SRC_IN);
            sColor = color;
        }
    }

    private void saveAddTag() {
        // All whitespace is stripped for the check, so "my tag" and "mytag" count as the same
        // name.
        String tagName = tag_name.getText().toString().trim().replaceAll("\\p{Space}", "");

        if (tagName.length() > 0) {
            ArrayList<Tag> pos = db.getAllTagPos();

            for (Tag pos1 : pos) {
                // Stored names are stripped the same way before comparing; on a match a toast is
                // shown and nothing is saved.
                if (pos1.getName().replaceAll("\\p{Space}", "").equals(tagName)) {
                    Utils.showToast(context, context.getString(R.string.memo_050));
                    return;
                }
            }

            // After the insert, the list is reloaded from the database and the current selection
            // re-highlighted; the new tag is not added to the selection.
            CreateTagAction();
            setTagList();
            selectedTagView();

            findViewById(R.id.dialog_layout).invalidate();

            // Clears the field for another entry, then calls isUpdateTag on the activity.
            tag_name.setText("");
            ((MemoAddActivity) context).isUpdateTag();
        } else {
            // A name that is empty after stripping whitespace is rejected with a toast.
            Utils.showToast(context, context.getString(R.string.memo_053));
        }
    }

    private void CreateTagAction() {
        Tag setData = new Tag();

        // The stored name is only trimmed, so inner spaces are kept even though the duplicate
        // check ignores them.
        setData.setName(tag_name.getText().toString().trim());
        setData.setColor(sColor);
        // Position is the current number of tag views, which is the next index after the existing
        // tags.
        setData.setPosition(tagContainer.getChildViews().size());

        db.CreateTag(setData);
    }

    private void enableImeOptions() {
        // Sets the Done action that the editor listener in addTagMode waits for.
        tag_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        tag_name.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }
}
