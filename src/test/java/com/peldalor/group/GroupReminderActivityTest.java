/*
 * Checks that the reminders screen lists only memos with a reminder, ordered by reminder time, and
 * that clearing one also cancels its alarm. withReminder saves the reminder on the memo and
 * schedules an alarm for it through AlarmReceiver, which the test checks as the shadow
 * AlarmManager's scheduled list. After clearing, the one alarm left must be the one for the other
 * memo, matched by its PendingIntent request code.
 */
package com.peldalor.group;

import static com.peldalor.group.Fixtures.click;
import static com.peldalor.group.Fixtures.left;
import static com.peldalor.group.Fixtures.longClick;
import static com.peldalor.group.Fixtures.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.alarm.AlarmReceiver;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupReminderActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    private static Memo withReminder(String text, String edited, int folder, String reminder) {
        Memo memo = AppState.memo(text, edited, folder);
        memo.setReminder(reminder);
        // Reassigned to the copy read back from the database after the update.
        memo = Fixtures.update(memo);
        new AlarmReceiver().setAlarm(RuntimeEnvironment.getApplication(),
                Utils.calendarFromFormat(reminder), memo.getId());
        return memo;
    }

    @Test
    public void listsMemosWithRemindersInOrderAndClearingOneCancelsItsAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        int folder = AppState.defaultFolder();
        Memo first = withReminder("dentist", "2024-01-01 10:00", folder, "2099-05-01 09:00");
        Memo second = withReminder("taxes", "2024-02-01 10:00", folder, "2099-04-01 09:00");
        AppState.memo("no reminder", "2024-03-01 10:00", folder);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // One alarm for each memo with a reminder; the third memo has none.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // PopMemoActivity's nav_reminder: a plain intent, request 103.
        GroupReminderActivity activity = Robolectric.buildActivity(GroupReminderActivity.class,
                new Intent(app, GroupReminderActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.groupList);
        GroupListAdapter adapter = (GroupListAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // Ordered by reminder time, not edit time: second's April reminder comes before first's
        // May reminder, though first was edited earlier.
        assertEquals(second.getId(), adapter.getItem(0).getId());
        assertEquals(first.getId(), adapter.getItem(1).getId());

        // Select the first memo and clear its reminder (the dialog's left button confirms).
        longClick(row(list, 1));
        click(activity.findViewById(R.id.selection_05));
        left();

        // Clearing leaves an empty string, not null, and the other memo keeps its reminder.
        assertEquals("", Utils.db.getMemo(first.getId()).getReminder());
        assertEquals("2099-04-01 09:00", Utils.db.getMemo(second.getId()).getReminder());
        assertEquals(1, adapter.getItemCount());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The alarm left has second's memo id as its PendingIntent request code, so the cancelled
        // one was first's.
        assertEquals(second.getId(),
                shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getRequestCode());
    }
}
