/*
 * Robolectric tests of reminder alarms. Each test stores memos with reminders through the static
 * memo helper, arms them with AlarmReceiver.setAlarm, fires the scheduled PendingIntents by hand
 * and idles the main looper so the notifications get posted. The first test checks the alarm's
 * clock type and time, that the boot receiver gets enabled, and what the notification shows and
 * opens. The second checks that two alarms fired in a row each keep their own memo.
 * BootReceiverTest reuses the memo helper.
 */
package com.peldalor.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.peldalor.AppState;
import com.peldalor.lib.richeditor.RichTextEditor;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private Application app;
    private AlarmManager alarms;
    /**
     * The boot receiver component, whose enabled state setAlarm is expected to switch on.
     */
    private ComponentName boot;

    @Before
    public void setUp() {
        app = AppState.reset();
        // Granted so the receiver's notification is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms = app.getSystemService(AlarmManager.class);
        boot = new ComponentName(app, BootReceiver.class);
    }

    /** A memo with a reminder the given number of minutes from now. */
    static long memo(String note, int minutes, int trashed) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        Memo m = AppState.memo(note, "2026-01-02 10:00", Utils.db.CreateFolder(new Folder(0, "Home", "#55A8B7", 1)));
        // Locale.US keeps the digits ASCII whatever the default locale is.
        m.setReminder(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(at.getTime()));
        m.setTrashed(trashed);
        Utils.db.updateMemo(m);
        return m.getId();
    }

    /**
     * Reads the reminder back from the database, as the receiver does, instead of from the Memo
     * object.
     */
    private static Calendar reminderOf(long id) {
        return Utils.calendarFromFormat(Utils.db.getMemo(id).getReminder());
    }

    @Test
    public void aReminderRaisesANotificationThatOpensItsMemo() throws Exception {
        long id = memo("call Anna", 120, 0);
        new AlarmReceiver().setAlarm(app, reminderOf(id), (int) id);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm uses elapsed time, so the wall-clock gap is converted: elapsedRealtime plus
        // (reminder minus now). A reminder 120 minutes ahead gives about elapsed + 7,200,000 ms,
        // less up to a minute lost to the minute format, which is why the tolerance is 60 s.
        long due = SystemClock.elapsedRealtime() + reminderOf(id).getTimeInMillis() - System.currentTimeMillis();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - due) < 60_000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        // Sending the PendingIntent delivers the broadcast; idling the looper runs the receiver's
        // queued work so the notification exists.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("call Anna", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationHelper.PRIMARY_CHANNEL, n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MemoAddActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("memo_mode", 0));
        // The receiver leaves the reminded memo at index 0 of the shared memo list, and the opened
        // activity reads it from there.
        assertEquals(id, Utils.mMemoArray.get(0).getId());
    }

    @Test
    public void eachNotificationOpensItsOwnMemoWhenAnotherAlarmFiredAfterIt() throws Exception {
        long first = memo("call Anna", 120, 0);
        long second = memo("buy milk", 180, 0);
        new AlarmReceiver().setAlarm(app, reminderOf(first), (int) first);
        new AlarmReceiver().setAlarm(app, reminderOf(second), (int) second);
        // Every alarm fires before any notification is opened. Shared state written by the second
        // alarm would therefore send the first notification to the wrong memo.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarm.operation.send();
        ShadowLooper.idleMainLooper();

        // Notifications are looked up by id, which the receiver sets to the memo id.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) first);
        MemoAddActivity memo = Robolectric.buildActivity(MemoAddActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        ShadowLooper.idleMainLooper();
        // Page 0's editor is found by its tag; its first text field holds the memo's text.
        RichTextEditor editor = memo.findViewById(R.id.memo_pager).findViewWithTag("0_editor");
        assertEquals("call Anna", editor.getFirstEdit().getText().toString());
    }
}
