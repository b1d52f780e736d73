/*
 * Schedules, cancels and answers memo reminder alarms. setAlarm and setRepeatAlarm register a
 * broadcast back to this receiver keyed by the memo id and enable BootReceiver. cancelAlarm
 * removes that broadcast and disables BootReceiver once no memo still needs a boot reminder. When
 * an alarm fires, onReceive loads the memo, stores it in the shared Utils.mMemoArray and posts a
 * notification whose tap opens MemoAddActivity for that memo. The memo id is the request code of
 * each PendingIntent and the notification id, so a memo has at most one pending alarm and one
 * shown notification.
 */
package com.peldalor.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.helper.MemoDBHelper;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.Utils;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
/**
 * Hold the AlarmManager and PendingIntent from the latest call to any of the three scheduling
 * methods; each method sets both before using them, so no method depends on values left by
 * another.
 */
AlarmManager	mAlarmManager;
PendingIntent	mPendingIntent;

/**
 * NOTIFICATION_ID is SERIAL NO of INTENT
 */
@Override
public void onReceive(Context context, Intent intent) {
	// A missing extra gives memo id 0.
	int memoID = intent.getIntExtra("memo_id", 0);
    Memo mMemoData = MemoDBHelper.getInstance( context ).getMemo(memoID);

	// A null or empty note becomes an empty title, and a null or empty reminder an empty text
	// line.
	String note = getMemoString(mMemoData.getNote());
	String reminder= dateTimeFormat(mMemoData.getReminder());

	Intent notiIntent = new Intent(context, MemoAddActivity.class);
	notiIntent.setAction( Intent.ACTION_MAIN );
	notiIntent.addCategory( Intent.CATEGORY_LAUNCHER );
	notiIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
	notiIntent.putExtra("memo_mode", 1);
	notiIntent.putExtra("memo_id", memoID);
	// The list is static and shared, so whatever it held from earlier is discarded here.
	Utils.mMemoArray.clear();
	Utils.mMemoArray.add( mMemoData );				//1개 레코드만 담는다.

    // Request code memoID keeps one activity PendingIntent per memo, and FLAG_UPDATE_CURRENT
    // rewrites the extras of an existing one instead of keeping stale values.
    final PendingIntent pendingIntent = PendingIntent.getActivity(context, memoID, notiIntent,
   		 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	// NotificationChannel needs API 26, so NotificationHelper, which creates one, is only built on
	// this branch; older devices get sound, vibration and icons set on each notification instead.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Notification Preference is >= Android O
		NotificationHelper helper = new NotificationHelper(context);

		Notification.Builder nb = helper.getNotification1(note, reminder, pendingIntent);
        if (nb != null) {
	        helper.notify(memoID, nb);
        }
	} else {	//Notification Preference is less Android O
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.PRIMARY_CHANNEL)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
				.setSmallIcon(R.drawable.ic_stat_pop)
				.setContentTitle(note)
				.setTicker(note)
				.setContentText(reminder)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setOnlyAlertOnce(true);

		// The pattern is delay, vibrate, pause in milliseconds: wait one second, vibrate one
		// second, then stay still one second.
		long[] vibrationPattern={1000, 1000, 1000};
		builder.setVibrate(vibrationPattern); //진동

		NotificationManager notificationManager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Using memoID as the id replaces any notification still shown for the same memo.
		notificationManager.notify(memoID, builder.build());
	}
}

