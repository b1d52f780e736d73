/*
 * Robolectric UI tests of the calendar tab on a fixed phone-sized screen. setUp creates two
 * folders, three memos in March and April of the current year and one user holiday, and switches
 * holiday and lunar rows on. The helpers find the visible month page inside the calendar
 * fragment's ViewPager2, list its day cells and collect every text under a view. One test moves
 * between months through the year view and by swiping, and checks what the grid shows. The other
 * opens a day's card dialog and drives adding, favourite, folder move, edit, share and both kinds
 * of delete.
 */
package com.peldalor.calendar;

import static com.peldalor.popmemo.MainScreen.click;
import static com.peldalor.popmemo.MainScreen.launch;
import static com.peldalor.AppState.memo;
import static com.peldalor.popmemo.MainScreen.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.MainScreen;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CalendarPageTest {

    /** The year shown at start; the tests move to its March, whatever today is. */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Both memos fall on March 10; bravo is an hour later, so it lists first.
     */
    private Memo bravo, charlie;

    @Before
    public void setUp() {
        MainScreen.reset();
        // Folder 2 is where the card's folder option moves bravo later on.
        Utils.db.CreateFolder(new Folder(1, "Memo", "#55A8B7", 0));
        Utils.db.CreateFolder(new Folder(2, "Work", "#FF7473", 1));
        bravo = memo("bravo", year + "-03-10 10:00", 1);
        charlie = memo("charlie", year + "-03-10 09:00", 1);
        memo("delta", year + "-04-02 09:00", 1);
        // These preferences switch on the holiday and lunar rows and register a one-entry user
        // holiday list, whose day, March 15, should show "Fete".
        Utils.savePrefs("cal_holiday", true);
        Utils.savePrefs("cal_lunar", true);
        Utils.savePrefs("CountryList", "Holiday_9");
        Utils.savePrefs("9", "9:Fete_" + year + "-03-15");
    }

    private static String texts(View view) {
        // Depth-first join of every TextView's text, each followed by "|", so a single contains()
        // checks a whole day cell including its memo rows.
        if (view instanceof TextView) return ((TextView) view).getText().toString() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    private static CalendarMonthView shownMonth(PopMemoActivity main) {
        // The fragment's root view is the ViewPager2 itself. Its child 0 is the internal
        // RecyclerView, and the holder at the current item is the visible month.
        ViewPager2 pager = (ViewPager2) main.getSupportFragmentManager().findFragmentByTag("calendar").getView();
        RecyclerView recycler = (RecyclerView) pager.getChildAt(0);
        return (CalendarMonthView) recycler.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    private static List<CalendarDayView> days(CalendarMonthView month) {
        List<CalendarDayView> days = new ArrayList<>();
        for (int w = 0; w < month.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) month.getChildAt(w);
            // Each child of the month is a week of seven cells. day() keeps only enabled cells, so
            // a disabled cell with the same date number is never matched; it returns null when no
            // cell matches.
            for (int d = 0; d < 7; d++) days.add((CalendarDayView) week.getChildAt(d));
        }
        return days;
    }

    private static CalendarDayView day(PopMemoActivity main, int dayOfMonth) {
        for (CalendarDayView day : days(shownMonth(main)))
            if (day.isEnabled() && day.get(Calendar.DATE) == dayOfMonth) return day;
        return null;
    }

    /** Picks March of the shown year in the month picker. */
    private static void toMarch(PopMemoActivity main) {
        // Opens the month picker and confirms month3, which the assertions treat as March; the
        // shown year stays.
        click(main, R.id.calendar_ym);
        Dialog picker = ShadowDialog.getLatestDialog();
        click(picker.findViewById(R.id.month3));
        click(picker.findViewById(R.id.positive));
    }

    @Test
    public void theMonthGridShowsMemosHolidaysAndLunarDatesAndChangesMonth() {
        PopMemoActivity main = launch();
        TextView label = main.findViewById(R.id.calendar_month);

        // The year view returns the month tapped.
        click(main, R.id.action_search);
        // action_search opens the year view for a result, with request code 206 and the shown year
        // as extras.
        ShadowActivity.IntentForResult yearView = next(main);
        assertEquals(YearCalendarActivity.class.getName(), yearView.intent.getComponent().getClassName());
        assertEquals(206, yearView.requestCode);
        assertEquals(year, yearView.intent.getIntExtra("selectedYear", 0));
        YearCalendarActivity years = Robolectric.buildActivity(YearCalendarActivity.class, yearView.intent).setup().get();
        // The year view is run so its pager has view holders before they are looked up.
        MainScreen.frames(years.getWindow().getDecorView(), 300);
        ViewPager2 yearPager = (ViewPager2) ((ViewGroup) years.findViewById(R.id.yearCalendar)).getChildAt(0);
        ViewGroup page = (ViewGroup) ((RecyclerView) yearPager.getChildAt(0))
                .findViewHolderForAdapterPosition(year - 1900).itemView;
        // Child 2 of the page's first row is the third month. Its result carries selectedMonth 2,
        // zero-based, which is March.
        click(((ViewGroup) page.getChildAt(0)).getChildAt(2));
        assertTrue(years.isFinishing());
        Intent picked = shadowOf(years).getResultIntent();
        assertEquals(2, picked.getIntExtra("selectedMonth", -1));
        // The finished year view's result is passed to the main activity by hand, with the
        // original request intent.
        shadowOf(main).receiveResult(yearView.intent, shadowOf(years).getResultCode(), picked);
        MainScreen.frames(main.getWindow().getDecorView(), 300);
        assertEquals(DateUtils.format5("3"), label.getText().toString());
        assertEquals(String.valueOf(year), ((TextView) main.findViewById(R.id.calendar_year)).getText().toString());

        assertTrue(texts(day(main, 10)).contains("bravo"));
        assertTrue(texts(day(main, 10)).contains("charlie"));
        assertFalse(texts(day(main, 11)).contains("bravo"));
        assertTrue(texts(day(main, 15)).contains("Fete"));
        // Lunar dates head each week's first column.
        CalendarDayView first = days(shownMonth(main)).get(7);
        HashMap<String, Object> lunar = LunarDateUtil.toLunar(String.format("%04d%02d%02d",
                first.get(Calendar.YEAR), first.get(Calendar.MONTH) + 1, first.get(Calendar.DATE)));
        String lunarDay = lunar.get("day").toString();
        // toLunar's "day" value is read as digits: positions 6 on are the day, 4 to 6 the month,
        // and parseInt drops leading zeros, so a value ending in 0307 gives d "7" and m "3".
        String d = String.valueOf(Integer.parseInt(lunarDay.substring(6))), m = String.valueOf(Integer.parseInt(lunarDay.substring(4, 6)));
        // Day first in the default date format (4).
        assertTrue(first.getLunar(), first.getLunar().endsWith(d + "." + m));

        // A swipe shows April.
        ViewPager2 pager = (ViewPager2) main.getSupportFragmentManager().findFragmentByTag("calendar").getView();
        // A fake drag of 60% of the width to the left is enough to move the pager to the next
        // month once frames run.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        MainScreen.frames(main.getWindow().getDecorView(), 1000);
        assertEquals(DateUtils.format5("4"), label.getText().toString());
        assertTrue(texts(day(main, 2)).contains("delta"));
    }

    @Test
    public void aTappedDayOpensItsCardsWhereMemosAreAddedAndHandled() {
        // SAVE_TIME is emptied so the last check can see that the backup scheduling wrote it.
        Utils.savePrefs("SAVE_TIME", "");
        PopMemoActivity main = launch();
        toMarch(main);

        click(day(main, 10));
        Dialog cards = ShadowDialog.getLatestDialog();
        assertTrue(cards instanceof CardPagerDialog && cards.isShowing());
        ViewGroup pager = cards.findViewById(R.id.calendar_card_pager);
        View card = null;
        // The card pager can also hold cards of other days; the card whose card_day reads "10" is
        // the one picked.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TextView) pager.getChildAt(i).findViewById(R.id.card_day)).getText().toString().equals("10"))
                card = pager.getChildAt(i);
        assertNotNull(card);
        // The count and the list both hold two memos, bravo and charlie.
        assertEquals("2", ((TextView) card.findViewById(R.id.card_count)).getText().toString());
        RecyclerView list = card.findViewById(R.id.card_recycler);
        assertEquals(2, list.getAdapter().getItemCount());

        // "+" writes a memo on that date.
        click(card.findViewById(R.id.card_add));
        ShadowActivity.IntentForResult add = next(main);
        assertEquals(MemoAddActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(year + "-03-10", add.intent.getStringExtra("memo_date"));
        assertEquals(0, add.intent.getIntExtra("memo_mode", -1));

        // Long press: favourite, folder, edit, share, trash. The first card is bravo (newest).
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(item.performLongClick());
        click(item.findViewById(R.id.card_option_favorite));
        assertEquals(1, Utils.db.getMemo(bravo.getId()).getFavorite());
        click(item.findViewById(R.id.card_option_folder));
        Dialog folders = ShadowDialog.getLatestDialog();
        // Row 1 of the folder list is Work, id 2, as the next assertion confirms.
        click(((RecyclerView) folders.findViewById(R.id.dialog_list)).getChildAt(1));
        click(folders.findViewById(R.id.positive));
        assertEquals(2, Utils.db.getMemoFolder(bravo.getId()).getId());
        click(item.findViewById(R.id.card_option_edit));
        ShadowActivity.IntentForResult edit = next(main);
        // Mode 20 and a position into the shared memo list mark editing an existing memo; the list
        // holds bravo at that index.
        assertEquals(20, edit.intent.getIntExtra("memo_mode", -1));
        assertEquals(bravo.getId(), Utils.mMemoArray.get(edit.intent.getIntExtra("position", -1)).getId());
        click(item.findViewById(R.id.card_option_share));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("bravo", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        click(item.findViewById(R.id.card_option_trash));
        // With note_delete unset, the negative button of the trash prompt moves the memo to the
        // trash, so trashed becomes 1.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.negative));
        assertEquals(1, Utils.db.getMemo(bravo.getId()).getTrashed());

        // Delete for good, as note_delete asks.
        Utils.savePrefs("note_delete", true);
        // With bravo gone from the card, position 0 now holds charlie.
        View other = list.findViewHolderForAdapterPosition(0).itemView;
        other.performLongClick();
        click(other.findViewById(R.id.card_option_trash));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.negative));
        // With note_delete on, the same steps remove the row entirely, so getMemo returns null.
        assertNull(Utils.db.getMemo(charlie.getId()));

        // Closing the cards redraws the month and schedules a backup.
        cards.dismiss();
        MainScreen.frames(main.getWindow().getDecorView(), 300);
        // bravo is in the trash, so the redrawn cell no longer lists it.
        assertFalse(texts(day(main, 10)).contains("bravo"));
        assertFalse(Utils.prefs.getString("SAVE_TIME", "").isEmpty());
    }
}
