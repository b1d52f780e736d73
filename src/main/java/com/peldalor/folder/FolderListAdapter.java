/*
 * Shows folders as rows with a color icon, a name and a mark on the default folder, with no
 * selection or reordering. A tap looks up the folder at the row's position and passes it to
 * FolderListItemClick on the owning PopMemoActivity, so the adapter must be built with that
 * activity as its context. swapData replaces the list and redraws every row.
 */
package com.peldalor.folder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.utils.Utils;

import java.util.ArrayList;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ItemViewHolder> {
	private final Context context;
	private ArrayList<Folder> items = new ArrayList<>();

	public FolderListAdapter(Context context, ArrayList<Folder> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {

		Folder item = items.get(position);

		holder.name.setText(item.getName());
		// The folder color is stored as a string such as "#0033CC" and is parsed on each bind.
		holder.icon.setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC_IN);

		// Compared with the stored default id on each bind, so after a redraw the mark follows a
		// changed default.
		if (item.getId() == Utils.getDefaultFolderId()) {
			holder.mark.setVisibility(View.VISIBLE);
		}else{
			holder.mark.setVisibility(View.GONE);
		}
	}

	public void swapData(ArrayList<Folder> newData) {
		setItems(newData);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public Folder getItem(int position) {return items.get(position);}

	public ArrayList<Folder> getItems(){return items;}

	public void setItems(ArrayList<Folder> items) {
		this.items = items;
	}

	public void addItem(int position, Folder item){
		items.add(position, item);
		notifyItemInserted(position);
	}

	public void clearItemList(){
		items.clear();
		notifyDataSetChanged();
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder {
		private final ImageView icon;
		private final TextView name;
		private final ImageView mark;

		public ItemViewHolder(View view) {
			super(view);

			icon = view.findViewById(R.id.folder_item_icon);
			name = view.findViewById(R.id.folder_item_name);
			mark = view.findViewById(R.id.folder_item_mark);

			itemView.setOnClickListener(view1 -> {
				// The position is read at click time, so it indexes the current list even after
				// swapData.
				Folder folder = items.get(getAbsoluteAdapterPosition());
				((PopMemoActivity)context).FolderListItemClick(folder);
			});
		}

	}

}
