/*
 * Keeps a daily 21:00 alarm and posts a notification saying how many days have passed without a
 * backup. onCreate or initSchedule first makes sure a reference time exists in default
 * preferences, then sends the schedule broadcast. The inner receiver handles that broadcast and
 * the clock-change broadcasts: it re-arms the alarm, counts days since the last backup, and shows
 * or clears the notification. Default preferences hold last_backup_time and myunbackuptime. The
 * "schedule" preferences file holds updatefreq, which decides whether a reminder is due at all.
 */
package com.teltario.backuprestore.schedule;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainActivity2;

import java.util.Calendar;
import java.util.Date;

public class BackupScheduleService extends Service {
	private Context ctx = null;
	private static Msg_Receiver rcv = null;
	
	/**
	 * Sends the schedule broadcast by action only, so any receiver for that action recomputes the
	 * day count and re-arms the next alarm.
	 */
	public static void ResetRefreshTimes(Context ctx) {
		Intent intentUpdate = new Intent("com.teltario.backuprestore.scheduleIntentAction");
		ctx.sendBroadcast(intentUpdate);
		Log.d ("BackupScheduleService", "ResetRefreshTimes sendBroadcast");
	}
	
	@Override
	public void onCreate() {
		Log.d ("BackupScheduleService", "BackupScheduleService start");
		// showNotification and clearNotification take their system services from this field, so it
		// must be set before any broadcast is handled.
		ctx = this;
		
		// The return value is discarded; the call seeds myunbackuptime on first start so later day
		// counts start from the first launch.
		getLastBackUpTime();
		
		//Set the 21:00 activity
		ResetRefreshTimes(this.getApplicationContext());
	}
	
	/**
	 * When no last_backup_time is stored and myunbackuptime is absent, stores the current time as
	 * myunbackuptime. A stored date string only goes through Date.parse, and any failure is only
	 * logged. It then broadcasts to arm the alarm.
	 */
	public static void initSchedule(Context ctx) {
		Log.d ("BackupScheduleService", "BackupScheduleService init");
		// write the current time to SharePreferences if the last_backup_time is not existed
		
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			String date = pref.getString("last_backup_time", "");
			if(null==date || date.length()==0) {
				long now = System.currentTimeMillis();
				if(!pref.contains("myunbackuptime"))
				{
					SharedPreferences.Editor prefEdit = pref.edit();
					prefEdit.putLong("myunbackuptime", now);
					prefEdit.commit();
				}
				else 
				{
					pref.getLong("myunbackuptime", now);
				}
			} else {
				Date.parse(date);
			}
		} catch (Exception ex) {
			Log.e ("BackupScheduleService", ex.getMessage());
		}
		
		//Set the 21:00 activity
		ResetRefreshTimes(ctx);
	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public IBinder onBind(Intent i) {
        return null;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
         // START_STICKY asks the system to recreate the service after it is killed for memory.
         return START_STICKY;
    }
	
	public class Msg_Receiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try {
				String action = intent.getAction();
				Log.d ("BackupScheduleService", "Action is: " + action);
				
