/*
 * Feeds the folder picker grid: each cell shows a folder's name, its icon tinted with the folder's
 * stored colour, and a selection marker set when the folder's id equals sFolderId. swapData
 * replaces both the list and the selected id, then redraws the grid.
 */
package com.peldalor.memo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;

import java.util.ArrayList;

public class DialogFolderAdapter extends ArrayAdapter<Folder> {
    private Context context;
    private int layoutResourceId;
    private ArrayList<Folder> items;
    private int sFolderId;

    public DialogFolderAdapter(Context context, int layoutResourceId, ArrayList<Folder> items, int sFolderId) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
        this.sFolderId = sFolderId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        BottomFolderHolder holder;
        Folder folder = items.get(position);

        if (row == null) {
            // The context must be an Activity, because its layout inflater is used.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
           
            holder = new BottomFolderHolder();
            holder.folder_image = row.findViewById(R.id.grid_image);
            holder.folder_image_s = row.findViewById(R.id.grid_image_s);
            holder.folder_name = row.findViewById(R.id.folder_name);
            row.setTag(holder);
        } else {
            holder = (BottomFolderHolder) row.getTag();
        }

        holder.folder_name.setText(folder.getName());
        // The stored colour string must be parseable by Color.parseColor, which throws
        // IllegalArgumentException otherwise.
        holder.folder_image.setColorFilter(Color.parseColor(folder.getColor()), PorterDuff.Mode.SRC_IN);
        // Set on every bind, so a recycled cell does not keep an old selection mark.
        holder.folder_image_s.setSelected(folder.getId() == sFolderId);
        return row;
    }

    /**
     * Replaces this class's own list rather than the superclass's, which is why getCount and
     * getItem are overridden to read items.
     */
    public void swapData(ArrayList<Folder> items, int sFolderId) {
        this.items = items;
        this.sFolderId = sFolderId;
        notifyDataSetChanged();
    }

    /**
     * Reads the list held here so that counts follow swapData.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Folder getItem(int position) {
        return items.get(position);
    }

    // View 객체의 View 변수들을 재활용 할 수 있도록 하는 클래스
    private class BottomFolderHolder {
        ImageView folder_image;
        ImageView folder_image_s;
        TextView folder_name;
    }
}
