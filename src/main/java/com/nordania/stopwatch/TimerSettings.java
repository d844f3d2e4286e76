package com.nordania.stopwatch;

import android.graphics.Color;

import java.io.Serializable;

// Settings and state of a single timer
public class TimerSettings implements Serializable
{	
	/**
	 * A fixed UID keeps instances that were serialized earlier readable after compatible changes
	 * to the class. Enum fields serialize by constant name, so renaming a constant breaks reading
	 * them.
	 */
	private static final long serialVersionUID = -4697321812278321655L;
	
	public enum onTapResponse//Spinner
	{
		startstop,	//Start/stop
		restart,	//Restart
		reset,		//Reset
		nothing		//Nothing
	}
	
	public enum onCompleteResponse//Spinner
	{
		restart,	//Restart
		reset,		//Reset
		count_up,	//Count Up
		start_next,	//Start next timer
		start_prev,	//Start prev timer
		start_first,//Start first timer
		nothing		//Nothing
	}
	
	public enum timerSound//Spinner
	{
		chimes,		//Chimes
		honk,		//Honk
		bell,		//Bell
		alarmclock,	//Alarm clock
		alert,		//Alert
		submarine,	//Submarine
		invasion,	//Invasion
		none	 	//None
	}
	
	public enum repeatAlarm//Spinner
	{
		x1,		//1 time
		x3,		//3 times
		x5,		//5 times
		x10, 	//10 times
		x30,	//30 times
		inf 	//Infinity
	}
	
	public enum counterType
	{
		count_down,
		count_up
	}
	
	// Menu button values
	public onTapResponse OnTapResponseValue = onTapResponse.startstop;
	public onCompleteResponse OnCompleteResponseValue  = onCompleteResponse.reset;
	public timerSound TimerSoundValue = timerSound.none;
	public int VibrationOnValue = 0;
	public repeatAlarm repeatAlarmValue = repeatAlarm.x3;
	// Timer functionality related
	public counterType CounterTypeValue = counterType.count_down;
	public int colorTimer = Color.parseColor("#57b947");
	public int colorTimerCounter = Color.BLACK;
	public boolean showTimerID = true;
	public String timerTitleString = "";
	public long timerSetTime = 0;
	public boolean timerRunning = false;
	public boolean timerResetOnStart = true;
	public boolean forceCountUp = false;
	// state variables to be stored/restored when the activity changes state
	public long timerStartTime = System.currentTimeMillis();
	public long timerElapsedTime = 0;
	// indicate if we are currently vibrating the phone
	public boolean vibratePhone = false;
	// keep track of the number of times the alarm was already triggered
	public int repeatAlarmTimer = -1;
	public long lastAlarmTime = System.currentTimeMillis();
	
	public TimerSettings()
	{		
	}
}
