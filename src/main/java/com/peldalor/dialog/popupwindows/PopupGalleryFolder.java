/*
 * A dimmed popup menu at the top right for choosing how gallery folders are sorted and how many
 * columns they show. The starting order and column count come from the constructor. Tapping the
 * sort row toggles the order and its arrow icon, and dragging the seek bar changes the column
 * count. The caller reads both values back through the getters.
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

public class PopupGalleryFolder extends Dialog implements View.OnClickListener {

    private Context context;
    /**
     * bucketOrderBy uses 1 for the up arrow and 2 for the down arrow; bucketColumns is a column
     * count.
     */
    int bucketOrderBy, bucketColumns;

    IndicatorSeekBar columnsSeekBar;
    ImageView bucket_name;

    public PopupGalleryFolder(Context context, int bucketOrderBy, int bucketColumns) {
        super(context, R.style.PopupMenu);

        this.context = context;
        this.bucketOrderBy = bucketOrderBy;
        this.bucketColumns = bucketColumns;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_gallery_folder);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.5f;
        params.gravity = Gravity.END | Gravity.TOP;
        params.windowAnimations = R.style.Animations_GrowFromTop;

        bucket_name = findViewById(R.id.bucket_name_order);
        columnsSeekBar = findViewById(R.id.columns_seekBar);

        // Any value other than 1, such as 0, shows the down arrow.
        bucket_name.setImageResource(bucketOrderBy==1?R.drawable.ic_arrow_up:R.drawable.ic_arrow_down);

        findViewById(R.id.bucket_name).setOnClickListener(this);
        // The bar is seeded with the column count itself; the listener is attached only
        // afterwards, so this call cannot change bucketColumns.
        columnsSeekBar.setProgress(bucketColumns);

        setColumnsSeekBarListener();
    }

    private void setColumnsSeekBarListener() {

        columnsSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Only drags by the user count; thumb position 0 maps to 2 columns, position 1 to
                // 3, and so on.
                if (seekParams.fromUser)
                    bucketColumns = seekParams.thumbPosition + 2;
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
        if (id == R.id.bucket_name) {
            // Flips between 1 and 2; a starting value outside these becomes 1 on the first tap.
            bucketOrderBy = (bucketOrderBy == 1) ? 2 : 1;
            bucket_name.setImageResource(bucketOrderBy==1?R.drawable.ic_arrow_up:R.drawable.ic_arrow_down);
        }
    }

    public int getBucketOrderBy() {
        return bucketOrderBy;
    }

    public int getBucketColumns() {
        return bucketColumns;
    }
}
