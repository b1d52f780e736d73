package com.peldalor.calendar;

import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.peldalor.popmemo.R;

/**
 * Page transformer of the day cards: the card in the middle of the pager is raised (elevation up
 * to MAX_ELEVATION_FACTOR times the base), fully opaque and, with scaling on, a little larger;
 * its neighbours fade to half opacity.
 */
public class ShadowTransformer implements ViewPager.PageTransformer {

    private static final float SCALE_GAIN = 0.1f;

    private final ViewPager mViewPager;
    private final CardPagerAdapter mAdapter;
    private boolean mScalingEnabled;

    public ShadowTransformer(ViewPager viewPager, CardPagerAdapter adapter) {
        mViewPager = viewPager;
        mAdapter = adapter;
    }

    public void enableScaling(boolean enable) {
        mScalingEnabled = enable;
        // Reapply to the pages already shown.
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            View page = mViewPager.getChildAt(i);
            float position = (float) (page.getLeft() - mViewPager.getScrollX()) / clientWidth();
            transformPage(page, position);
        }
    }

    @Override
    public void transformPage(View page, float position) {
        CardView cardView = page.findViewById(R.id.cardView);
        if (cardView == null) return;

        // The pager's side padding shifts every page by paddingLeft; the centred card gets 0.
        float offset = position - (float) mViewPager.getPaddingLeft() / clientWidth();
        float closeness = 1f - Math.min(1f, Math.abs(offset));

        float scale = mScalingEnabled ? 1f + SCALE_GAIN * closeness : 1f;
        cardView.setScaleX(scale);
        cardView.setScaleY(scale);
        cardView.setAlpha(0.5f + 0.5f * closeness);

        float base = mAdapter.getBaseElevation();
        cardView.setCardElevation(base + base * (CardPagerAdapter.MAX_ELEVATION_FACTOR - 1) * closeness);
    }

    private int clientWidth() {
        int width = mViewPager.getMeasuredWidth() - mViewPager.getPaddingLeft() - mViewPager.getPaddingRight();
        return width > 0 ? width : 1;
    }
}
