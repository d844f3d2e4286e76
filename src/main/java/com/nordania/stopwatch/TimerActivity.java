/*
 * Runs a stopwatch screen: a main-thread Handler reposts one Runnable every 10 ms, and while
 * timerRunning is set it recomputes elapsed from startTime and redraws the digit switchers. The
 * Start/Stop and Reset/Lap buttons, also reachable by the volume keys, act on their current
 * labels, so the labels themselves carry the state. buttonStart toggles counting and logs a lap on
 * stop. buttonReset clears everything while stopped or logs a lap while running. Laps are
 * prepended to a log TextView that can be cleared or appended to a dated text file on external
 * storage, and onCreate sizes text from the screen width, builds a layered background from
 * preferences and restores what onSaveInstanceState stored.
 */
package com.nordania.stopwatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimerActivity extends ActionBarActivity {
/**
 * Application context, used by the digit view factories to load the font and by the about dialog
 * to read the package name.
 */
Context MyContext;
/**
 * Reference to this activity for use inside the anonymous listeners and view factories.
 */
Activity thisActivity;

private TextView textView_ms;
private TextView textView_dots1;
private TextView textView_dots2;
private TextView textView_dots3;
/**
 * Five switchers for the hours (both digits in one view), minute tens, minute ones, second tens
 * and second ones; each one animates only when its own digit changes.
 */
private TextSwitcher textSwitcher_h1;
private TextSwitcher textSwitcher_m1;
private TextSwitcher textSwitcher_m2;
private TextSwitcher textSwitcher_s1;
private TextSwitcher textSwitcher_s2;
private TextView textViewLogTime1;
private Button buttonReset;
private Button buttonStart;

/**
 * Tick period in milliseconds; onCreate replaces this 25 with 10 through startTimer(10).
 */
private long timerUpdateDelay = 25;
private Handler mHandler;

/**
 * Wall-clock millis treated as time zero; on resume it is moved back by elapsed so counting
 * continues from the paused total.
 */
private long startTime;
/**
 * Running total in milliseconds, written by each tick while running and kept unchanged while
 * stopped.
 */
private long elapsed = 0;
/**
 * Value of elapsed at the last logged lap or stop; the next lap duration is elapsed minus this.
 */
private long lastLapTime = 0;
/**
 * Pixel sizes; onCreate overwrites these defaults with values derived from the screen width.
 */
private int textSizeCounter = 36;
private int textSizeLog = 20;
private int textSizeButtons = 30;

/**
 * When true, the next start begins at zero instead of continuing from elapsed.
 */
private boolean resetTimer;
private boolean timerRunning;

/**
 * Last drawn hour, minute and second, compared digit by digit so that unchanged switchers are not
 * re-animated.
 */
private int hours_old;
private int minutes_old;
private int seconds_old;

/**
 * Reposts itself after every run whether or not the timer is running, so the loop only ends when
 * onDestroy removes the Handler callbacks.
 */
private Runnable updateTimersRunnable =
	new Runnable(){
		public void run(){
			if (timerRunning) {
				// Recomputing from wall time instead of adding the delay keeps late ticks from
				// accumulating drift.
				elapsed = System.currentTimeMillis() - startTime;
				setTimerTextBox(elapsed);
			}
			mHandler.postDelayed(updateTimersRunnable, timerUpdateDelay);	 
		}
	};

@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("textViewLogTime1", textViewLogTime1.getText().toString());
		outState.putLong("elapsed", elapsed);
		outState.putBoolean("timerRunning", timerRunning);
		outState.putLong("lastLapTime", lastLapTime);
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Stops the self-reposting tick so that it does not keep firing against a destroyed
	    // activity's views.
	    mHandler.removeCallbacksAndMessages(null);
	    clearBackgroundImage();
	}
