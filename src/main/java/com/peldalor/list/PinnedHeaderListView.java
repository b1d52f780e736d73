package com.peldalor.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that draws a header view over its first visible row. The header is chosen and its
 * state is given by PinnedHeaderInterface.
 */
public class PinnedHeaderListView extends RecyclerView {
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;
    private PinnedHeaderInterface pinnedHeaderInterface;

    public interface PinnedHeaderInterface {
         /**
          * These values must stay 0, 1 and 2, since dispatchDraw switches on the raw numbers.
          */
         int PINNED_HEADER_HIDDEN = 1;
         int PINNED_HEADER_PUSHED_UP = 2;
         int PINNED_HEADER_VISIBLE = 0;
        int getPinnedHeaderState(int position);
        View getPinnedHeaderView(int position);
    }

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderInterface(PinnedHeaderInterface pinnedHeaderInterface) {
        this.pinnedHeaderInterface = pinnedHeaderInterface;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeaderInterface != null) {
            int firstVisiblePosition = getFirstVisiblePosition();
            View pinnedHeaderView = pinnedHeaderInterface.getPinnedHeaderView(firstVisiblePosition);
            if (pinnedHeaderView != null) {
                // The header is not a child of this view, so it is measured here with the list's
                // own specs. Its size is cached for layout and draw.
                measureChild(pinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
                int measuredWidth = pinnedHeaderView.getMeasuredWidth();
                mHeaderViewWidth = measuredWidth;
                int measuredHeight = pinnedHeaderView.getMeasuredHeight();
                mHeaderViewHeight = measuredHeight;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinnedHeaderInterface != null) {
            int firstVisiblePosition = getFirstVisiblePosition();
            View pinnedHeaderView = pinnedHeaderInterface.getPinnedHeaderView(firstVisiblePosition);
            if (pinnedHeaderView != null) {
                pinnedHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The header is drawn after super, so it appears on top of the rows.
        super.dispatchDraw(canvas);
        if (pinnedHeaderInterface != null) {
            int firstVisiblePosition = getFirstVisiblePosition();
            View pinnedHeaderView = pinnedHeaderInterface.getPinnedHeaderView(firstVisiblePosition);
            if (pinnedHeaderView != null) {
                int state = pinnedHeaderInterface.getPinnedHeaderState(firstVisiblePosition);
                switch (state) {
                    case 0:
                        pinnedHeaderView.setVisibility(View.VISIBLE);
                        pinnedHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                        drawChild(canvas, pinnedHeaderView, getDrawingTime());
                        break;
                    case 1:
                        pinnedHeaderView.setVisibility(View.GONE);
                        break;
                    case 2:
                        pinnedHeaderView.setVisibility(View.VISIBLE);
                        View itemView = getChildAt(0);
                        if (itemView != null) {
                            int bottom = itemView.getTop() + itemView.getHeight();
                            // Pushed-up state: once the first row's bottom rises above the
                            // header's height, the header is shifted up by the difference. With a
                            // header of 48 px and a row bottom of 30 px, delta is -18 and the
                            // header spans -18 to 30. With no child, nothing is drawn.
                            if (bottom <= pinnedHeaderView.getHeight()) {
                                int delta = bottom - pinnedHeaderView.getHeight();
                                pinnedHeaderView.layout(0, delta, mHeaderViewWidth, delta + mHeaderViewHeight);
                            } else {
                                pinnedHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                            }
                            drawChild(canvas, pinnedHeaderView, getDrawingTime());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Without a LinearLayoutManager, the cast or null access is caught and position 0 is used. An
     * empty list yields RecyclerView.NO_POSITION, -1, which is passed to the interface as is.
     */
    private int getFirstVisiblePosition() {
        try {
            return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        } catch (Exception e) {
            return 0;
        }
    }
}
