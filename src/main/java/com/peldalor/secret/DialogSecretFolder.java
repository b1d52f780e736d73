/*
 * Shows a bottom-sheet grid of all folders from the database and lets the user toggle which ones
 * are chosen. DialogSecretFolderAdapter holds the selection by grid position. On confirm, those
 * positions are mapped back to folder ids and written into the caller's own list, and isOK is set
 * only if the id set changed. Callers read isOK() and getFolderIDs() after the dialog is
 * dismissed.
 */
package com.peldalor.secret;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.utils.Utils;

import java.util.ArrayList;

public class DialogSecretFolder extends Dialog implements View.OnClickListener {
	
	private GridView				gridView;
	private DialogSecretFolderAdapter	folderAdapter;
	private Context					c;
	/**
	 * This is the same list object the caller passed in, not a copy. It seeds the initial
	 * selection and is overwritten in place on confirm.
	 */
	private ArrayList<Integer>		folderIDs;
	
	boolean							isOK;
	
	
	public DialogSecretFolder(Context c, ArrayList<Integer> folderIDs) {
		super(c, R.style.BottomDialog);
		this.c = c;
		this.folderIDs = folderIDs;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.darkThemeNavigationBarColor(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo_dialog_folder);
		getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
		// findViews must run before initUI, because initUI uses gridView.
		findViews();
		initUI();
	}
	
	private void findViews() {
		gridView = findViewById(R.id.dialog_grid);

		findViewById(R.id.dialog_container).setOnClickListener(this);
		findViewById(R.id.positive).setOnClickListener(this);
		findViewById(R.id.negative).setOnClickListener(this);
		findViewById(R.id.dialog_action).setVisibility(View.GONE);
	}
	
	private void initUI() {
		ArrayList<Folder> folders = Utils.db.getAllFolderPos();
		
		folderAdapter = new DialogSecretFolderAdapter(c,
				R.layout.memo_dialog_folder_item, folders, folderIDs);
		
		gridView.setAdapter(folderAdapter);
		
		// Toggling calls notifyDataSetChanged, so getView redraws the selected marker. The first
		// child is animated only if it is an ImageView.
		gridView.setOnItemClickListener((parent, view, position, id) -> {
			folderAdapter.toggleSelection(position);
			ViewGroup viewGroup = (ViewGroup) view;
			View child = viewGroup.getChildAt(0);
			if (child instanceof ImageView) {
				Utils.playAnimateButton(child);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Every button except the container gets the press animation. Tapping the container
		// cancels like the negative button and leaves isOK false.
		if (v.getId() != R.id.dialog_container) Utils.playAnimateButton(v);
		switch (v.getId()) {
			case R.id.dialog_container:
			case R.id.negative:
				dismiss();
				break;

			case R.id.positive:
				// Snapshot of the ids from before the edit, needed because folderIDs is cleared
				// next.
				ArrayList<Integer> checkList = (ArrayList<Integer>) folderIDs.clone();
				SparseBooleanArray ids = getSelectedIds();
				
				folderIDs.clear();
				for (int i = 0; i < ids.size(); i++) {
					if (ids.valueAt(i)) {
						// Keys are grid positions, so each one is turned into its folder id
						// through the adapter.
						int id = getSelectedFolderID(ids.keyAt(i));
						folderIDs.add(id);
					}
				}
				
				// Only report a change when the selected folder set differs from the initial one
				if (checkList.containsAll(folderIDs) && folderIDs.containsAll(checkList)) {
				} else {
					// The lists are compared as sets. Starting with [3, 5] and confirming [5, 3]
					// passes both containsAll checks, so isOK stays false. Duplicate ids are not
					// counted.
					isOK = true;
				}
				
				dismiss();
				break;
		}
	}
	
	public int getSelectedCount() {
		return folderAdapter.getSelectedCount();
	}
	
	public SparseBooleanArray getSelectedIds() {
		return folderAdapter.getSelectedIds();
	}

	public int getSelectedFolderID(int pos) {
		return folderAdapter.getItem(pos).getId();
	}

	public ArrayList<Integer> getFolderIDs() {
		return folderIDs;
	}
	
	public boolean isOK() {
		return isOK;
	}
	
}
