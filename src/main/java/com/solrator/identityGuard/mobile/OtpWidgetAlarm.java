/*
 * Schedules the one-shot broadcast "APPWIDGET_ALARM_UPDATE" for the next 5-second wall-clock
 * boundary. startAlarm builds the PendingIntent once and schedules; scheduleAlarm sets only the
 * next alarm, so it must be called again for each tick, and does nothing after stopAlarm.
 */
package com.solrator.identityGuard.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class OtpWidgetAlarm {
	private static final int ALARM_ID = 0;
    public static final long INTERVAL_SECS = 5;
    public static final long INTERVAL_MILLIS = INTERVAL_SECS * 1000;
	private PendingIntent otpWidget = null;
	private final Context mContext;
	
    public OtpWidgetAlarm(Context context) {
    	mContext = context;
    }
	
	public void startAlarm() {
        if(otpWidget == null)
        {
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in stopped
            // packages; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same id.
            Intent intentAlarm = new Intent("APPWIDGET_ALARM_UPDATE");
            intentAlarm.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            otpWidget = PendingIntent.getBroadcast(mContext, ALARM_ID, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        scheduleAlarm();
	}
	
    public void stopAlarm() {
        if(otpWidget != null)
        {
        	AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        	alarmManager.cancel(otpWidget);
        	otpWidget = null;
        }
    }
    
    public void scheduleAlarm() {
    	if(otpWidget != null)
    	{
            long currentTimeMillis = System.currentTimeMillis();
            // round up to the next interval boundary
            long nextMillis = ((currentTimeMillis + INTERVAL_MILLIS)/INTERVAL_MILLIS) * INTERVAL_MILLIS;
	    	AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	        // setExact exists only from API 19, where plain set may be batched; RTC alarms do not
	        // wake the device.
	        if (Build.VERSION.SDK_INT < 19) {
	            alarmManager.set(AlarmManager.RTC, nextMillis, otpWidget);
	        } else {
	            alarmManager.setExact(AlarmManager.RTC, nextMillis, otpWidget);
	        }
    	}
    }    	    
}