@SuppressLint("NewApi")
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_main);

	MyContext = getApplicationContext();
	thisActivity = this;
	
	//keep the screen on, no need to start the screen saver or dim the brightness
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
	//the context menu to handle Log dump to file
	TextView tView1 = (TextView) findViewById(R.id.textViewLogTime1);
	registerForContextMenu(tView1);
    	
	//get the size of the screen
	Display display = getWindowManager().getDefaultDisplay();
	Point size = getDisplaySize(display);

	// Only touches the layout background, so it does not depend on the views sized below.
	updateBackground();
	
	//variables for text size that adapt to screen resolution
	textSizeCounter = size.x/6;
	textSizeLog = size.x/15;
	textSizeButtons = size.x/12;
	
	//the TextView for log items
	textViewLogTime1 = (TextView) findViewById(R.id.textViewLogTime1);
	textViewLogTime1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLog);
	textViewLogTime1.setTextColor(MainActivity.getDefaultCounterColor());
	textViewLogTime1.setPadding(20,0,0,0);	    
	
	//the TextSwitchers
	textSwitcher_h1 = (TextSwitcher) findViewById(R.id.textSwitcher_h1_);
	textSwitcher_m1 = (TextSwitcher) findViewById(R.id.textSwitcher_m1_);
	textSwitcher_m2 = (TextSwitcher) findViewById(R.id.textSwitcher_m2_);
	textSwitcher_s1 = (TextSwitcher) findViewById(R.id.textSwitcher_s1_);
	textSwitcher_s2 = (TextSwitcher) findViewById(R.id.textSwitcher_s2_);	
	
	//the buttons
	buttonReset = (Button) findViewById(R.id.buttonReset);
	buttonStart = (Button) findViewById(R.id.buttonStart);
	buttonReset.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtons);
	buttonStart.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtons);
	
	//set the button background with corner radius for rounded corners, uses MainActivities shared colors
    int[] gradientColors = MainActivity.generateGradientColors(MainActivity.getDefaultColor());
    GradientDrawable gdDefault;
    GradientDrawable newGdDefault;
    // API 16 and later use setBackground with a default-orientation gradient; older versions need
    // the orientation-and-colors constructor and setBackgroundDrawable. Both buttons share one
    // drawable instance.
    if (Build.VERSION.SDK_INT >= 16) {
		gdDefault = new GradientDrawable();
		gdDefault.setColors(gradientColors);
		gdDefault.setCornerRadius(10f);
		gdDefault.setStroke(1, Color.GRAY);
		buttonReset.setBackground(gdDefault);
		buttonStart.setBackground(gdDefault);
    } else {
    	newGdDefault = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);
    	newGdDefault.setCornerRadius(10f); 
    	newGdDefault.setStroke(1, Color.GRAY);
		buttonReset.setBackgroundDrawable(newGdDefault);
		buttonStart.setBackgroundDrawable(newGdDefault);
    }
    
	//touch listeners that react as soon as the button is pressed
	buttonStart.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Acting on ACTION_DOWN rather than on release registers the press the moment the
			// finger lands, which matters for timing; the rect check ignores touches outside the
			// visible part of the button.
			if (event.getAction() == MotionEvent.ACTION_DOWN)   {
				Rect rect = new Rect();
				view.getLocalVisibleRect(rect);
				if (rect.contains((int) event.getX(), (int) event.getY())) {
					view.performClick();
					buttonStart();
					// Returning true consumes the gesture, so the view's own click handling does
					// not run again when the finger lifts.
					return true;
				}
			}
		return false;
		}
	});
	// Same press-down handling as the start button, routed to buttonReset.
	buttonReset.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)   {
				Rect rect = new Rect();
				view.getLocalVisibleRect(rect);
				if (rect.contains((int) event.getX(), (int) event.getY())) {
					view.performClick();
					buttonReset();
					return true;
				}
			}
		return false;
		}
	});
	
	//The TextViews for the hundredths and the separators
	textView_ms = (TextView) findViewById(R.id.textView_ms_);
	textView_dots1 = (TextView) findViewById(R.id.textView_dots1);
	textView_dots2 = (TextView) findViewById(R.id.textView_dots2);
	textView_dots3 = (TextView) findViewById(R.id.textView_dots3);
	textView_ms.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
	textView_ms.setTypeface(Font.get(getApplicationContext(), "Roboto-Thin"));
	textView_ms.setTextColor(MainActivity.getDefaultCounterColor());
	textView_ms.setPadding(0,10,0,10);	
	textView_dots1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
	textView_dots2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
	textView_dots3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
	textView_dots1.setTextColor(MainActivity.getDefaultCounterColor());
	textView_dots2.setTextColor(MainActivity.getDefaultCounterColor());
	textView_dots3.setTextColor(MainActivity.getDefaultCounterColor());
	textView_dots1.setTypeface(Font.get(getApplicationContext(), "Roboto-Thin"));
	textView_dots2.setTypeface(Font.get(getApplicationContext(), "Roboto-Thin")); 
	textView_dots3.setTypeface(Font.get(getApplicationContext(), "Roboto-Thin"));

	// Starts the tick loop right away; it draws nothing until timerRunning becomes true.
	startTimer(10);
	resetTimer = true;
	timerRunning = false;
	
	//initialise values for display update when timer is counting
	hours_old = 99;
	minutes_old = 99;
	seconds_old = 99;
	
	//each of the switchers requires a factory
	TextSwitcher.ViewFactory textViewFactory = new TextSwitcher.ViewFactory() {
	    public View makeView() {
	        TextView tv = new TextView(thisActivity);
	        tv.setGravity(Gravity.CENTER);
	    	tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
	    	tv.setTextColor(MainActivity.getDefaultCounterColor());
	    	tv.setTypeface(Font.get(MyContext, "Roboto-Thin"));
	    	tv.setPadding(0,10,0,10);	
	    return tv;
	    }
	};
	TextSwitcher.ViewFactory textViewFactory2 = new TextSwitcher.ViewFactory() {
	    public View makeView() {
	        TextView tv = new TextView(thisActivity);
	        tv.setGravity(Gravity.CENTER);
	    	tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
	    	tv.setTextColor(MainActivity.getDefaultCounterColor());
	    	tv.setTypeface(Font.get(MyContext, "Roboto-Thin"));
	    	tv.setPadding(0,10,0,10);	
	    return tv;
	    }
	};
	textSwitcher_h1.setFactory(textViewFactory);
	textSwitcher_m1.setFactory(textViewFactory);
	textSwitcher_m2.setFactory(textViewFactory2);
	textSwitcher_s1.setFactory(textViewFactory2);
	textSwitcher_s2.setFactory(textViewFactory2);
	
	//set in and out animations
	textSwitcher_h1.setMeasureAllChildren(false);
	textSwitcher_m1.setMeasureAllChildren(false);
	textSwitcher_m2.setMeasureAllChildren(false);
	textSwitcher_s1.setMeasureAllChildren(false);
	textSwitcher_s2.setMeasureAllChildren(false);
	
	textSwitcher_h1.setOutAnimation(this, R.anim.push_up_out);
	textSwitcher_m1.setOutAnimation(this, R.anim.push_up_out);
	textSwitcher_m2.setOutAnimation(this, R.anim.push_up_out);
	textSwitcher_s1.setOutAnimation(this, R.anim.push_up_out);
	textSwitcher_s2.setOutAnimation(this, R.anim.push_up_out);
	
	textSwitcher_h1.setInAnimation(this, R.anim.push_up_in);
	textSwitcher_m1.setInAnimation(this, R.anim.push_up_in);
	textSwitcher_m2.setInAnimation(this, R.anim.push_up_in);
	textSwitcher_s1.setInAnimation(this, R.anim.push_up_in);
	textSwitcher_s2.setInAnimation(this, R.anim.push_up_in);

	// Restoring sets resetTimer to false, so a later start continues from the saved elapsed
	// instead of zero. If the timer was running, buttonStart is called to resume it, with
	// startTime set to now minus the saved elapsed.
	if (savedInstanceState != null) {
		textViewLogTime1.setText(savedInstanceState.getString("textViewLogTime1"));
		elapsed = savedInstanceState.getLong("elapsed");
		lastLapTime = savedInstanceState.getLong("lastLapTime");
		initTimerTextBox(elapsed);
		resetTimer = false;
		if (savedInstanceState.getBoolean("timerRunning")) {
			buttonStart();
		}
	} else {
		initTimerTextBox(0);	
	}

}

