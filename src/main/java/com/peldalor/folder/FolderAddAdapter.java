/*
 * Binds the folder list of the management screen, tracking one selected row and supporting drag
 * reordering. Tapping a row toggles the selection and tells the owning FolderAddActivity to load
 * that folder into its editor or to reset the editor, so the context must be that activity. A drag
 * starts from the reorder handle. Each move reorders the list in place, stores every folder's new
 * position and marks the activity as changed.
 */
package com.peldalor.folder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.folder.helper.ItemTouchHelperAdapter;
import com.peldalor.folder.helper.ItemTouchHelperViewHolder;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("deprecation")
public class FolderAddAdapter extends RecyclerView.Adapter<FolderAddAdapter.ItemViewHolder> implements ItemTouchHelperAdapter{
	private final Context context;
	private final OnStartDragListener dragStartListener;
	/**
	 * Index of the selected row, or -1 when no row is selected.
	 */
	private int selectedPosition = -1;
	private ArrayList<Folder> items;

	public FolderAddAdapter(Context context, OnStartDragListener dragListener, ArrayList<Folder> items) {
		this.context = context;
		this.dragStartListener = dragListener;
		this.items = items;
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_add_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		// Selection changes rebind every row, so the container's selected state set below also
		// clears the previous row's highlight.
		Folder item = items.get(position);
		holder.name.setText(item.getName());
		holder.icon.setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC_IN);
		holder.mark.setVisibility(item.getId() == Utils.getDefaultFolderId() ? View.VISIBLE : View.GONE);
		//select background
		holder.container.setSelected(selectedPosition == position);
	}

	@Override
	public int getItemCount() {return items.size();}

	public Folder getItem(int position){return items.get(position);}

	public ArrayList<Folder> getItems(){return items;}

	public void swapData(ArrayList<Folder> newData) {
		// A new list makes the old index meaningless, so the selection is dropped first.
		initSelection();
		setItems(newData);
		notifyDataSetChanged();
	}

	public void setItems(ArrayList<Folder> items){
		this.items = items;
	}

	public void addItem(int position, Folder item){
		items.add(position, item);
		notifyItemInserted(position);
	}

	public void clearItems(){
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 *  Toggles the selection and passes it to the activity's editor
	 */
	private void toggleSelection(int position){
		// Tapping the selected row again deselects it and resets the editor. Any other row becomes
		// selected and is loaded into the editor.
		if(selectedPosition == position){
			((FolderAddActivity) context).initFolderEditor();
			selectedPosition = -1;
		}else{
			((FolderAddActivity) context).selectedFolder(position);
			selectedPosition = position;
		}
		notifyDataSetChanged();
	}

	private void initSelection(){
		selectedPosition = -1;
	}

	/**
	 * Clears the selection
	 */
	public void clearSelection() {
		initSelection();
		notifyDataSetChanged();
	}

	@Override
	public void onItemMove(int fromPosition, int toPosition) {
		//position change
		if (fromPosition < toPosition) {
			// Adjacent swaps carry the item one step at a time. For example, a move from 1 to 3
			// swaps (1,2) then (2,3), so the items that were at 2 and 3 shift up to 1 and 2.
			for (int i = fromPosition; i < toPosition; i++) {
				Collections.swap(items, i, i + 1);
			}
		} else {
			for (int i = fromPosition; i > toPosition; i--) {
				Collections.swap(items, i, i - 1);
			}
		}
		//data change
		int position = 0;
		// Each call rewrites and stores the position of every folder, not only the two that
		// swapped.
		for (Folder folder : items) {
			folder.setPosition(position);
			Utils.db.updateFolder(folder);
			position++;
		}
		//selection follows the moved folder
		if (selectedPosition == fromPosition) {
			// The selection follows the moved row. Rows between the two ends shift by one, so a
			// selected row keeps its folder: with the selection at 2 and a move from 1 to 3, it
			// becomes 1.
			selectedPosition = toPosition;
		} else if (fromPosition < selectedPosition && selectedPosition <= toPosition) {
			selectedPosition--;
		} else if (toPosition <= selectedPosition && selectedPosition < fromPosition) {
			selectedPosition++;
		}
		notifyItemMoved(fromPosition, toPosition);
		//callback
		((FolderAddActivity) context).setIsUpdateFolder();
	}

	@Override
	public void onItemDismiss(int position) {}

	public interface OnStartDragListener {
		void onStartDrag(RecyclerView.ViewHolder viewHolder);
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{
		private final ImageView icon;
		private final TextView name;
		private final ImageView mark;
		private final ImageView reOrder;
		private final RelativeLayout container;
		private final ImageView divider;

		public ItemViewHolder(View view) {
			super(view);
			container = view.findViewById(R.id.folder_item_container);
			icon = view.findViewById(R.id.folder_item_icon);
			name = view.findViewById(R.id.folder_item_name);
			reOrder = view.findViewById(R.id.folder_item_order);
			mark = view.findViewById(R.id.folder_item_mark);
			divider = view.findViewById(R.id.folder_item_divider);

			itemView.setOnClickListener(view1 -> toggleSelection(getAbsoluteAdapterPosition()));

			reOrder.setOnTouchListener((v, event) -> {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Only the press on the handle starts a drag. Returning false leaves the event
					// unconsumed.
					dragStartListener.onStartDrag(this);
				}
				return false;
			});
		}

		@Override
		public void onItemSelected(Context context) {
			// The highlight set in onItemSelected stays until onItemClear restores the row
			// background and the divider.
			container.setBackgroundColor(ContextCompat.getColor(context, R.color.selector));
			divider.setVisibility(View.GONE);
		}

		@Override
		public void onItemClear(Context context) {
			container.setBackgroundResource(R.drawable.list_s);
			divider.setVisibility(View.VISIBLE);
		}

	}
}
