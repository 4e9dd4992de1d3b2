/*
 * Schedules and cancels a one-shot broadcast with the action "AUTOCLOSEALARM_ACTION" through the
 * system alarm service. Scheduling and cancelling both build the same broadcast PendingIntent
 * (same action, request code 0), so the cancel call matches the alarm that was set.
 */
package my.talrorex.ushv.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmManagerUtil {	
	
	public static AlarmManager getAlarmManager(Context ctx) 
	{				
		return (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	}

	public static void sendAlarmBroadcast(Context ctx, int minite, Class<?> cls)
	{		
		MyLog.d("hotmusic", "AlarmManagerUtil_sendUpdateBroadcast,delay time :" + minite + "Min");
		try{						
			AlarmManager am = getAlarmManager(ctx);
			Intent i = new Intent("AUTOCLOSEALARM_ACTION");			
			// FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent before making a new
			// one, so only the latest delay stays in effect.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
									
			// Converts minutes to milliseconds, e.g. 5 gives 300000.
			long interval = 60000 * minite;			
			
			// RTC 方式，不唤醒CPU，设备休眠时延后到唤醒后执行			
			am.set(AlarmManager.RTC, System.currentTimeMillis() + interval, pendingIntent);
			   					
			MyLog.d("hotmusic", "AlarmManagerUtil_sendUpdateBroadcast,delay time :" + minite + "Min");
		}
		catch(Exception e){
			MyLog.d("hotmusic", "AlarmManagerUtil_sendAlarmBroadcast_Exception:" + e.getMessage());}				    								
	}

	public static void cancelAlarmBroadcast(Context ctx, Class<?> cls)
	{	
		AlarmManager am = getAlarmManager(ctx);
		Intent i = new Intent("AUTOCLOSEALARM_ACTION");			
		// Flags 0 yields a PendingIntent equal to the one sent above by action and request code,
		// which is what AlarmManager.cancel matches on.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, i, 0);
		am.cancel(pendingIntent);																					
	}
}
