/*
 * A dimmed popup menu at the top right for choosing how gallery media are sorted and how many
 * columns they show. Each order code pairs a sort field with a direction, and the date-added and
 * date-modified rows each toggle within their own pair. After every tap, selectedSortByDrawable
 * shows a direction arrow beside the active field only. Dragging the seek bar sets the column
 * count, and the caller reads both values through the getters.
 */
package com.peldalor.dialog.popupwindows;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.peldalor.lib.indicatorseekbar.IndicatorSeekBar;
import com.peldalor.lib.indicatorseekbar.OnSeekChangeListener;
import com.peldalor.lib.indicatorseekbar.SeekParams;
import com.peldalor.popmemo.R;

public class PopupGalleryImage extends Dialog implements View.OnClickListener {

    private Context context;

    IndicatorSeekBar columnsSeekBar;
    ImageView date_added, date_modified;
    /**
     * mediaOrderBy holds a code from 1 to 4, as noted above selectedSortByDrawable; mediaColumns
     * is a column count.
     */
    int mediaOrderBy, mediaColumns;

    public PopupGalleryImage(Context context, int mediaOrderBy, int mediaColumns) {
        super(context, R.style.PopupMenu);

        this.context = context;
        this.mediaOrderBy = mediaOrderBy;
        this.mediaColumns = mediaColumns;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_gallery_image);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.5f;
        params.gravity = Gravity.END | Gravity.TOP;
        params.windowAnimations = R.style.Animations_GrowFromTop;

        date_added = findViewById(R.id.date_added_order);
        date_modified = findViewById(R.id.date_modified_order);
        columnsSeekBar = findViewById(R.id.columns_seekBar);

        // The arrows are drawn before any click, from the order the caller passed in.
        selectedSortByDrawable(this.mediaOrderBy);

        findViewById(R.id.date_added).setOnClickListener(this);
        findViewById(R.id.date_modified).setOnClickListener(this);
        // The listener is attached only after this, so seeding the bar does not touch
        // mediaColumns.
        columnsSeekBar.setProgress(mediaColumns);

        setColumnsSeekBarListener();
    }

    private void setColumnsSeekBarListener() {

        columnsSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Only drags by the user count; thumb position 0 maps to 3 columns, position 1 to
                // 4, and so on.
                if (seekParams.fromUser)
                    mediaColumns = seekParams.thumbPosition + 3;
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.date_added) {
            // Tapping date added while a date-modified code such as 3 is active lands on 1;
            // further taps flip between 1 and 2.
            this.mediaOrderBy = this.mediaOrderBy == 1 ? 2:1;
        } else if (id == R.id.date_modified) {
            // The same toggle for date modified, between 3 and 4; from 1 or 2 it starts at 3.
            this.mediaOrderBy = this.mediaOrderBy == 3 ? 4:3;
        }
        selectedSortByDrawable(this.mediaOrderBy);
    }

    // Orders 1/2 belong to date added, 3/4 to date modified
    private void selectedSortByDrawable(int orderBy) {

        // A code outside 1–4 matches neither branch, leaving both arrows as the layout defined
        // them.
        if (orderBy == 1 || orderBy == 2){
            setViewVisibility(date_added, orderBy);
        } else if (orderBy == 3 || orderBy == 4){
            setViewVisibility(date_modified, orderBy);
        }
    }

    public void setViewVisibility(ImageView imageView, int orderBy) {
        // Shows the arrow of the given view and hides the other one, so only one field looks
        // selected.
        ImageView[] viewArr = {date_added, date_modified};

        for (ImageView view : viewArr) {
            if (view == imageView) {
                // Odd codes (1, 3) show the down arrow and even codes (2, 4) the up arrow.
                view.setImageResource(orderBy % 2 == 1 ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    public int getMediaOrderBy() {
        return mediaOrderBy;
    }

    public int getMediaColumns() {
        return mediaColumns;
    }
}
