package com.nordania.stopwatch;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class startUpTimerReceiver extends BroadcastReceiver {

    boolean restartTimerApplication = true;
    public startUpTimerReceiver() {
		restartTimerApplication=true;
	}
    @Override
    public void onReceive(Context context, Intent intent) {
    	//restarts the application if it is gone, otherwise schedules the next trigger
        if (MainActivity.thisActivity==null) {	//if the main activity is gone, restart it
    		Intent ReStartApplicationIntent = new Intent(context, MainActivity.class);	   
			ReStartApplicationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);	//required when starting from a non-activity context
            context.startActivity(ReStartApplicationIntent);	
        }
        else {
    		//check if we can trigger again
    		long timeToTrigger=MainActivity.getFirstAlarmTime(2000);
    		// Reschedules only when the next alarm is more than 2 s away; otherwise no new alarm
    		// is set. Example: 10000 ms gives a trigger at 8000 ms, while 3000 ms gives 1000 ms,
    		// which is raised to 2000.
    		if (timeToTrigger > 2000) {
    			timeToTrigger -= 2000;									//trigger 2 seconds before the next alarm
    			if (timeToTrigger<2000) timeToTrigger=2000;		//at least 2 seconds
	    		start(MainActivity.thisActivity.getApplicationContext(), timeToTrigger); //if yes, trigger again at next timer switch point
    		}
    	}
    }

    //start (again) the alarm service with a given interval
    @SuppressLint("NewApi") 
	public void start(Context context, long timeToTrigger) {
        restartTimerApplication = true;
        Intent intent = new Intent(context, startUpTimerReceiver.class);
        // Request code 0 and an identical intent make this the same PendingIntent that cancel()
        // builds, so cancel can remove it.
        PendingIntent myPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 19, set() may be delayed by batching, so setExact keeps the trigger on time.
        if (Build.VERSION.SDK_INT >= 19) {
        	manager.setExact(AlarmManager.RTC_WAKEUP,  System.currentTimeMillis() + timeToTrigger, myPendingIntent);
        }
        else {
        	manager.set(AlarmManager.RTC_WAKEUP,  System.currentTimeMillis() + timeToTrigger, myPendingIntent);
        }
    }


    public void cancel(Context context) {
    	restartTimerApplication=false;
        Intent intent = new Intent(context, startUpTimerReceiver.class);
        PendingIntent myPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Needs MainActivity.thisActivity to be non-null.
        AlarmManager manager = (AlarmManager) MainActivity.thisActivity.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(myPendingIntent);
    }    
}
