/*
 * Receives the schedule alarm and clock-change broadcasts on its own and keeps the daily 21:00
 * reminder going. The schedule action counts days since the last backup, re-arms the next 21:00
 * alarm and notifies during the 21:00 minute. A time change only re-arms the alarm. The ctx field,
 * assigned at the start of each onReceive, is what every helper uses for preferences and system
 * services. lastnotifytime in the "schedule" preferences blocks a second notification within two
 * seconds.
 */
package com.teltario.backuprestore.schedule;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainActivity2;

import java.util.Calendar;
import java.util.Date;

public class Msg_Receiver extends BroadcastReceiver 
{
	private Context ctx = null;
	private boolean mBtimeOrDateChanged = false;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try {
			// Must come first, because every helper below dereferences ctx.
			ctx = context;
			String action = intent.getAction();
			Log.d ("Msg_Receiver", "Action is: " + action);
			if( action.equalsIgnoreCase("com.teltario.backuprestore.scheduleIntentAction")) {
				//check lastupdated date
	
				Log.d ("Msg_Receiver", "BACKUP_SCHEDULE_INTENT_ACTION Broadcast received! ");
				
				int days = getDaysSinceLastBackup();
				int value = getScheduleValue();
				Log.d ("Msg_Receiver", "unbackup days= " + days);
				
				//reset the alarm for tomorrow
				cancelUpdateAlarm(context);
				setUpdateDateAlarm(context);
				
				// -1 days covers days that are not due or a last time that is not in the past.
				// With value -1 the existing reminder is cleared and nothing else happens.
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
				Log.d ("Msg_Receiver", "CurrentTime= " + hour + ":" + min);
				
				// No separate clear is needed here; showNotification clears the old notification
				// itself before posting.
				if(hour == 21 && min == 0) {
					showNotification(days);
				}
			} else if(action.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED)) {
				//check time or date changed, we will check each time the time changed
				Log.d ("Msg_Receiver", "ACTION_TIME_CHANGED Broadcast received! ");
				
				int days = getDaysSinceLastBackup();
				getScheduleValue();
				Log.d ("Msg_Receiver", "unbackup days= " + days);
				
				//reset the alarm for tomorrow
				cancelUpdateAlarm(context);
				setUpdateDateAlarm(context);
			}
		} catch (Exception ex) {
			Log.e ("Msg_Receiver", ex.getMessage());
		}
    }

    /**
     * Today's 21:00 if still ahead, otherwise tomorrow's (next calendar day).
     */
    private void setUpdateDateAlarm(Context context) {
    	Calendar cnow = Calendar.getInstance();
    	cnow.setTimeInMillis( System.currentTimeMillis() );
    	Calendar c = Calendar.getInstance();
		c.setTimeInMillis( System.currentTimeMillis() );
        // Example: at 20:59 the trigger stays today at 21:00. At 21:00:30, now is after 21:00:00,
        // so the trigger moves to tomorrow.
        c.set(Calendar.HOUR_OF_DAY, 21);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        if(cnow.after(c))
        {
        	Log.d ("Msg_Receiver", "set tomorrow 21:00");
        	// Adding a calendar day rather than fixed milliseconds keeps the wall-clock hour at 21
        	// across daylight-saving changes.
        	c.add(Calendar.DAY_OF_MONTH, 1);
        }
        else {
        	Log.d ("Msg_Receiver", "set today's 21:00");
        	c.setTimeInMillis(c.getTimeInMillis());
        }
        long triggerTime = c.getTimeInMillis();
		
		int value = getScheduleValue();
		if(value != -1) {
			long backupInterval = value * 24L * 60 * 60 * 1000;
			long lastbackuptime = getLastBackUpTime();
			if(lastbackuptime == -1) {
				Log.d ("Msg_Receiver", "lastbackuptime is -1! ");
				return;
			}

			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				Intent updateTimeIntent = new Intent("com.teltario.backuprestore.scheduleIntentAction");
				// Uses the same action and request code 0 as cancelUpdateAlarm, so the two match
				// and only one alarm stays pending.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);	
				Log.d ("Msg_Receiver", "alarmManager set for update date after triggerTime" + triggerTime);
				Log.d ("Msg_Receiver", "currentTimeMillis" + System.currentTimeMillis());
			} else {
				Log.d ("Msg_Receiver", "alarmManager is null! ");
			}
		}
    }

    private void cancelUpdateAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
        	Intent updateTimeIntent = new Intent("com.teltario.backuprestore.scheduleIntentAction");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
			        context, 0, updateTimeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);	
            Log.d ("Msg_Receiver", "alarmManager for update date is canceled");
        } else {
        	Log.d ("Msg_Receiver", "alarmManager is null! ");
        }
    }
	
	/**
	 * Same rules as the service's version: the parsed last_backup_time, otherwise myunbackuptime
	 * seeded with now, and -1 if parsing throws. It reads through ctx, so it works only after
	 * onReceive has set it.
	 */
	private long getLastBackUpTime() {
		
		long lReturn = -1;
		
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			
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
			Log.e ("Msg_Receiver", ex.getMessage());
		}
		
		return lReturn;
	}

	/**
	 * Returns -1 outside the due day or when the last time is not earlier; otherwise the
	 * day-of-year difference plus the length of each year crossed.
	 */
	private int getDaysSinceLastBackup()
	{
		int iReturn = -1;
		long lasttime = getLastBackUpTime();
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis( System.currentTimeMillis() );
		
		//check the condition
		int value = getScheduleValue();
		
    	Log.d ("Msg_Receiver", "DAY_OF_WEEK=" +  c.get(Calendar.DAY_OF_WEEK) + "; DAY_OF_MONTH=" + c.get(Calendar.DAY_OF_MONTH));
		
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
				
				for(int i = 0; i < betweenYears; i++) {
					c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 1);
					// last day of that year gives its number of days
					Calendar cy = Calendar.getInstance();
					cy.setTimeInMillis(c.getTimeInMillis());
					// Setting day 1 and then rolling back one day wraps within the same year to
					// its last day, so the day number read back is that year's length, for example
					// 366 for 2024.
					cy.set(Calendar.DAY_OF_YEAR, 1);
					cy.roll(Calendar.DAY_OF_YEAR, -1);
					int days = cy.get(Calendar.DAY_OF_YEAR);
					Log.d ("Msg_Receiver", "" + days);
					iReturn += days;
				}
			}
		}
		
		return iReturn;
	}
	
	private int getScheduleValue() {
		// Unlike the service, a missing key or an exception here defaults to 7, so the weekly
		// Sunday rule applies until a value is stored.
		int update = 7;
		try {
		
			SharedPreferences pref = ctx.getSharedPreferences("com.teltario.backuprestore.settings.schedule", Context.MODE_MULTI_PROCESS);
			
			if(pref!=null)
				update = pref.getInt("updatefreq", update);
		
		} catch (Exception ex) {}
		
		Log.d ("Msg_Receiver", "getUpdateFreq=" + update);
		return update;
	}
	/**
	 * Returns true only when the stored lastnotifytime lies between 1 and 2000 ms in the past. A
	 * missing key gives an interval of 0, and a later or future stored time gives a non-positive
	 * interval; both return false.
	 */
	private boolean isRepeateNotification()
	{
		boolean bRes = false;
		long nowtime = System.currentTimeMillis();
		long lastNotifyTime = nowtime;
		try {
		
			SharedPreferences pref = ctx.getSharedPreferences("com.teltario.backuprestore.settings.schedule", Context.MODE_MULTI_PROCESS);			
			if(pref!=null)
				lastNotifyTime = pref.getLong("lastnotifytime", nowtime);
		} catch (Exception ex) {}
		long interval = nowtime - lastNotifyTime;
		Log.d ("Msg_Receiver", "notify time interval: " + interval);
		if(interval <= 2*1000 && interval > 0) 
			bRes = true;
		return bRes;
	}
	/**
	 * Stamps lastnotifytime before posting, so a second call within two seconds returns early. It
	 * then clears and reposts under the same id.
	 */
	private void showNotification(int value) {		
		if(isRepeateNotification()) {
			Log.d ("Msg_Receiver", "isRepeateNotification return! ");
			return;
		}
		long nowtime = System.currentTimeMillis();
		try {
		
			SharedPreferences pref = ctx.getSharedPreferences("com.teltario.backuprestore.settings.schedule", Context.MODE_MULTI_PROCESS);
			if(pref!=null) {
				SharedPreferences.Editor prefEdit = pref.edit();
				prefEdit.putLong("lastnotifytime", nowtime);
				prefEdit.commit();
			}
		
		} catch (Exception ex) {}
		clearNotification();
		NotificationManager mNm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		 
		// The count passed twice picks the plural form and fills the number.
		String notificationMsg = ctx.getResources().getQuantityString(R.plurals.backup_notification_message, value, value);
                
		int iconId = 2130837721;
		int requestID = (int) System.currentTimeMillis();
        PendingIntent pending = PendingIntent.getActivity(ctx, requestID,new Intent(ctx, MainActivity2.class), 0);
		
        Notification n = new Notification.Builder(ctx)
				.setAutoCancel(true)
				.setSmallIcon(iconId)
				.setContentTitle(ctx.getString(R.string.ABTOUT_TITLE))
				.setTicker(notificationMsg)
				.setContentText(notificationMsg)
				.setContentIntent(pending)
				.getNotification();	
		
		mNm.notify(R.string.ABTOUT_TITLE, n);
		
		Log.d ("Msg_Receiver", "showNotification! ");
	}
	
	/**
	 * Removes the notification by the same id that showNotification posts under.
	 */
	private void clearNotification() {
		NotificationManager mNm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		mNm.cancel(R.string.ABTOUT_TITLE);
		Log.d ("Msg_Receiver", "clearNotification! ");
	}
}
