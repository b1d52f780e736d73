/*
 * Adapter that lists folders in a RecyclerView and tracks the user's pick, either one row index in
 * single mode or a set of row positions in multiple mode (chosen by the three-argument
 * constructor). Row clicks update that state and ask the RecyclerView to rebind, and
 * onBindViewHolder reads the same state to mark the radio image and the row as selected. Callers
 * read the result back through getFolderId in single mode, or through getSelectedIds with getItem
 * in multiple mode.
 */
package com.peldalor.dialog.sfolderdialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;

import java.util.ArrayList;

public class SFolderAdapter extends RecyclerView.Adapter {

    private Context c;
    private ArrayList<Folder> items;
    /**
     * Selected row in single mode; -1 means nothing is picked, and getFolderId then returns -1.
     */
    private int sPosition = -1;
    /**
     * Multiple-mode selection keyed by row position, not by folder id; only true entries are
     * stored, so size() equals the number of selected rows.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    private boolean isMultiple = false;

    public SFolderAdapter(Context c, ArrayList<Folder> items) {
        this.c = c;
        this.items = items;
    }

    public SFolderAdapter(Context c, ArrayList<Folder> items, ArrayList<Integer> mFolderIds) {
        this.c = c;
        this.items = items;
        // items must already be assigned, because the matching walks that list to turn folder ids
        // into row positions.
        initSelectedItemIds(mFolderIds);
        isMultiple = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_sfolder_item, parent, false);

        return new SFolderHolder(view);
    }


    private class SFolderHolder extends RecyclerView.ViewHolder {

        ImageView s_image;
        TextView s_name;
        ImageView s_radio;

        private SFolderHolder(View view) {
            super(view);

            s_image = view.findViewById(R.id.s_folder_image);
            s_name = view.findViewById(R.id.s_folder_name);
            s_radio = view.findViewById(R.id.s_folder_radio);

            itemView.setOnClickListener(v -> {
                if (isMultiple) {
                    // The position is read at click time, so it follows any shift in the list
                    // since the row was bound.
                    toggleSelection(getAbsoluteAdapterPosition());
                } else {
                    sPosition = getAbsoluteAdapterPosition();
                    // The whole list rebinds so that the previously selected row is cleared as
                    // well; notifying only the clicked row would leave the old one still marked.
                    notifyDataSetChanged();
                }
            });

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        SFolderHolder mHolder = (SFolderHolder) holder;

        Folder item = items.get(position);
        mHolder.s_name.setText(item.getName());
        // Color.parseColor throws IllegalArgumentException if the stored color string is not a
        // format it accepts.
        mHolder.s_image.setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC_IN);

        // Widget Check 상태 바꾸기
        if (isMultiple) {
            // SparseBooleanArray.get returns false for absent positions, so rows never toggled
            // bind as unchecked.
            boolean checked = getSelectedIds().get(position);
            mHolder.s_radio.setSelected(checked);
            mHolder.itemView.setSelected(checked);
        } else {
            // Both branches set the selected state explicitly, so a recycled holder never keeps
            // the mark of its previous row.
            mHolder.s_radio.setSelected(position == sPosition);
            mHolder.itemView.setSelected(position == sPosition);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Folder getItem(int position) {
        return this.items.get(position);
    }

    public int getPosition() {
        return sPosition;
    }

    public void setPosition(int position) {
        this.sPosition = position;
    }

    public long getFolderId() {
        if (sPosition != -1) {
            return items.get(sPosition).getId();
        } else {
            return -1;
        }
    }

    // Multi Selection
    public void toggleSelection(int position) {
        // Example: position 3 absent gives get(3) false, so selectView(3, true) stores it; a
        // second click finds true and deletes it.
        selectView(position, !selectedItemIds.get(position));
    }

    public void selectView(int position, boolean value) {
        if (value) {
            selectedItemIds.put(position, value);
        } else {
            // Deleting rather than storing false keeps getSelectedCount equal to the number of
            // checked rows.
            selectedItemIds.delete(position);
        }

        // Only the changed row rebinds, since multiple mode has no other row to clear.
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selectedItemIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemIds;
    }

    /**
     * Nested loop over folders and ids; ids matching no folder are ignored and duplicate ids just
     * store true again. Example: folder ids [1, 4, 7] and mFolderIds [7] select position 2.
     */
    public void initSelectedItemIds(ArrayList<Integer> mFolderIds) {
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < mFolderIds.size(); j++) {
                if (items.get(i).getId() == mFolderIds.get(j)) {
                    selectedItemIds.put(i, true);
                }
            }
        }
    }
}
