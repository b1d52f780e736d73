/*
 * Binds each string in items to a tile from n_list_photo_item: the audio marker shows the duration
 * text, a path on this device loads through Glide, and a missing one starts a download whose
 * result loads the tile. Because holders are recycled, each holder keeps boundItem, and a finished
 * download is applied only if the holder still shows that path. A tile's click and long click are
 * passed on to the row found by memoRow.
 */
package com.peldalor.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.peldalor.popmemo.R;
import com.peldalor.sync.GoogleDriveUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal thumbnails of a memo row: one tile per photo path, and for the "audio" marker one
 * audio tile labelled with the total duration. A tap on a tile acts as a tap on the memo row.
 */
public class ListPhotoAdapter extends RecyclerView.Adapter<ListPhotoAdapter.PhotoHolder> {

    private static final String AUDIO = "audio";

    private Context context;
    private RequestManager glide;
    private ArrayList<String> items;
    private String duration;

    public ListPhotoAdapter(Context context, RequestManager glide, ArrayList<String> items, String duration) {
        this.context = context;
        this.glide = glide;
        this.items = items;
        this.duration = duration;
    }

    @NonNull
    @Override
    public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.n_list_photo_item, parent, false);
        return new PhotoHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoHolder holder, int position) {
        String item = items.get(position);
        // Set before any asynchronous work, so a later download can check whether this holder was
        // rebound.
        holder.boundItem = item;

        if (AUDIO.equals(item)) {
            // An audio tile hides the photo and shows only the duration passed to the constructor.
            holder.photo.setVisibility(View.GONE);
            holder.audio.setVisibility(View.VISIBLE);
            holder.audio.setText(duration);
            return;
        }

        holder.audio.setVisibility(View.GONE);
        holder.photo.setVisibility(View.VISIBLE);
        Utils.lightingColorFilter(holder.photo);
        Utils.emptyImageView(holder.photo);

        if (PathUtils.fileExists(item)) {
            Utils.setImageGlide(glide, holder.photo, item);
        } else {
            // A photo not on this device yet is fetched from Drive first.
            new GoogleDriveUtils.GDriveDownload(context, new File(item).getName()) {
                @Override
                protected void onPostExecute(Boolean result) {
                    // Loads the image only when the download succeeded and the holder still shows
                    // item; during the download it may have been rebound to another path.
                    if (result && Utils.isValidActivity(con) && item.equals(holder.boundItem)) {
                        Utils.setImageGlide(glide, holder.photo, item);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoHolder holder, int position, @NonNull List<Object> payloads) {
        // A "darkPhoto" payload only reapplies the colour filter without reloading the image; any
        // other payload gets a full bind.
        if (payloads.contains("darkPhoto")) {
            Utils.lightingColorFilter(holder.photo);
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** The memo row holding this strip: the ancestor that is a direct child of the memo list. */
    private static View memoRow(View view) {
        // Climbs the parents, remembering the last view below the list. For a tile inside a strip
        // inside a row, it returns the row.
        View child = view;
        ViewParent parent = view.getParent();
        while (parent instanceof View && !(parent instanceof PinnedHeaderListView)) {
            child = (View) parent;
            parent = parent.getParent();
        }
        // Returns null when no PinnedHeaderListView is found above, so the click is dropped.
        return parent instanceof PinnedHeaderListView ? child : null;
    }

    class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView audio;
        String boundItem;

        PhotoHolder(@NonNull View v) {
            super(v);
            photo = v.findViewById(R.id.n_photo);
            audio = v.findViewById(R.id.n_audio_time);

            // Each tap is handed to the row's own listener, so tapping a tile behaves like tapping
            // the memo.
            v.setOnClickListener(view -> {
                View row = memoRow(view);
                if (row != null) row.performClick();
            });
            v.setOnLongClickListener(view -> {
                View row = memoRow(view);
                // Reports the long click as handled only if the row handled it.
                return row != null && row.performLongClick();
            });
        }
    }
}