@Override
public void onCreateContextMenu(ContextMenu menu, View v, 
	ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);
		// Only the log view is registered, and the id check keeps this menu tied to that view.
		if(v.getId()==R.id.textViewLogTime1){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.context_menu_stopwatch_scrollview1, menu);
		}
	}
@Override
public boolean onContextItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case R.id.save_stopwatch:
		saveLogData();
		return true;
	case R.id.clear_log_data:
		// Clearing the log also zeroes lastLapTime, so the next lap is measured from zero elapsed.
		textViewLogTime1.setText("");
		lastLapTime = 0;
		return true;
	default:
		return super.onContextItemSelected(item);
	}
}
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu items for use in the action bar
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.actionbar_main, menu);
	return super.onCreateOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case R.id.action_timer:
		// This item and start_timer_activity both just finish this activity.
		thisActivity.finish();
		return true;
	case R.id.save_stopwatch2:
		saveLogData();
		return true;
	case R.id.clear_stopwatch2:
		textViewLogTime1.setText("");
		lastLapTime = 0;
		return true;
	case R.id.start_timer_activity:
		thisActivity.finish();
		return true;
	case R.id.program_about:
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.about_title));
		alertDialogBuilder.setMessage(Html.fromHtml(getResources().
				getString(R.string.about_message))).setCancelable(true);
		alertDialogBuilder.setPositiveButton(getString(R.string.visit_google_play),
			new DialogInterface.OnClickListener(){public void onClick
				(DialogInterface dialog, int which)
			{
				final String appPackageName = MyContext.getPackageName();
				// The market: URI opens the store app; if no activity handles it, the
				// ActivityNotFoundException path opens the web store page for the same package.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id="
					+ appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse
					("http://play.google.com/store/apps/details?id="
					+ appPackageName)));
				}
			}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();
	    // Recolors the title text and divider through platform ids looked up by name. If either id
	    // is absent the lookup yields a null view, and the resulting exception is only logged,
	    // which leaves the default colors.
	    try {
			int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle",null,null);
			TextView tv = (TextView) alertDialog.findViewById(textViewId);
			tv.setTextColor(MainActivity.getDefaultColor());
			int dividerID = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		    View divider = alertDialog.findViewById(dividerID);
		    divider.setBackgroundColor(MainActivity.getDefaultColor());
	    } catch (Exception e) {
	    	Log.e("TimerActivityError: About alert dialog: error when setting header and separator color.", Log.getStackTraceString(e));
		}

		return true;
	default:
		return super.onOptionsItemSelected(item);
	}
}
/**
 * Volume up starts or stops, and volume down resets or logs a lap; a held key acts once. Returning
 * true keeps the system from also changing the volume.
 */
