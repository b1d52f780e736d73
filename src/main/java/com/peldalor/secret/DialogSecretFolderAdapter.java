/*
 * Binds each Folder to a grid cell that shows its name, a tinted icon and a selected marker.
 * Chosen cells are tracked in a SparseBooleanArray keyed by position. The constructor marks the
 * positions whose folder id is in the given list. toggleSelection flips one entry and refreshes
 * the grid so getView redraws the marker.
 */
package com.peldalor.secret;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;

import java.util.ArrayList;

public class DialogSecretFolderAdapter extends ArrayAdapter<Folder> {
	private Context c;
	private int layoutResourceId;
	private ArrayList<Folder> items;
	
	/**
	 * Holds only true entries, since deselecting deletes the key, so size() equals the number of
	 * selected positions.
	 */
	private SparseBooleanArray selectedItemIds = new SparseBooleanArray();
	
	
	public DialogSecretFolderAdapter(Context context, int layoutResourceId,
			ArrayList<Folder> items, ArrayList<Integer> selectedFolder) {
		super(context, layoutResourceId, items);
		this.c = context;
		this.layoutResourceId = layoutResourceId;
		this.items = items;
		initSelectedItemIds(selectedFolder);
	}
	
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		View row = view;
		BottomFolderHolder holder = null;
		Folder f = items.get(pos);
		
		if (row == null) {
			// Assumes the context is an Activity; any other Context fails this cast.
			LayoutInflater inflater = ((Activity) c).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new BottomFolderHolder();
			holder.folder_image = row.findViewById(R.id.grid_image);
			holder.folder_image_s = row.findViewById(R.id.grid_image_s);
			holder.folder_name = row.findViewById(R.id.folder_name);
			
			// Recycled rows reuse the holder stored in their tag instead of calling findViewById
			// again.
			row.setTag(holder);
		} else {
			holder = (BottomFolderHolder) row.getTag();
		}
		
		holder.folder_name.setText(f.getName());
		// f.getColor() must be a string that Color.parseColor accepts, or it throws
		// IllegalArgumentException.
		holder.folder_image.setColorFilter(Color.parseColor(f.getColor()),
				PorterDuff.Mode.SRC_IN);

		// The selected marker is set on every bind, so a recycled row never keeps a previous row's
		// state.
		boolean selectPos = getSelectedIds().get(pos);
		holder.folder_image_s.setSelected(selectPos);
		
		return row;
	}
	
	public void toggleSelection(int pos) {
		selectView(pos, !selectedItemIds.get(pos));
	}
	
	public void selectView(int pos, boolean value) {
		if (value)
			selectedItemIds.put(pos, value);
		else
			selectedItemIds.delete(pos);
		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return selectedItemIds.size();
	}
	
	public SparseBooleanArray getSelectedIds() {
		return selectedItemIds;
	}
	
	// Marks the positions of folders whose ids are in the given list as selected
	public void initSelectedItemIds(ArrayList<Integer> selectedFolders) {
		for (int i = 0; i < items.size(); i++) {
			for (int j = 0; j < selectedFolders.size(); j++) {
				// For example, items with ids [7, 9, 4] and selectedFolders [4, 7] mark positions
				// 0 and 2.
				if (items.get(i).getId() == selectedFolders.get(j)) {
					selectedItemIds.put(i, true);
				}
			}
		}
	}
	
	private class BottomFolderHolder {
		ImageView	folder_image;
		ImageView	folder_image_s;
		TextView	folder_name;
	}
	
}
