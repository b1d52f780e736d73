/*
 * Shows a grid built from a MediaStore image query, either one cell per image folder or one cell
 * per image, and keeps an ordered list of selected image Uris. loadBuckets and onBucketClick
 * (through loadMedia) both run query, then hand their list to showItems, which refills the shared
 * items list and sets the span count. viewType tells the adapter how to bind each cell and what a
 * tap does, and it decides what onBackPressed does. The host context must implement Callbacks,
 * because onAttach casts it. The setters for columns, order, filter and limit only change fields,
 * so they should be called before a load; the column and order methods further down apply their
 * change at once.
 */
package com.peldalor.lib.louvre.home;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.peldalor.popmemo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of the device's image folders (view type 0) or of the images in one folder (view type 1,
 * folder 0 meaning all images). Taps on images toggle them in the selection, up to maxSelection.
 */
public class GalleryFragment extends Fragment {

    /**
     * Implemented by the host context. Here onBucketClick is always reported with type 1, and
     * onMaxSelectionReached fires when a tap would add beyond maxSelection.
     */
    public interface Callbacks {
        void onBucketClick(long bucketId, int type);

        void onSelectionUpdated(int selectionSize);

        void onMaxSelectionReached();

        void onWillExceedMaxSelection();
    }

    /**
     * Base content Uri for external images; each image's Uri is this base with its _ID appended.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * The column order matters: the loaders read by index, with 0 the image id, 1 the bucket id
     * and 2 the bucket name.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };

    /**
     * Span counts for the folder grid and the image grid. The grid only picks up a changed value
     * on the next showItems or onCreateView.
     */
    public int bucketColumns = 3, mediaColumns = 4;
    /**
     * Sort codes; loadBuckets and loadMedia each document the values they understand.
     */
    private int bucketOrderBy = 1, mediaOrderBy = 1;
    /**
     * Checked only when adding, so lowering it below the current selection size keeps the existing
     * picks.
     */
    private int maxSelection = 10;
    /**
     * MIME types bound as IN (...) arguments; null or empty means no type filter.
     */
    private String[] mediaTypeFilter;
    /**
     * Insertion order is significant: a selected cell shows its index here plus one.
     */
    private final ArrayList<Uri> selection = new ArrayList<>();
    /**
     * 0 for folders, 1 for images. It picks the span count, the binding in the adapter and the
     * back behaviour.
     */
    private int viewType = 0;

    private Callbacks callbacks;
    private GridLayoutManager layoutManager;
    /**
     * The single list behind the adapter; each load replaces its whole content.
     */
    private final List<Item> items = new ArrayList<>();
    private final GalleryAdapter adapter = new GalleryAdapter();

    /**
     * Serves both kinds of cell. For a folder, id is the bucket id, uri its cover image, name the
     * folder name and count its images. For an image, id is the row id, name is null and count
     * stays 0.
     */
    private static class Item {
        long id;
        Uri uri;
        String name;
        int count;

