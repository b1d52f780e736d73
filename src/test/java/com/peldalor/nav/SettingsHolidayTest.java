/*
 * Drives the holiday choice end to end: the main screen opens settings, two countries are ticked
 * in the holiday dialog, and closing the dialog stores the picks and fetches the events of the one
 * country that is not built in from the fixture's server into preferences. Going back hands the
 * settings result to the main screen, which loads the stored holidays into the lists on Utils that
 * the calendar reads.
 */
package com.peldalor.nav;

import static com.peldalor.sync.DriveFixture.idle;
import static com.peldalor.sync.DriveFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sync.DriveFixture;
import com.peldalor.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsHolidayTest {
    /**
     * Calendar id the fixture's server files the fake events under; its events end up under key
     * "0", so country row 0 maps to it.
     */
    private static final String AUSTRALIA = "en.australian#holiday@group.v.calendar.google.com";
    @Rule
    public final DriveFixture fx = new DriveFixture();

    /**
     * A RecyclerView binds view holders only in a layout pass, which the test must trigger itself,
     * so this scrolls, measures and lays out at 1080 by 1920 pixels before asking for the holder;
     * without it a far row such as 30 would have none.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void chosenCountriesHolidaysAreFetchedOrBuiltInAndLoadedForTheCalendar() throws Exception {
        AppState.defaultFolder();
        fx.server.addEvent(AUSTRALIA, "Australia Day", "2026-01-26");
        fx.server.addEvent(AUSTRALIA, "New Year's Day", "2026-01-01");
        fx.server.addEvent(AUSTRALIA, "Far Away Day", "2031-01-01");
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class).setup().get();
        idle(1000);
        main.findViewById(R.id.nav_settings).performClick();
        // Settings is started for a result, so the test builds it from that same intent, which is
        // also the key for routing the result back later.
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();

        settings.findViewById(R.id.calendar_holiday).performClick();
        settings.findViewById(R.id.calendar_holiday_list).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView countries = dialog.findViewById(R.id.holidays_list);
        row(countries, 0).performClick();
        // South Korea's holidays are built in, not fetched.
        row(countries, 30).performClick();
        dialog.findViewById(R.id.toolbar_close).performClick();
        // The fetch finishes later than the click, so this polls until key "0", row 0's holidays,
        // is written.
        waitFor("the holiday fetch", () -> Utils.prefs.contains("0"));

        assertEquals("Holiday_0_30", Utils.prefs.getString("CountryList", ""));
        assertFalse(Utils.prefs.contains("30"));
        // Stored as the row number, then ":name_date" per event; the 2031 event is dropped, and
        // the kept two come back in date order, not the order they were added.
        assertEquals("0:New Year's Day_2026-01-01:Australia Day_2026-01-26", Utils.prefs.getString("0", ""));

        settings.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals(Arrays.asList("New Year's Day", "Australia Day"), Utils.holidaysName);
        assertEquals(Arrays.asList("2026-01-01", "2026-01-26"), Utils.holidaysDate);
        // Row 30's holidays come from the built-in lists, checked here by the name they give
        // 2026-01-01.
        int newYear = Utils.koholidaysDate.indexOf("2026-01-01");
        assertEquals("\uC2E0\uC815", Utils.koholidaysName.get(newYear));
    }
}