public boolean onKeyDown(int keyCode, KeyEvent event) {
	switch (keyCode) {
	case KeyEvent.KEYCODE_VOLUME_UP:
		if (event.getRepeatCount() == 0)
			buttonStart();	    
		return true;
	case KeyEvent.KEYCODE_VOLUME_DOWN:
		if (event.getRepeatCount() == 0)
			buttonReset();
		return true;
	default:
		return super.onKeyDown(keyCode, event);
	}
}

@SuppressLint("NewApi")
//Helper function to get the size of the display, below API 13 the deprecated getters are used.
private static Point getDisplaySize(final Display display) {
    final Point point = new Point();
    if (Build.VERSION.SDK_INT >= 13) {
        display.getSize(point);
    } else {
            point.x = display.getWidth();
            point.y = display.getHeight();
    }
    return point;
}

public void addTextToLogTime1(String inputString) {
	// Prepends, so the newest entry is on top; lines are separated with CRLF, the same ending
	// saveLogData writes.
	textViewLogTime1.setText(inputString + "\r\n" + textViewLogTime1.getText());
}

/**
 * Formats as hours:minutes:seconds:hundredths. Example: 65,432 ms gives hours 0, minutes 1,
 * remainder 5,432, seconds 5 and (5,432 - 5,000) / 10 = 43, so 00:01:05:43. Hours are not wrapped,
 * so they widen past two digits from 100 hours.
 */
public String convertLongToTime(long milliSeconds) {
	String outputString;
	int hours = (int) (milliSeconds / (1000 * 60 * 60));
	long remainder = milliSeconds - (1000 * 60 * 60) * hours;
	int minutes = (int) ((remainder / (1000 * 60)) % 60);
	remainder = remainder - (1000 * 60) * minutes;
	int seconds = (int) (remainder / 1000) % 60 ;
	long millis = (remainder-(1000*seconds)) / 10;
	outputString = String.format(Locale.US,"%02d:%02d:%02d:%02d", hours, minutes, seconds, millis);
	return outputString;
}

