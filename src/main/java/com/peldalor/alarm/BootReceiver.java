package com.peldalor.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldalor.sqlite.helper.MemoDBHelper;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

/**
 * Alarms do not survive a reboot, so every future reminder is scheduled again once the device
 * has booted. AlarmReceiver enables this receiver while a reminder is set.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        for (Memo memo : MemoDBHelper.getInstance(context).getAllMemoBootReminder()) {
            // A memo in the trash had its alarm cancelled; it is re-armed when restored.
            if (memo.getTrashed() == 1) continue;
            Utils.restoreReminder(context, memo);
        }
    }
}
