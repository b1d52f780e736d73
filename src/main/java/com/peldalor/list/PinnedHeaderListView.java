package com.peldalor.list;

import android.content.Context;
import android.util.AttributeSet;

import com.peldalor.group.PinnedHeaderGroupView;

/**
 * The main list's RecyclerView with a pinned section header: the same view as the groups' list.
 */
public class PinnedHeaderListView extends PinnedHeaderGroupView {

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