/**
 * The reset button's label decides the action. It shows the reset string only while stopped, so
 * that branch wipes time, log and lap state. During running buttonStart sets the interval label,
 * and a press then logs a lap.
 */
public void buttonReset() {
	String resetString = getString(R.string.button_reset);
	String startString = getString(R.string.button_start);
	if (buttonReset.getText().toString().equals(resetString)) {
			timerRunning = false;
			// Drawn before elapsed is zeroed; with timerRunning already false, the next tick will
			// not overwrite it.
			setTimerTextBox(0);
			textViewLogTime1.setText("");
			elapsed = 0;
			lastLapTime = 0;
			resetTimer = true;
			buttonStart.setText(startString);
	} else {
			// Each entry shows the total time, then the lap string and the time since the previous
			// lap. Example: elapsed 65,432 and lastLapTime 60,000 log 00:01:05:43 followed by
			// 00:00:05:43.
			addTextToLogTime1(
					  convertLongToTime(elapsed) +
					  "    " +
					  getString(R.string.lap_time)
					  + " " +
					  convertLongToTime(
					    (elapsed - lastLapTime)));
			lastLapTime = elapsed;
	}	
}

/**
 * Toggles on the start button's label. From start it begins or resumes counting and relabels both
 * buttons. From stop it pauses, restores the reset label and logs the stop as a lap entry.
 */
public void buttonStart() {
	String intervalString = getString(R.string.button_interval);
	String resetString = getString(R.string.button_reset);
	String startString = getString(R.string.button_start);
	String stopString = getString(R.string.button_stop);
	if (buttonStart.getText().toString().equals(startString)) {
			buttonStart.setText(stopString);
			buttonReset.setText(intervalString);
			if (resetTimer) {
				// Resuming subtracts elapsed from now, so the tick's now minus startTime continues
				// from the paused total; for example, 5,000 ms elapsed puts startTime five seconds
				// in the past.
				startTime = System.currentTimeMillis();
			} else {
				startTime = System.currentTimeMillis()-elapsed;
			}
			resetTimer = false;
			timerRunning = true;
	} else {
			buttonStart.setText(startString);
			buttonReset.setText(resetString);
			// Stopping leaves elapsed as the last tick computed it, and that value is both logged
			// here and used when resuming.
			timerRunning = false;
			addTextToLogTime1(
					  convertLongToTime(elapsed) +
					  "    " +
					  getString(R.string.lap_time)
					  + " " +
					  convertLongToTime(
					    (elapsed - lastLapTime)));
			lastLapTime = elapsed;
	}
}

/**
 * The Handler is created on the calling thread, the main thread when called from onCreate, so the
 * Runnable updates views on the UI thread. This posts the first tick, and each run schedules the
 * next.
 */
private void startTimer(int updateDelay) {
	timerUpdateDelay = updateDelay;
	mHandler = new Handler();
	mHandler.removeCallbacksAndMessages(null);
	mHandler.postDelayed(updateTimersRunnable, timerUpdateDelay);
}

/**
 * Same breakdown as convertLongToTime, but each switcher gets setText only when its digit differs
 * from the previous draw, because every setText plays the switch animation. Hundredths change
 * almost every tick and use a plain TextView. Example: going from 00:09:59 to 00:10:00 updates
 * minute tens, minute ones, second tens and second ones but not the hour.
 */
