/*
 * Shows a bottom dialog that lists every tag from the database as colored chips, lets the user
 * toggle chips in or out of a working selection, and flips an AND/OR operator. The working list
 * starts as a copy of the caller's tags. mTags and mOperator keep the values from when the dialog
 * opened, so the positive button can set isOK only when either one changed. The operator toggle is
 * saved to preferences at once, however the dialog then closes.
 */
package com.peldalor.secret;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peldalor.lib.tagview.TagContainerLayout;
import com.peldalor.lib.tagview.TagView;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Tag;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogSecretTag extends Dialog implements View.OnClickListener {
	private Context					c;
	
	private TagContainerLayout			tagContainer;
	/**
	 * Working selection edited by chip clicks; mTags holds the caller's list for the comparison on
	 * confirm.
	 */
	private ArrayList<String>		tags	= new ArrayList<>();
	private ArrayList<String>		mTags;
	private TagView					tagView;
	private TextView				tag_andOr;
	/**
	 * Operator read from preferences when the dialog opens; true means OR.
	 */
	private boolean					mOperator;
	private boolean					isOK;
	
	
	public DialogSecretTag(Context c, ArrayList<String> tags) {
		super(c, R.style.BottomDialog);
		this.c = c;
		mTags = tags;
		this.tags.addAll(mTags);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.darkThemeNavigationBarColor(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_secret_tag);
		getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
		findViews();
		initTagContainer();
		initTagOperator();
	}
	
	private void findViews() {
		tagContainer = findViewById(R.id.tagContainerLayout);
		tag_andOr = findViewById(R.id.tag_andOr);
		
		findViewById(R.id.dialog_container).setOnClickListener(this);
		findViewById(R.id.tag_andOr_frame).setOnClickListener(this);
		findViewById(R.id.positive).setOnClickListener(this);
		findViewById(R.id.negative).setOnClickListener(this);
	}
	
	private void initTagContainer() {
		Utils.darkThemeTagColor(c);
		setTagList();
		// Must follow setTagList, since it walks the tag views that setTags creates.
		selectedTagView();
		
		tagContainer.setOnTagClickListener((position, text, longClick) -> {
			tagView = tagContainer.getTagView(position);
			
			if (tags.contains(tagView.getText())) {
				// Deselecting restores the same three colors that setTagList gives an unselected
				// tag.
				tagView.setTagColorInvalidate(Color.parseColor("#" + Utils._BG_ALPHA + tagView.getTagColor()),
						Color.parseColor("#CC" + tagView.getTagColor()), Color.parseColor("#" + Utils._BLACK));
				tags.remove(tagView.getText());
			} else {
				tagView.setTagColorInvalidate(Color.parseColor("#" + Utils._SELECTED),
						Color.parseColor("#" + Utils._BD_SELECTED), Color.parseColor("#" + Utils._WHITE));
				tags.add(tagView.getText());
			}
		});
	}
	
	private void setTagList() {
		ArrayList<Tag> infoList = Utils.db.getAllTagPos();
		List<String> tagList = new ArrayList<>();
		for (Tag tag : infoList) {
			tagList.add(tag.getName());
		}
		
		List<int[]> tagColors = new ArrayList<>();
		for (Tag tag : infoList) {
			String color = tag.getColor();
			tagColors.add(new int[]{Color.parseColor("#" + Utils._BG_ALPHA + color),
									Color.parseColor("#CC" + color), Color.parseColor("#" + Utils._BLACK)});
		}
		
		tagContainer.setTags(tagList, tagColors);
	}
	
	private void selectedTagView() {
		if (tags.isEmpty()) return;
		// Highlights each chip whose text is in the preselected list, using the same selected
		// colors the click listener applies.
		for (int i = 0; i < tagContainer.getChildViews().size(); i++) {
			TagView view = tagContainer.getTagView(i);
			if (tags.contains(view.getText())) {
				view.setTagColorInvalidate(Color.parseColor("#" + Utils._SELECTED),
						Color.parseColor("#" + Utils._BD_SELECTED), Color.parseColor("#" + Utils._WHITE));
			}
		}
	}
	
	private void initTagOperator() {
		mOperator = Utils.prefs.getBoolean("secretTagOperator", false);
		tag_andOr.setSelected(mOperator);
		tag_andOr.setText(mOperator ? "OR" : "AND");
	}
	
	// Sorts both lists in place and compares their contents
	private boolean equalLists(ArrayList<String> listA, ArrayList<String> listB) {
		if (listA == null && listB == null) {
			return true;
		}
		if (listA == null || listB == null || listA.size() != listB.size()) {
			return false;
		}
		
		// Example: tags [b, a] and mTags [a, b] both sort to [a, b] and compare equal, so the
		// order of selection does not count.
		Collections.sort(listA);
		Collections.sort(listB);
		
		return listA.equals(listB);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.dialog_container) Utils.playAnimateButton(v);
		switch (v.getId()) {

			case R.id.dialog_container:
			case R.id.negative:
				dismiss();
				break;
			
			case R.id.positive:
				// isOK stays false only when both the tag set and the operator match their values
				// from opening; flipping the operator twice counts as unchanged.
				if (equalLists(tags, mTags) && tag_andOr.isSelected() == mOperator) {
				} else {
					isOK = true;
				}
				dismiss();
				break;
			
			case R.id.tag_andOr_frame:
				tag_andOr.setSelected(!tag_andOr.isSelected());
				tag_andOr.setText(tag_andOr.isSelected() ? "OR" : "AND");
				// Saved immediately, so the new operator persists even if the dialog is then
				// cancelled.
				Utils.savePrefs("secretTagOperator", tag_andOr.isSelected());
				break;
		}
	}
	
	public boolean isOK() {
		return isOK;
	}
	
	public ArrayList<String> selectedTags() {
		return tags;
	}
	
	public String getTagOperator() {
		// Padded with spaces, unlike the button text.
		return tag_andOr.isSelected() ? " OR " : " AND ";
	}

}
