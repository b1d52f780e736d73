/*
 * Wraps a Context to create a high-importance notification channel and post notifications on it.
 * The constructor registers the channel before any builder is made. getNotification1 then builds a
 * notification for that channel, and notify posts it through a NotificationManager that is fetched
 * once and cached.
 */
package com.peldalor.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;

import com.peldalor.popmemo.R;

class NotificationHelper extends ContextWrapper {
    public static final String PRIMARY_CHANNEL="default";
    private NotificationManager manager;										//모든 notification을 관리한다.

    public NotificationHelper(Context baseContext) {
        super(baseContext);
        // Creating a channel whose id already exists leaves its importance and other user-set
        // choices unchanged, so building a new helper for each alarm keeps what the user picked.
        NotificationChannel chan=new NotificationChannel(PRIMARY_CHANNEL, getString(R.string.memo_045), NotificationManager.IMPORTANCE_HIGH);
        chan.enableLights(true);				//안드로이드 하드웨어에서 불빛이 난다
        chan.setLightColor(Color.BLUE);
        chan.enableVibration(true);				//안드로이드 하드웨어에서 진동이 온다.
        long[] vibrationPattern={1000, 1000, 1000};
        chan.setVibrationPattern(vibrationPattern);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getManager().createNotificationChannel(chan);
    }

    /**
     * Sound, lights and vibration come from the channel, not from this builder.
     */
    public Notification.Builder getNotification1(String titleStr, String contentStr, PendingIntent pendingIntent) {
        return new Notification.Builder(getApplicationContext(), PRIMARY_CHANNEL)			//채널아이디 전달, 파라메터를 2개 받으므로
                .setContentTitle(titleStr)
                .setContentText(contentStr)
                .setSmallIcon(getSmallIcon())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }


    public void notify(int id, Notification.Builder notification) {
        getManager().notify(id, notification.build());
    }


    private NotificationManager getManager() {
        // The constructor calls this first, so the field is set from then on.
        if (manager==null) manager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        return (manager);
    }

    private int getSmallIcon() {
        return (R.drawable.ic_stat_pop);
    }

}
