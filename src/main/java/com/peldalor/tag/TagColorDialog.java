/*
 * Shows a palette of fifteen color tags and a two-tag preview in a translucent dialog, and reports
 * which palette color the user confirmed. The constructor stores the incoming hex color twice:
 * mTagColor keeps the original, and sTagColor follows each tap. onCreate binds the views, fills
 * the palette, highlights the tag that matches the original color, and then builds the preview. A
 * palette tap updates sTagColor, moves the highlight and recolors the second preview tag. OK,
 * cancel and close all dismiss the dialog, and selectedTagColor afterwards gives the new color
 * only when OK was pressed with a changed color.
 */
package com.peldalor.tag;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.lib.tagview.TagContainerLayout;
import com.peldalor.lib.tagview.TagView;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TagColorDialog extends Dialog implements View.OnClickListener {
/**
 * tagContainer holds the selectable palette. tagPreview holds two tags: the first stays at the
 * starting color and the second follows the selection.
 */
private TagContainerLayout tagContainer, tagPreview;
/**
 * prevTagView is the palette tag currently drawn highlighted, or null when none is.
 * selectedTagContainer uses it to undo the old highlight before drawing the new one.
 */
private TagView curTagView, prevTagView;
private Context context;
private String mTagColor, sTagColor;
/**
 * Set only when OK is pressed with a color different from the starting one; it decides what
 * selectedTagColor returns.
 */
private boolean isOk;

public TagColorDialog(Context context, String tagColor) {
	super(context, R.style.TranslucentDialog);
	this.context = context;
	mTagColor = tagColor;
	sTagColor = tagColor;
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	getWindow().setFormat(PixelFormat.RGBA_8888);
	getWindow().setWindowAnimations(R.style.DialogAnimation);
	setContentView(R.layout.tag_color_dialog);
	// findViews must run first because both init methods read tagContainer and tagPreview.
	findViews();
	initTagContainer();
	initTagPreview();
}

private void findViews() {
	tagContainer = findViewById(R.id.tagContainerLayout);
	tagPreview = findViewById(R.id.tagColorPreview);
	ImageView close = findViewById(R.id.toolbar_close);
	TextView negative = findViewById(R.id.tag_negative);
	TextView positive = findViewById(R.id.tag_positive);

	close.setOnClickListener(this);
	negative.setOnClickListener(this);
	positive.setOnClickListener(this);
}

private void initTagPreview() {
	List<int[]> tagColors = new ArrayList<>();
	// Every value goes through Color.parseColor, so mTagColor must be hex text that makes these
	// strings valid colors, or parseColor throws IllegalArgumentException.
	int[] previewColors = {
			Color.parseColor("#" + Utils._BG_ALPHA + mTagColor),
			Color.parseColor("#CC" + mTagColor),
			Color.parseColor("#" + Utils._BLACK)
	};
	int[] textColors = {
			Color.parseColor("#" + Utils._BG_ALPHA + mTagColor),
			Color.parseColor("#CC" + mTagColor),
			Color.parseColor("#" + Utils._BLACK)
	};

	tagColors.add(previewColors);
	tagColors.add(textColors);

	// Both preview tags start with the same text and colors; only the second is changed later, by
	// selectedPreview.
	List<String> tags = new ArrayList<>();
	tags.add("#" + Utils._BG_ALPHA + mTagColor);
	tags.add("#" + Utils._BG_ALPHA + mTagColor);

	tagPreview.setTags(tags, tagColors);
}

private void initTagContainer() {
	List<int[]> tagColorList = new ArrayList<>();
	// Each palette entry is three colors: the hex with the Utils._BG_ALPHA prefix, the same hex
	// with CC in the alpha position, and black.
	int[] color1 = {Color.parseColor("#" + Utils._BG_ALPHA + "F54D40"), Color.parseColor("#CCF54D40"), Color.parseColor("#" + Utils._BLACK)};
	int[] color2 = {Color.parseColor("#" + Utils._BG_ALPHA + "EC3B77"), Color.parseColor("#CCEC3B77"), Color.parseColor("#" + Utils._BLACK)};
	int[] color3 = {Color.parseColor("#" + Utils._BG_ALPHA + "A841BA"), Color.parseColor("#CCA841BA"), Color.parseColor("#" + Utils._BLACK)};
	int[] color4 = {Color.parseColor("#" + Utils._BG_ALPHA + "5262BC"), Color.parseColor("#CC5262BC"), Color.parseColor("#" + Utils._BLACK)};
	int[] color5 = {Color.parseColor("#" + Utils._BG_ALPHA + "2196F3"), Color.parseColor("#CC2196F3"), Color.parseColor("#" + Utils._BLACK)};
	int[] color6 = {Color.parseColor("#" + Utils._BG_ALPHA + "03A9F4"), Color.parseColor("#CC03A9F4"), Color.parseColor("#" + Utils._BLACK)};
	int[] color7 = {Color.parseColor("#" + Utils._BG_ALPHA + "00BCD4"), Color.parseColor("#CC00BCD4"), Color.parseColor("#" + Utils._BLACK)};
	int[] color8 = {Color.parseColor("#" + Utils._BG_ALPHA + "19A094"), Color.parseColor("#CC19A094"), Color.parseColor("#" + Utils._BLACK)};
	int[] color9 = {Color.parseColor("#" + Utils._BG_ALPHA + "8BC34A"), Color.parseColor("#CC8BC34A"), Color.parseColor("#" + Utils._BLACK)};
	int[] color10 = {Color.parseColor("#" + Utils._BG_ALPHA + "C0CA33"), Color.parseColor("#CCC0CA33"), Color.parseColor("#" + Utils._BLACK)};
	int[] color11 = {Color.parseColor("#" + Utils._BG_ALPHA + "FDD835"), Color.parseColor("#CCFDD835"), Color.parseColor("#" + Utils._BLACK)};
	int[] color12 = {Color.parseColor("#" + Utils._BG_ALPHA + "FFC107"), Color.parseColor("#CCFFC107"), Color.parseColor("#" + Utils._BLACK)};
	int[] color13 = {Color.parseColor("#" + Utils._BG_ALPHA + "FF9800"), Color.parseColor("#CCFF9800"), Color.parseColor("#" + Utils._BLACK)};
	int[] color14 = {Color.parseColor("#" + Utils._BG_ALPHA + "86665A"), Color.parseColor("#CC86665A"), Color.parseColor("#" + Utils._BLACK)};
	int[] color15 = {Color.parseColor("#" + Utils._BG_ALPHA + "9E9E9E"), Color.parseColor("#CC9E9E9E"), Color.parseColor("#" + Utils._BLACK)};

	// Added in the same order as tagTextList below, so the color triple at index i lines up with
	// the tag text at index i.
	tagColorList.add(color1);
	tagColorList.add(color2);
	tagColorList.add(color3);
	tagColorList.add(color4);
	tagColorList.add(color5);
	tagColorList.add(color6);
	tagColorList.add(color7);
	tagColorList.add(color8);
	tagColorList.add(color9);
	tagColorList.add(color10);
	tagColorList.add(color11);
	tagColorList.add(color12);
	tagColorList.add(color13);
	tagColorList.add(color14);
	tagColorList.add(color15);

	List<String> tagTextList = new ArrayList<>();
	tagTextList.add("#" + Utils._BG_ALPHA + "F54D40");
	tagTextList.add("#" + Utils._BG_ALPHA + "EC3B77");
	tagTextList.add("#" + Utils._BG_ALPHA + "A841BA");
	tagTextList.add("#" + Utils._BG_ALPHA + "5262BC");
	tagTextList.add("#" + Utils._BG_ALPHA + "2196F3");
	tagTextList.add("#" + Utils._BG_ALPHA + "03A9F4");
	tagTextList.add("#" + Utils._BG_ALPHA + "00BCD4");
	tagTextList.add("#" + Utils._BG_ALPHA + "19A094");
	tagTextList.add("#" + Utils._BG_ALPHA + "8BC34A");
	tagTextList.add("#" + Utils._BG_ALPHA + "C0CA33");
	tagTextList.add("#" + Utils._BG_ALPHA + "FDD835");
	tagTextList.add("#" + Utils._BG_ALPHA + "FFC107");
	tagTextList.add("#" + Utils._BG_ALPHA + "FF9800");
	tagTextList.add("#" + Utils._BG_ALPHA + "86665A");
	tagTextList.add("#" + Utils._BG_ALPHA + "9E9E9E");

	tagContainer.setTags(tagTextList, tagColorList);
	tagContainer.setOnTagClickListener((position, text, tag) -> {
		// substring(3) drops the '#' and the next two characters, so it yields the bare hex only
		// if Utils._BG_ALPHA is two characters long. The result is what selectedTagColor later
		// returns.
		sTagColor = text.substring(3);
		selectedTagContainer(position);
		selectedPreview();
	});

	// Looks up the starting color by its tag text. If it is not one of the fifteen palette
	// entries, nothing is highlighted and prevTagView stays null.
	curTagView = tagContainer.getTagView("#" + Utils._BG_ALPHA + mTagColor);
	if (curTagView != null) {
		curTagView.setTagColorInvalidate(Color.parseColor("#" + Utils._SELECTED), Color.parseColor("#" + Utils._BD_SELECTED), Color.parseColor("#" + Utils._WHITE));
		prevTagView = curTagView;
	}
}

private void selectedTagContainer(int position) {
	curTagView = tagContainer.getTagView(position);

	if (prevTagView != null) {
		// The old highlight is replaced by normal palette colors, rebuilt from the tag's own color
		// value, before the new tag is highlighted.
		prevTagView.setTagColorInvalidate(Color.parseColor("#" + Utils._BG_ALPHA + prevTagView.getTagColor()), Color.parseColor("#CC" + prevTagView.getTagColor()), Color.parseColor("#" + Utils._BLACK));

		// Tapping the tag that is already highlighted only clears its highlight and leaves
		// prevTagView pointing at it.
		if (prevTagView == curTagView)
			return;
	}

	curTagView.setTagColorInvalidate(Color.parseColor("#" + Utils._SELECTED), Color.parseColor("#" + Utils._BD_SELECTED), Color.parseColor("#" + Utils._WHITE));
	prevTagView = curTagView;
}

private void selectedPreview() {
	// Index 1 is the second preview tag. Index 0 is never changed, so the preview keeps the
	// starting color beside the chosen one.
	tagPreview.getTagView(1)
			.setTagColorInvalidate(Color.parseColor("#" + Utils._BG_ALPHA + sTagColor), Color.parseColor("#CC" + sTagColor), Color.parseColor("#" + Utils._BLACK));

	tagPreview.getTagView(1).setText("#" + Utils._BG_ALPHA + sTagColor);
}

@Override
public void onClick(View v) {
	int id = v.getId();
	// Close and cancel reach dismiss without touching isOk, and OK with an unchanged color also
	// leaves it false.
	if (id == R.id.tag_positive) {
		if (!mTagColor.equals(sTagColor))
			isOk = true;
	}

	dismiss();
}

public String selectedTagColor() {
	// An empty string means no new color; otherwise this is the hex picked from the palette.
	return isOk ? sTagColor : "";
}
}