private void setTimerTextBox(long milliSeconds) {
	int hours = (int) (milliSeconds / (1000 * 60 * 60));
	long remainder = milliSeconds - (1000 * 60 * 60) * hours;
	int minutes = (int) ((remainder / (1000 * 60)) % 60);
	remainder = remainder - (1000 * 60) * minutes;
	int seconds = (int) (remainder / 1000) % 60 ;
	long millis = (remainder-(1000*seconds)) / 10;
	if (hours != hours_old) {
		textSwitcher_h1.setText(String.format(Locale.US,"%02d", hours));
	}
	if ((minutes/10) != (minutes_old/10)) {
		textSwitcher_m1.setText(String.format(Locale.US,"%01d", minutes/10));
	}
	if ((minutes%10) != (minutes_old%10)) {
		textSwitcher_m2.setText(String.format(Locale.US,"%01d", minutes%10));
	}
	if ((seconds/10) != (seconds_old/10)) {
		textSwitcher_s1.setText(String.format(Locale.US,"%01d", seconds/10));
	}
	if ((seconds%10) != (seconds_old%10)) {
		textSwitcher_s2.setText(String.format(Locale.US,"%01d", seconds%10));
	}
	textView_ms.setText(String.format(Locale.US,"%02d", millis));
	hours_old = hours;
	minutes_old = minutes;
	seconds_old = seconds;
}

/**
 * Sets every digit unconditionally and records them as drawn, so the display and the stored old
 * values agree before the first tick compares digits.
 */
private void initTimerTextBox(long milliSeconds) {
	int hours = (int) (milliSeconds / (1000 * 60 * 60));
	long remainder = milliSeconds - (1000 * 60 * 60) * hours;
	int minutes = (int) ((remainder / (1000 * 60)) % 60);
	remainder = remainder - (1000 * 60) * minutes;
	int seconds = (int) (remainder / 1000) % 60 ;
	long millis = (remainder-(1000*seconds)) / 10;
	textSwitcher_h1.setText(String.format(Locale.US,"%02d", hours));
	textSwitcher_m1.setText(String.format(Locale.US,"%01d", minutes/10));
	textSwitcher_m2.setText(String.format(Locale.US,"%01d", minutes%10));
	textSwitcher_s1.setText(String.format(Locale.US,"%01d", seconds/10));
	textSwitcher_s2.setText(String.format(Locale.US,"%01d", seconds%10));
	textView_ms.setText(String.format(Locale.US,"%02d", millis));
	hours_old = hours;
	minutes_old = minutes;
	seconds_old = seconds;
}

