/*
 * Checks that BootReceiver re-arms reminders after a reboot. Of four memos, only the two with a
 * future reminder and a trashed value other than 1 get their alarms back.
 */
package com.peldalor.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.peldalor.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void afterARebootEveryFutureReminderOutsideTheTrashIsArmedAgain() {
        Application app = AppState.reset();
        long soon = AlarmReceiverTest.memo("dentist", 2 * 24 * 60, 0);
        long secret = AlarmReceiverTest.memo("pin", 3 * 24 * 60, 2);
        AlarmReceiverTest.memo("gone by", -2 * 24 * 60, 0);
        AlarmReceiverTest.memo("thrown away", 2 * 24 * 60, 1);

        Intent booted = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        // MATCH_DISABLED_COMPONENTS finds the receiver even while it is disabled, so this checks
        // that the manifest registers it for the boot broadcast.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(booted, PackageManager.MATCH_DISABLED_COMPONENTS);
        assertEquals(BootReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new BootReceiver().onReceive(app, booted);

        List<ShadowAlarmManager.ScheduledAlarm> armed = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, armed.size());
        // The request codes are the memo ids. Comparing their sum accepts the two alarms in either
        // order.
        assertTrue(shadowOf(armed.get(0).operation).getRequestCode() + shadowOf(armed.get(1).operation).getRequestCode() == soon + secret);
    }
}
