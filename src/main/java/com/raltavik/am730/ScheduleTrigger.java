/*
 * Keeps a daily alarm that starts the background download service at the time stored in
 * preferences. A received broadcast, or a direct call to ensureScheduleTask, registers the alarm
 * again when scheduled download is enabled, and cancelScheduledDownloadIntent removes it. Both
 * paths build the same PendingIntent, so the alarm manager treats them as one alarm.
 */
package com.raltavik.am730;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raltavik.am730.controls.preference.TimePickerPreference;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ScheduleTrigger extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ensureScheduleTask(context);
	}
	
	/**
	 * Does nothing when the scheduled-download preference is off or absent; errors are printed
	 * rather than passed back to the receiver.
	 */
	public static void ensureScheduleTask(Context context){
		try{
			SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
			if(sharedPreference.getBoolean(context.getString(R.string.key_scheduled_download), false)){
				setScheduledDownloadIntent(context, sharedPreference, context.getString(R.string.key_scheduled_time));
			}
		}catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * Request code 0 and the same service intent give the same PendingIntent on each call. Because
	 * of that, a new setRepeating replaces the earlier alarm and cancel finds it.
	 */
	private static PendingIntent sharedScheduleDownloadIntent(Context context) {
		return PendingIntent.getService(context, 0,
				ScheduledTaskService.getBackgroundDownloadIntent(context),PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void setScheduledDownloadIntent(Context context,
			SharedPreferences sharedPreference, String key) {
		try {
			Calendar calendar = Calendar.getInstance();
			String storeValue = sharedPreference.getString(key, null);
			TimePickerPreference.setCalendarFromStoredValue(calendar,
					storeValue);
			// A stored time already past today moves to tomorrow; for example, 07:00 read at 09:30
			// first fires the next morning.
			if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			long dayInterval = TimeUnit.DAYS.toMillis(1);
			PendingIntent operation = sharedScheduleDownloadIntent(context);
			// RTC does not wake the device, so an alarm that falls due while it sleeps is
			// delivered when it next wakes.
			am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
					dayInterval, operation);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void cancelScheduledDownloadIntent(Context context){
		try {
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sharedScheduleDownloadIntent(context));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