public void setAlarm(Context context, Calendar mAlarmCal, int memoID) {
	long currTime = Calendar.getInstance().getTimeInMillis();					//현재시간
	long alarmTime = mAlarmCal.getTimeInMillis();								//알람시간

	// This converts wall-clock time to the boot clock. For example, an alarm 5 minutes ahead gives
	// 300000, scheduled at elapsedRealtime() + 300000. ELAPSED_REALTIME_WAKEUP wakes the device.
	long triggerTime = alarmTime-currTime;										//알람시간 - 현재시간= 알람시간 fireTime
	// A time already past returns without scheduling or enabling BootReceiver; a triggerTime of
	// exactly 0 is still scheduled and fires at once.
	if (triggerTime < 0) return;												//음수이면 set 하지 말고 break

	mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
	Intent intent = new Intent(context, AlarmReceiver.class);	//AlarmManager에게 알람이 울릴때 처리할 내용 기술 (노티발생시킨는다)
	intent.putExtra("memo_id", memoID);

	// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this memo id, so rescheduling a
	// memo replaces its previous alarm rather than adding a second one.
	mPendingIntent = PendingIntent.getBroadcast(context, memoID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	//부팅 후 경과시간 기준(ELAPSED_REALTIME)으로 알람을 설정한다
	mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerTime, mPendingIntent);

	//재부팅시 BootReceiver를 활성화 한다
	ComponentName mReceiver = new ComponentName(context, BootReceiver.class);
	PackageManager pm = context.getPackageManager();
	pm.setComponentEnabledSetting(mReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
}

/**
 * Repeats every repeatTime milliseconds, for example 86400000 for once a day. ELAPSED_REALTIME
 * does not wake the device, so a broadcast due while it sleeps arrives when it next wakes.
 */
public void setRepeatAlarm(Context context, Calendar mAlarmCal, int selectID, long repeatTime) {
	mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	Intent intent = new Intent(context, AlarmReceiver.class);
	intent.putExtra("memo_id", selectID);
	mPendingIntent=PendingIntent.getBroadcast(context, selectID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	long currTime = Calendar.getInstance().getTimeInMillis();				//현재시간
	long alarmTime = mAlarmCal.getTimeInMillis();							//알람시간
	long triggerTime = alarmTime-currTime;									//알람시간 - 현재시간= 알람시간

	mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + triggerTime, repeatTime, mPendingIntent); //반복 알람한다.

	//재부팅시 BootReceiver를 활성화 한다
	ComponentName mReceiver = new ComponentName(context, BootReceiver.class);
	PackageManager pm=context.getPackageManager();
	pm.setComponentEnabledSetting(mReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
}

public void cancelAlarm(Context context, int selectID) {
	mAlarmManager=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	// The intent carries no extra but still matches the scheduled one, because PendingIntent
	// matching ignores extras and the request code is the same selectID. If nothing was scheduled,
	// getBroadcast creates one and cancel has nothing to remove.
	Intent intent=new Intent(context, AlarmReceiver.class);
	mPendingIntent=PendingIntent.getBroadcast(context, selectID, intent, PendingIntent.FLAG_IMMUTABLE);
	mAlarmManager.cancel(mPendingIntent);

	//부팅시 BootReceiver를 비활성화 한다.
	if (!MemoDBHelper.getInstance(context).getAllMemoBootReminder().isEmpty()) return;
	// Reached only when no memo has a boot reminder left; otherwise BootReceiver stays enabled for
	// the remaining ones.
	ComponentName mReceiver=new ComponentName(context, BootReceiver.class);
	PackageManager pm=context.getPackageManager();
	pm.setComponentEnabledSetting(mReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
}

private String getMemoString(String originString) {
    if (!TextUtils.isEmpty(originString)) {
		return originString.trim();
	} else {
		return "";
	}
}

/**
 * Expects a date, whitespace, then a time. The date is split on '-' into year, month and day, and
 * the month is passed one lower, so a stored 3 becomes 2. The time goes to format12hour, and the
 * two parts are joined by two spaces.
 */
private String dateTimeFormat(String fullDate) {
	if (!TextUtils.isEmpty(fullDate)) {
		String fullDateArray[]=fullDate.split("\\s+");		//날짜와 시간 사이의 공백으로 자른다.
		String dateArray[]=fullDateArray[0].split("-");
		return DateUtils.format(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1])-1, Integer.parseInt(dateArray[2]), ".", true, true)
		+"  "+DateUtils.format12hour(fullDateArray[1]);
	} else {
		return "";
	}
}
}