        Item(long id, Uri uri, String name) {
            this.id = id;
            this.uri = uri;
            this.name = name;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A context that does not implement Callbacks fails here with ClassCastException.
        callbacks = (Callbacks) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        // The span follows the current viewType, so a view recreated while images are shown keeps
        // the image grid.
        layoutManager = new GridLayoutManager(inflater.getContext(), viewType == 1 ? mediaColumns : bucketColumns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    public void setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach this fragment.
     */
    public void setSelection(List<Uri> selection) {
        this.selection.clear();
        this.selection.addAll(selection);
    }

    /**
     * Returns the live list itself, so the caller sees later taps and its own changes reach the
     * grid.
     */
    public List<Uri> getSelection() {
        return selection;
    }

    public void setMediaTypeFilter(String[] mediaTypeFilter) {
        this.mediaTypeFilter = mediaTypeFilter;
    }

    public void initOrderBy(int bucketOrderBy, int mediaOrderBy) {
        this.bucketOrderBy = bucketOrderBy;
        this.mediaOrderBy = mediaOrderBy;
    }

    public void initColumns(int bucketColumns, int mediaColumns) {
        this.bucketColumns = bucketColumns;
        this.mediaColumns = mediaColumns;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Folder list. Order 1 sorts folder names A to Z, 2 Z to A. Each folder's cover is its newest
     * image.
     */
    public void loadBuckets() {
        viewType = 0;
        Map<Long, Item> buckets = new LinkedHashMap<>();
        // Rows come newest first, so the first row met for each bucket is its newest image, which
        // becomes the cover.
        Cursor cursor = query(0, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long bucketId = cursor.getLong(1);
                Item bucket = buckets.get(bucketId);
                // Only the first row of a bucket creates its Item; a null folder name becomes ""
                // so the name sort below cannot hit null.
                if (bucket == null) {
                    String name = cursor.getString(2);
                    bucket = new Item(bucketId, ContentUris.withAppendedId(IMAGES, cursor.getLong(0)), name == null ? "" : name);
                    buckets.put(bucketId, bucket);
                }
                // Counts every row of the bucket, including the one that made the Item: three
                // images give a label such as "Camera (3)".
                bucket.count++;
            }
            cursor.close();
        }
        List<Item> list = new ArrayList<>(buckets.values());
        // Only order 2 reverses; 1 and any other value sort A to Z, ignoring case.
        Collections.sort(list, (a, b) -> bucketOrderBy == 2 ? b.name.compareToIgnoreCase(a.name) : a.name.compareToIgnoreCase(b.name));
        showItems(list, bucketColumns);
    }

    /**
     * Opens the images of one folder; 0 opens all images.
     */
    public void onBucketClick(long bucketId) {
        // Set before loading so the adapter binds the new items as images.
        viewType = 1;
        loadMedia(bucketId);
        callbacks.onBucketClick(bucketId, 1);
    }

    // Orders 1/2: date added newest/oldest first, 3/4: date modified newest/oldest first.
    private void loadMedia(long bucketId) {
        // For example, order 3 gives DATE_MODIFIED and, being odd, DESC; order 4 gives
        // DATE_MODIFIED ASC. Any value above 2 uses DATE_MODIFIED.
        String column = mediaOrderBy <= 2 ? MediaStore.Images.Media.DATE_ADDED : MediaStore.Images.Media.DATE_MODIFIED;
        String direction = mediaOrderBy % 2 == 1 ? " DESC" : " ASC";
        List<Item> list = new ArrayList<>();
        Cursor cursor = query(bucketId, column + direction);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                list.add(new Item(id, ContentUris.withAppendedId(IMAGES, id), null));
            }
            cursor.close();
        }
        showItems(list, mediaColumns);
    }

    /**
     * Builds the selection from placeholders. Bucket 42 with filter {"image/jpeg", "image/png"}
     * gives "BUCKET_ID=? AND MIME_TYPE IN (?,?)" with arguments "42", "image/jpeg", "image/png".
     * Bucket 0 and no filter give a null selection, which matches every image.
     */
    private Cursor query(long bucketId, String sortOrder) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (bucketId != 0) {
            where.append(MediaStore.Images.Media.BUCKET_ID).append("=?");
            args.add(String.valueOf(bucketId));
        }
        if (mediaTypeFilter != null && mediaTypeFilter.length > 0) {
            if (where.length() > 0) where.append(" AND ");
            where.append(MediaStore.Images.Media.MIME_TYPE).append(" IN (");
            for (int i = 0; i < mediaTypeFilter.length; i++) where.append(i == 0 ? "?" : ",?");
            where.append(")");
            args.addAll(Arrays.asList(mediaTypeFilter));
        }
        // requireContext throws if the fragment is not attached. The cursor may be null, which
        // both loaders treat as no rows.
        return requireContext().getContentResolver().query(IMAGES, PROJECTION,
                where.length() == 0 ? null : where.toString(), args.toArray(new String[0]), sortOrder);
    }