				// Reacts to its own alarm and to manual clock or date changes, so the count and
				// the alarm follow the new time.
				if( action.equalsIgnoreCase("com.teltario.backuprestore.scheduleIntentAction")
						|| action.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED)
						|| action.equalsIgnoreCase(Intent.ACTION_DATE_CHANGED)) {
					//check lastupdated date

					Log.d ("BackupScheduleService", "UPDATE_DATE_ALARM Broadcast received! ");
					
					int days = getDaysSinceLastBackup();
					int value = getScheduleValue();
					Log.d ("BackupScheduleService", "unbackup days= " + days);
					
					//reset the alarm for tomorrow
					cancelUpdateAlarm(context);
					setUpdateDateAlarm(context);
					
					// days is -1 when today is not a due day, no schedule exists, or the last time
					// is not in the past. value -1 means the schedule is off, so any shown
					// reminder is removed.
					if(days <= 0 || value == -1) {
						
						if(value == -1) {
							clearNotification();
						}
						
						return;
					}
					
					//only notification when time is 21:00
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis( System.currentTimeMillis() );
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int min = c.get(Calendar.MINUTE);
					Log.d ("BackupScheduleService", "CurrentTime= " + hour + ":" + min);
					
					// Only a delivery inside the 21:00 minute notifies. For example, a clock
					// change at 14:30 re-arms the alarm but shows nothing.
					if(hour == 21 && min == 0) {
						clearNotification();
						showNotification(days);
					}
					
				}
			} catch (Exception ex) {
				Log.e ("BackupScheduleService", ex.getMessage());
			}
        }
    }

    /**
     * The trigger is today's 21:00:00 plus a fixed 24 hours, so it is always tomorrow evening,
     * whatever the current time. For example, 09:00 on the 5th gives 21:00 on the 6th. No alarm is
     * set when the schedule is off or the last backup time is -1.
     */
    private void setUpdateDateAlarm(Context context) {
    	
    	Calendar c = Calendar.getInstance();
		c.setTimeInMillis( System.currentTimeMillis() );
        c.set(Calendar.HOUR_OF_DAY, 21);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.setTimeInMillis(c.getTimeInMillis() + 24 * 60 * 60 * 1000L);
        long triggerTime = c.getTimeInMillis();
		
		int value = getScheduleValue();
		if(value != -1) {
			long backupInterval = value * 24L * 60 * 60 * 1000;
			long lastbackuptime = getLastBackUpTime();
			if(lastbackuptime == -1) {
				Log.d ("BackupScheduleService", "lastbackuptime is -1! ");
				return;
			}

			AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
			if (alarmManager != null) {
				Intent updateTimeIntent = new Intent("com.teltario.backuprestore.scheduleIntentAction");
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new set
				// replaces the earlier alarm.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
				        context, 0, updateTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);	
				Log.d ("BackupScheduleService", "alarmManager set for update date after triggerTime" + triggerTime);
				Log.d ("BackupScheduleService", "currentTimeMillis" + System.currentTimeMillis());
			} else {
				Log.d ("BackupScheduleService", "alarmManager is null! ");
			}
		}
    }

    /**
     * Rebuilds a PendingIntent equal to the one setUpdateDateAlarm uses (same action, request code
     * 0), which AlarmManager.cancel needs in order to match.
     */
    private void cancelUpdateAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
        	Intent updateTimeIntent = new Intent("com.teltario.backuprestore.scheduleIntentAction");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
			        context, 0, updateTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);	
            Log.d ("BackupScheduleService", "alarmManager for update date is canceled");
        } else {
        	Log.d ("BackupScheduleService", "alarmManager is null! ");
        }
    }
	
	/**
	 * Returns epoch milliseconds parsed from last_backup_time. If that is empty, it returns
	 * myunbackuptime, storing the current time first if the key is missing. If Date.parse or the
	 * preferences throw, the result stays -1.
	 */
	private long getLastBackUpTime() {
		
		long lReturn = -1;
		
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			String date = pref.getString("last_backup_time", "");
			if(null==date || date.length()==0) {
				long now = System.currentTimeMillis();
				if(pref.contains("myunbackuptime") == false)
				{
					SharedPreferences.Editor prefEdit = pref.edit();
					prefEdit.putLong("myunbackuptime", now);
					prefEdit.commit();
					lReturn = now;
				}
				else 
				{
					lReturn = pref.getLong("myunbackuptime", now);
				}
			
			} else {
				lReturn = Date.parse(date);
			}
			
		} catch (Exception ex) {
			Log.e ("BackupScheduleService", ex.getMessage());
		}
		
		return lReturn;
	}

	/**
	 * Returns -1 when the schedule is off, when weekly and today is not Sunday, when monthly and
	 * today is not the 1st, or when the last time is not before now. Otherwise it counts calendar
	 * days. Example: last 2023-12-30 (day 364), now 2024-01-02 (day 2): 2-364 = -362, then one
	 * loop adds 2023's 365, giving 3.
	 */
	private int getDaysSinceLastBackup()
	{
		int iReturn = -1;
		long lasttime = getLastBackUpTime();
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis( System.currentTimeMillis() );
		
		//check the condition
		int value = getScheduleValue();
		
    	Log.d ("BackupScheduleService", "DAY_OF_WEEK=" +  c.get(Calendar.DAY_OF_WEEK) + "; DAY_OF_MONTH=" + c.get(Calendar.DAY_OF_MONTH));
		
		if(value != -1) {
			switch(value) {
				case 7:
					if(c.get(Calendar.DAY_OF_WEEK) != 1) //Sunday
						return iReturn;
					break;
				case 30:
					if(c.get(Calendar.DAY_OF_MONTH) != 1) //the first day of month
						return iReturn;
					break;
			}

			Calendar c1 = Calendar.getInstance();
			c1.setTimeInMillis(lasttime);

			if(c.after(c1)) {
				int betweenYears = c.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
				iReturn = c.get(Calendar.DAY_OF_YEAR) - c1.get(Calendar.DAY_OF_YEAR);
				
				// add the length of every year passed since the last backup
				for(int i = 0; i < betweenYears; i++) {
					// Stepping c back one year each pass makes getActualMaximum return the length
					// of each year crossed, including leap years.
					c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 1);
					iReturn += c.getActualMaximum(Calendar.DAY_OF_YEAR);
				}
			}
		}
		
		return iReturn;
	}
	
	/**
	 * updatefreq is read from the "schedule" file and not from default preferences. A missing key
	 * or any exception yields -1, meaning no schedule. Only 7 and 30 restrict the due day; other
	 * values allow any day.
	 */
	private int getScheduleValue() {
		int update = -1;
		try {
		
			SharedPreferences pref = getSharedPreferences("com.teltario.backuprestore.settings.schedule", MODE_MULTI_PROCESS);
			
			if(pref!=null)
				update = pref.getInt("updatefreq", update);
		
		} catch (Exception ex) {}
		
		return update;
	}
	
	private void showNotification(int value) {		
		NotificationManager mNm = (NotificationManager)ctx.getSystemService(NOTIFICATION_SERVICE);
		 
		// The plural form and the number shown both come from the day count.
		String notificationMsg = getBaseContext().getResources().getQuantityString(R.plurals.backup_notification_message, value, value);
                
		int iconId = 2130903041;
		// A request code taken from the truncated current time gives each notification its own
		// PendingIntent.
		int requestID = (int) System.currentTimeMillis();
        PendingIntent pending = PendingIntent.getActivity(ctx, requestID,new Intent(ctx, MainActivity2.class), 0);
		
        Notification n = new Notification.Builder(ctx)
				.setAutoCancel(true)
				.setSmallIcon(iconId)
				.setContentTitle(getBaseContext().getString(R.string.ABTOUT_TITLE))
				.setTicker(notificationMsg)
				.setContentText(notificationMsg)
				.setContentIntent(pending).getNotification();	
		
		// Using the same id each time lets a new post replace the old one and lets
		// clearNotification remove it.
		mNm.notify(R.string.ABTOUT_TITLE, n);
		
		Log.d ("BackupScheduleService", "showNotification! ");
	}
	
	private void clearNotification() {
		NotificationManager mNm = (NotificationManager)ctx.getSystemService(NOTIFICATION_SERVICE);
		mNm.cancel(R.string.ABTOUT_TITLE);
		Log.d ("BackupScheduleService", "clearNotification! ");
	}
}
