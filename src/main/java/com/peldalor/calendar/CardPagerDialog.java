/*
 * Shows a full-width dialog with a pager of day cards for one month, opened on the requested day,
 * and closes when the outer container is tapped. onCreate loads the layout and calls setCardView,
 * which adds one adapter item per day from 1 to the month's length and then wires the adapter as
 * both page source and page listener together with the shadow transformer. updateCardPagerItem and
 * emptyCardList forward to the adapter, which acts only on the selected page; emptyCardList needs
 * onCreate to have run first, since that is where the adapter is created.
 */
package com.peldalor.calendar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.util.Calendar;

public class CardPagerDialog extends Dialog {

    private Context c;
    private int sYear;
    private int sMonth;
    private int sDay;

    private ViewPager mCardPager;
    private CardPagerAdapter mCardAdapter;

    public CardPagerDialog(Context context, int year, int month, int date) {
        super(context, R.style.PopupDialog);
        c = context;
        sYear = year;
        sMonth = month;
        sDay = date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_card_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.windowAnimations = R.style.Animations_GrowFromTop;
        findViewById(R.id.calendar_card_container).setOnClickListener(view -> dismiss());

        mCardPager = findViewById(R.id.calendar_card_pager);
        setCardView();
    }

    private void setCardView() {
        mCardAdapter = new CardPagerAdapter(c, sYear, sMonth);
        for (int i = 1; i <= getMaxDay(); i++)
            mCardAdapter.addCardItem(i);

        ShadowTransformer mCardShadowTransformer = new ShadowTransformer(mCardPager, mCardAdapter);
        // Side padding is 12% of the screen width, e.g. 1080 px gives 129 px on each side.
        int padding = (int) (Utils.getScreenWidth(c) * 0.12f);
        mCardPager.setPadding(padding, Utils.dp2px(2), padding, Utils.dp2px(2));
        mCardPager.setAdapter(mCardAdapter);
        mCardPager.addOnPageChangeListener(mCardAdapter);
        // Keeps up to six pages on each side of the current one alive.
        mCardPager.setOffscreenPageLimit(6);
        // Days are 1-based while pages are 0-based, so day 1 is page 0.
        mCardPager.setCurrentItem(sDay - 1, false);
        mCardPager.setPageTransformer(false, mCardShadowTransformer);
        mCardShadowTransformer.enableScaling(true);
    }

    private int getMaxDay() {
        Calendar c = Calendar.getInstance();
        // Setting the day to 1 of the zero-based month makes the actual maximum that month's
        // length, e.g. 29 for February 2024.
        c.set(sYear, sMonth, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public void updateCardPagerItem() {
        if (mCardAdapter != null)
            mCardAdapter.notifyDataSetChanged();
    }

    public void emptyCardList() {
        mCardAdapter.emptyCardList();
    }

}