// Save the contents of the log to disk, appends to the file of the same date
// File name is StopWatch-<DATE-Year-Month-Day>.txt
@SuppressLint("SimpleDateFormat")
private boolean saveLogData() {
	// One Date feeds both the daily file name and the header timestamp, so both come from the same
	// instant.
	Date today = Calendar.getInstance().getTime();
	String myFileName = "StopWatch-"+new SimpleDateFormat("yyyy-MM-dd").format(today)+".txt";
	String myHeaderName = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(today);
	FileWriter myFileWriter = null;
	File mySaveFile;

	//directory to save the file
	try {
		File myDirectory = new File(
		                Environment.getExternalStorageDirectory()
		                        + "/TimeBoss/");
		// mkdirs returns false rather than throwing when the directory exists or cannot be made; a
		// real failure shows up as the write below failing.
		myDirectory.mkdirs();
	} catch (Exception e) {
		Log.e("TimerActivityError: saveLogData: error when creating directory.",
		Log.getStackTraceString(e));
	}
	//Save the contents of the file to external SD
	try {
		mySaveFile = new File(
		                Environment.getExternalStorageDirectory()
		                        .getPath() + "//TimeBoss//" + myFileName);
		// Opened in append mode, so several saves on the same day accumulate in one file, each
		// block starting with a dashed header and timestamp.
		myFileWriter = new FileWriter(mySaveFile, true);
		myFileWriter.write(
		                "----------------------------------\r\n");
		myFileWriter.write(getString(R.string.header_context_log_data)+ ": " + myHeaderName
				+ "\r\n");
		myFileWriter.write(
		                "----------------------------------\r\n");
		myFileWriter.write(
		                textViewLogTime1.getText()
		                        + "\r\n\r\n");
		myFileWriter.close();
	} catch (Exception e) {
		Log.e("TimerActivityError: saveLogData function: Error when writing to file.",
		Log.getStackTraceString(e));
		// An empty name marks failure for the dialog below, which then shows the failure text
		// instead of the file name.
		myFileName = "";
		// A failed write skips the close above, so the writer is closed here.
		try {
			if (myFileWriter != null)
				myFileWriter.close();
		} catch (Exception e2) {
		}
	}
	//inform user if file has been successfully saved
	try {
		// The method returns true in every case; success or failure is reported only through this
		// dialog and the log.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.save_log_data));
		if (myFileName.isEmpty()) {
			alertDialogBuilder.setMessage(getString(R.string.save_log_failed)).setCancelable(true);
		} else {
			alertDialogBuilder.setMessage(getString(R.string.save_log_succesfull) +"\n" + myFileName).setCancelable(true);
		}
			alertDialogBuilder.setPositiveButton(getString(android.R.string.ok),
			new DialogInterface.OnClickListener(){public void onClick
			(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();
	    // Same title and divider recoloring as the about dialog; any exception here is logged
	    // under the write-error tag.
	    int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle",null,null);
		TextView tv = (TextView) alertDialog.findViewById(textViewId);
		tv.setTextColor(MainActivity.getDefaultColor());
		int dividerID = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
	    View divider = alertDialog.findViewById(dividerID);
	    divider.setBackgroundColor(MainActivity.getDefaultColor());
	} catch (Exception e) {
		Log.e("TimerActivityError: saveLogData function: Error when writing to file.",
		Log.getStackTraceString(e));
	}
	return true;
}

@SuppressLint("NewApi")
//helper function to update the image background
private void updateBackground() {
	//draw base color (MainActivity setting)
	LinearLayout stopwatchLinearLayout = (LinearLayout) findViewById(R.id.stopwatchLinearLayout);
   
	GradientDrawable gd;
    // The background color preference defaults to white. Below API 16 a two-stop gradient of that
    // same color gives a flat fill, because that constructor needs a color array.
    if (Build.VERSION.SDK_INT >= 16) {
    	gd = new GradientDrawable();
    	gd.setColor(Color.parseColor(
    		MainActivity.myPrefs.getString("pref_key_app_bgcolor", "#FFFFFF")));
    } else {
    	gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
    		new int[] {Color.parseColor(
    			MainActivity.myPrefs.getString("pref_key_app_bgcolor", "#FFFFFF")),
    			Color.parseColor(
    				MainActivity.myPrefs.getString("pref_key_app_bgcolor", "#FFFFFF"))});
    }
    
   //draw default image or user selected one
   if (MainActivity.myPrefs.getBoolean("pref_key_bg_default", true)) {
	   // The default-image preference defaults to true; the bundled picture is layered over the
	   // base color and pinned to the bottom right.
	   BitmapDrawable stopwatch4_background = (BitmapDrawable) getResources().getDrawable(R.drawable.stopwatch4_background);
	   stopwatch4_background.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
	   if (Build.VERSION.SDK_INT >= 16) {
	        stopwatchLinearLayout.setBackground(new LayerDrawable(new Drawable[] {gd, stopwatch4_background}));
   	   } else {
		   stopwatchLinearLayout.setBackgroundDrawable(new LayerDrawable(new Drawable[] {gd, stopwatch4_background}));
	   }
   } else if (!(MainActivity.myPrefs.getString("pref_key_bg_filename",null)==null || MainActivity.myPrefs.getString("pref_key_bg_filename",null).isEmpty())) {
		   // If getBitmapSize fails it returns null, so the indexing below throws and the catch
		   // falls back to the color layer alone.
		   try {
			   //use a universal image loader based implementation
			   ImageLoader imageLoader = ImageLoader.getInstance();
			   int[] imageSize = getBitmapSize(MainActivity.myPrefs.getString("pref_key_bg_filename",null));
			   ImageSize myImageSize = new ImageSize(imageSize[0], imageSize[1]);
			   String imageUri = "file:/" + MainActivity.myPrefs.getString("pref_key_bg_filename",null);
			   BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(),imageLoader.loadImageSync(imageUri, myImageSize, MainActivity.DisplayImageOptions)); 
				 // The memory cache is cleared right after the synchronous load; the loaded bitmap
				 // stays referenced by bmpDrawable.
				 imageLoader.clearMemoryCache();
			   bmpDrawable.setGravity(Gravity.CENTER);
			   if (Build.VERSION.SDK_INT >= 16) {
				   stopwatchLinearLayout.setBackground(new LayerDrawable(new Drawable[] {gd, bmpDrawable}));
			   } else {
				   stopwatchLinearLayout.setBackgroundDrawable(new LayerDrawable(new Drawable[] {gd, bmpDrawable}));
			   }

		   } catch (Exception e) {
				Log.e("MainActivityError: updateBackground: error when setting background file.",
				Log.getStackTraceString(e));
				if (Build.VERSION.SDK_INT >= 16) {
					stopwatchLinearLayout.setBackground(new LayerDrawable(new Drawable[] {gd}));
				} else {
					stopwatchLinearLayout.setBackgroundDrawable(new LayerDrawable(new Drawable[] {gd}));
				}
			}
   } else {
	    if (Build.VERSION.SDK_INT >= 16) {
	        stopwatchLinearLayout.setBackground(new LayerDrawable(new Drawable[] {gd}));
   	    } else {
		    stopwatchLinearLayout.setBackgroundDrawable(new LayerDrawable(new Drawable[] {gd}));
	    }
	}
}
//helper function to clear the background image memory
@SuppressLint("NewApi")
private void clearBackgroundImage() {
	// Uses the same condition as the custom-image branch of updateBackground, so the background is
	// detached only when a user file was used; a collection is then requested to release the
	// bitmap sooner.
	if (!(MainActivity.myPrefs.getBoolean("pref_key_bg_default", true)) && 
		!(MainActivity.myPrefs.getString("pref_key_bg_filename",null)==null 
		|| MainActivity.myPrefs.getString("pref_key_bg_filename",null).isEmpty())) {
		LinearLayout stopwatchLinearLayout = (LinearLayout) findViewById(R.id.stopwatchLinearLayout);
		if (Build.VERSION.SDK_INT >= 16) {
			stopwatchLinearLayout.setBackground(null);
		} else {
			stopwatchLinearLayout.setBackgroundDrawable(null);
		}
		System.gc();
	}
}

// helper function to get the image dimensions scaled to cover the screen;
// the third value is 1 when the image is at least as large as the screen in both directions
private int[] getBitmapSize(String myFileString) {
	File f;
	Display display;
	Point size;
	BitmapFactory.Options bfOptions;

	int[] scaledSize = new int[3];
	try {
		f = new File(myFileString);
	    display = getWindowManager().getDefaultDisplay();
		size = getDisplaySize(display);

		bfOptions = new BitmapFactory.Options();
		// Decodes bounds only, filling outWidth and outHeight without allocating pixels.
		bfOptions.inJustDecodeBounds = true;
		FileInputStream myFileInputStream = new FileInputStream(f);
		BitmapFactory.decodeStream(myFileInputStream, null, bfOptions);
		myFileInputStream.close();
		
		double widthRatio = ((double) size.x) / ((double) bfOptions.outWidth);
		double heightRatio = ((double) size.y) / ((double) bfOptions.outHeight);
		double imageScaler;
		// Taking the larger ratio scales the image to cover the whole screen. Example: a 720 x
		// 1280 screen and a 1000 x 1000 image give ratios 0.72 and 1.28, so a factor of 1.28 and a
		// 1280 x 1280 target; since 1280 exceeds 1000, the third value stays 0.
		if ((widthRatio) > (heightRatio)) {
			imageScaler = ((double) size.x) / ((double) bfOptions.outWidth);
		} else {
			imageScaler = ((double) size.y) / ((double) bfOptions.outHeight);
		}
	       
		// Both branches compute the same size; only the third value differs.
		if ((size.x <= bfOptions.outWidth) && (size.y <= bfOptions.outHeight)) {
			scaledSize[0] = (int) (bfOptions.outWidth * imageScaler);
			scaledSize[1] = (int) (bfOptions.outHeight * imageScaler);
			scaledSize[2] = 1;
		} else {
			scaledSize[0] = (int) (bfOptions.outWidth * imageScaler);
			scaledSize[1] = (int) (bfOptions.outHeight * imageScaler);
		}
	} catch (Exception e) {
		Log.e("MainActivityError: getBitmapSize: error when decoding file.", Log.getStackTraceString(e));
		// Null tells the caller that decoding failed; updateBackground then falls back to the
		// plain color.
		scaledSize = null;
	}
	return scaledSize;
}
}
