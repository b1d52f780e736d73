/*
 * A ViewGroup that flows TagView children left to right and wraps them into rows no wider than its
 * content width, each row aligned by the configured gravity. setTags rebuilds all children from
 * texts and colour triples and wires their clicks to the listener. onMeasure and onLayout break
 * rows by the same rule: a child starts a new row when it, plus the gap, would pass the available
 * width.
 */
package com.peldalor.lib.tagview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.peldalor.popmemo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out tag chips (TagView) in rows that wrap. Tags come from setTags(texts, colours) where
 * each colour entry is {background, border, text}. Each chip's view tag holds its index, and a
 * click reports (index, text, getTagColor()).
 */
public class TagContainerLayout extends ViewGroup {

    public interface OnTagClickListener {
        void onTagClick(int position, String text, String tagColor);
    }

    /**
     * Gaps between chips in a row and between rows, in pixels; both default to 8 dp.
     */
    private int horizontalInterval, verticalInterval;
    private float tagTextSize, tagCornerRadius, tagBorderWidth;
    private int tagHorizontalPadding, tagVerticalPadding;
    private int gravity;
    private OnTagClickListener listener;
    /**
     * Set by removeTag; nothing here resets it.
     */
    private boolean changePosition;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagContainerLayout);
        try {
            // Each attribute falls back to a density-scaled default, the same sizes TagView uses
            // on its own.
            horizontalInterval = a.getDimensionPixelSize(R.styleable.TagContainerLayout_horizontal_interval, Math.round(8 * density));
            verticalInterval = a.getDimensionPixelSize(R.styleable.TagContainerLayout_vertical_interval, Math.round(8 * density));
            tagTextSize = a.getDimension(R.styleable.TagContainerLayout_tag_text_size, 14 * getResources().getDisplayMetrics().scaledDensity);
            tagCornerRadius = a.getDimension(R.styleable.TagContainerLayout_tag_corner_radius, 15 * density);
            tagBorderWidth = a.getDimension(R.styleable.TagContainerLayout_tag_border_width, density);
            tagHorizontalPadding = a.getDimensionPixelSize(R.styleable.TagContainerLayout_tag_horizontal_padding, Math.round(10 * density));
            tagVerticalPadding = a.getDimensionPixelSize(R.styleable.TagContainerLayout_tag_vertical_padding, Math.round(6 * density));
            // Only Gravity.CENTER and Gravity.RIGHT change placement in onLayout; any other value
            // lays rows out from the left.
            gravity = a.getInt(R.styleable.TagContainerLayout_container_gravity, Gravity.LEFT);
        } finally {
            a.recycle();
        }
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all tags. colors.get(i) = {background, border, text} of tags.get(i); a tag with no
     * colour entry gets the app colour.
     */
    public void setTags(List<String> tags, List<int[]> colors) {
        // Old chips are dropped first, so calling this twice with the same list does not double
        // the tags.
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            // colors may be null or shorter than tags; missing entries use defaultColors. Each
            // entry needs at least three ints, which TagView reads.
            int[] color = colors != null && i < colors.size() ? colors.get(i) : defaultColors();
            TagView tagView = new TagView(getContext(), tags.get(i), color);
            // Applied before addView so the first measure already uses the container's sizes.
            tagView.setLook(tagTextSize, tagCornerRadius, tagBorderWidth, tagHorizontalPadding, tagVerticalPadding);
            tagView.setTag(i);
            tagView.setOnClickListener(v -> {
                if (listener != null) {
                    TagView clicked = (TagView) v;
                    // Reports the chip's current child index rather than its stored view tag, plus
                    // its creation colour string.
                    listener.onTagClick(indexOfChild(v), clicked.getText(), clicked.getTagColor());
                }
            });
            addView(tagView);
        }
    }

    private int[] defaultColors() {
        int primary = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        // Keeps the primary colour's RGB and replaces its alpha with 0x33 for a faint background,
        // with a solid primary border and black text.
        return new int[]{(primary & 0xFFFFFF) | 0x33000000, primary, Color.BLACK};
    }

    public TagView getTagView(int position) {
        return (TagView) getChildAt(position);
    }

    /**
     * The first tag whose text equals text, or null.
     */
    public TagView getTagView(String text) {
        for (int i = 0; i < getChildCount(); i++) {
            TagView tagView = (TagView) getChildAt(i);
            // Chip text is never null, as TagView replaces null with an empty string.
            if (tagView.getText().equals(text)) return tagView;
        }
        return null;
    }

    /**
     * A new list of the tag views in order; sorting it does not move the tags.
     */
    public List<View> getChildViews() {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            views.add(getChildAt(i));
        }
        return views;
    }

    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            tags.add(((TagView) getChildAt(i)).getText());
        }
        return tags;
    }

    /**
     * Removes the tag at position; the tags after it move up one place and get their new index.
     */
    public void removeTag(int position) {
        removeViewAt(position);
        // Only the chips after the removed one change index, so removing the last tag leaves
        // changePosition as it was.
        for (int i = position; i < getChildCount(); i++) {
            getChildAt(i).setTag(i);
            changePosition = true;
        }
    }

    /**
     * True once a removal has moved any tag to another index.
     */
    public boolean isChangePosition() {
        return changePosition;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit every chip fits on one row.
        int available = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, available),
                widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        // Children choose their own height.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int rowWidth = 0, rowHeight = 0, maxRowWidth = 0, totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(childWidthSpec, childHeightSpec);
            int w = child.getMeasuredWidth();
            // Example with available 100 and gap 8: widths 40, 40, 30 give a row of 88, and the
            // third would make 126, so it opens a second row. The rowWidth > 0 check lets a chip
            // wider than the row still be placed, alone on its own row.
            if (rowWidth > 0 && rowWidth + horizontalInterval + w > available) {
                maxRowWidth = Math.max(maxRowWidth, rowWidth);
                totalHeight += rowHeight + verticalInterval;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? horizontalInterval : 0) + w;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        maxRowWidth = Math.max(maxRowWidth, rowWidth);
        // Adds the last row, which the loop never closes; with no visible children both sums stay
        // 0 and only padding counts.
        totalHeight += rowHeight;

        int width = maxRowWidth + getPaddingLeft() + getPaddingRight();
        int height = totalHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize clamps the content size to the parent's EXACTLY or AT_MOST limit.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int rowStart = 0;
        while (rowStart < getChildCount()) {
            // Collects one row, then places it according to the gravity.
            int rowEnd = rowStart, rowWidth = 0, rowHeight = 0;
            // GONE children are stepped over but still advance rowEnd, and the first visible chip
            // of a row can never break, so every pass of the outer loop consumes at least one
            // child.
            while (rowEnd < getChildCount()) {
                View child = getChildAt(rowEnd);
                if (child.getVisibility() != GONE) {
                    int w = child.getMeasuredWidth();
                    if (rowWidth > 0 && rowWidth + horizontalInterval + w > available) break;
                    rowWidth += (rowWidth > 0 ? horizontalInterval : 0) + w;
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                }
                rowEnd++;
            }
            int left = getPaddingLeft();
            // Example: available 100 and a row width of 60 shift the row 20 px for CENTER or 40 px
            // for RIGHT.
            if (gravity == Gravity.CENTER) left += (available - rowWidth) / 2;
            else if (gravity == Gravity.RIGHT) left += available - rowWidth;
            for (int i = rowStart; i < rowEnd; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                left += child.getMeasuredWidth() + horizontalInterval;
            }
            top += rowHeight + verticalInterval;
            rowStart = rowEnd;
        }
    }
}