    private void showItems(List<Item> list, int columns) {
        items.clear();
        items.addAll(list);
        // Before onCreateView there is no layout manager yet, and onCreateView sets the span
        // itself.
        if (layoutManager != null) layoutManager.setSpanCount(columns);
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes the bucket id because the fragment does not store which folder is open; viewType is
     * left as it is.
     */
    public void mediaOrderBy(long bucketId, int orderBy) {
        mediaOrderBy = orderBy;
        loadMedia(bucketId);
    }

    public void mediaColumns(int columns) {
        mediaColumns = columns;
        // Passes a copy because showItems clears items before adding; passing items itself would
        // leave the grid empty.
        if (viewType == 1) showItems(new ArrayList<>(items), columns);
    }

    public void bucketOrderBy(int orderBy) {
        bucketOrderBy = orderBy;
        loadBuckets();
    }

    public void bucketColumns(int columns) {
        bucketColumns = columns;
        if (viewType == 0) showItems(new ArrayList<>(items), columns);
    }

    /**
     * From the image grid, back returns to the folder list and reports true. From the folder
     * list it reports false, and the picker closes.
     */
    public boolean onBackPressed() {
        if (viewType == 1) {
            loadBuckets();
            return true;
        }
        return false;
    }

    /**
     * Deselecting is always allowed, even at the limit. With maxSelection 10 and 10 picked,
     * tapping an unpicked image only reports onMaxSelectionReached, while tapping a picked one
     * removes it and reports size 9.
     */
    private void onMediaClick(Uri uri) {
        if (selection.contains(uri)) {
            selection.remove(uri);
        } else if (selection.size() >= maxSelection) {
            callbacks.onMaxSelectionReached();
            return;
        } else {
            selection.add(uri);
        }
        // Every selected cell shows its place in the selection, so all of them may change.
        adapter.notifyDataSetChanged();
        callbacks.onSelectionUpdated(selection.size());
    }

    /** A cell as tall as it is wide. */
    private static class SquareLayout extends FrameLayout {
        SquareLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as the height makes each cell exactly as tall as it is wide,
            // so the cell's WRAP_CONTENT height has no effect.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView label;

        Holder(SquareLayout cell, ImageView image, TextView label) {
            super(cell);
            this.image = image;
            this.label = label;
        }
    }

    private class GalleryAdapter extends RecyclerView.Adapter<Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            Context context = parent.getContext();
            // 2 dp in pixels, used as cell padding; the label gets 6 dp at the sides and 2 dp at
            // the top and bottom.
            int pad = (int) (2 * context.getResources().getDisplayMetrics().density);
            SquareLayout cell = new SquareLayout(context);
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setPadding(pad, pad, pad, pad);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView label = new TextView(context);
            label.setTextColor(0xFFFFFFFF);
            label.setPadding(pad * 3, pad, pad * 3, pad);
            label.setSingleLine(true);
            cell.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new Holder(cell, image, label);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Item item = items.get(position);
            // Glide is tied to this fragment's lifecycle, so loads stop with it.
            Glide.with(GalleryFragment.this).load(item.uri).centerCrop().into(holder.image);
            // Holders are reused across both view types, so each branch sets alpha, gravity, text,
            // background, visibility and click again. The params are then set back on the label so
            // a changed gravity is applied.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.label.getLayoutParams();
            if (viewType == 0) {
                holder.image.setAlpha(1f);
                params.gravity = Gravity.BOTTOM | Gravity.START;
                holder.label.setText(item.name + " (" + item.count + ")");
                holder.label.setBackgroundColor(0x80000000);
                holder.label.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(v -> onBucketClick(item.id));
            } else {
                // The label shows the position in the selection plus one, so the third pick reads
                // "3". Selected images are dimmed to 0.6 alpha; unselected ones hide the label.
                int index = selection.indexOf(item.uri);
                holder.image.setAlpha(index >= 0 ? 0.6f : 1f);
                params.gravity = Gravity.TOP | Gravity.END;
                holder.label.setText(String.valueOf(index + 1));
                holder.label.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
                holder.label.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
                holder.itemView.setOnClickListener(v -> onMediaClick(item.uri));
            }
            holder.label.setLayoutParams(params);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
