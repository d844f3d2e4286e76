/*
 * Runs the multi-timer screen, which keeps a static list of countdown-timer fragments, each paired
 * with a numeric reference ID and tagged "TIMER"+ID in one container, plus a default TimerSettings
 * template that is passed to new timers. A Handler loop calls performGroupAction(update) every 25
 * ms while the screen is visible and every 1000 ms after onStop. Each fragment's update response
 * becomes sounds, chained timer starts, one vibration, proximity-sensor registration and a status
 * notification. State is saved in two places: per-index Bundle keys in onSaveInstanceState, and a
 * serialized stream (defaults, count, then each timer's settings) in onStop. onCreate restores
 * from the Bundle, else from the file, else from first-run defaults. Settings edits round-trip
 * through shared preferences: setPreferencesToTimer writes the keys, SettingsActivity is started
 * for a result, and onActivityResult reads them back into the defaults or the chosen timer.
 */
package com.nordania.stopwatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements SensorEventListener so the activity itself receives proximity readings. Most of its
 * state is static, so it outlives a single activity instance and is read by the static helpers
 * below. Those helpers rely on onCreate having set myPrefs and thisActivity first.
 */
public class MainActivity extends ActionBarActivity implements SensorEventListener {

    /**
     * The settings screens are opened with the request codes OPEN_MAIN and OPEN_SETTINGS.
     * CLEAN_ALL and APPLY_DEFAULT_COLORS come back in the "result" extra.
     */
    public static final int OPEN_MAIN = 1;
    public static final int OPEN_SETTINGS = 2;
    public static final int SELECT_PHOTO = 3;
    public static final int CLEAN_ALL = 110;
    public static final int APPLY_DEFAULT_COLORS = 111;

    private static final boolean isPROversion = false;

    /**
     * Order is display order and also the order used for next/previous chaining in
     * performGroupAction. Each entry's referenceID is unique and matches the fragment tag
     * "TIMER"+ID. onCreate and loadTimerSetFromFile replace the list with a new one rather than
     * clearing it.
     */
    public static List<TimerFragmentList> myTimersList = new ArrayList<TimerFragmentList>();
    /**
     * Template given to timers added with addTimer(). It is saved under index -1 in the Bundle and
     * as the first object of every serialized timer stream.
     */
    private static TimerSettings defaultTimerSettings = new TimerSettings();
    /**
     * Timer whose settings screen is open. It is set before SettingsActivity starts with
     * OPEN_SETTINGS, so that onActivityResult knows which fragment receives the edited values.
     */
    private static MyCountDownTimer currentTimerSetting = new MyCountDownTimer();

    /**
     * Static so the static helpers (getDefaultColor, getBackgroundColor, myToastMessage) can read
     * preferences. It is assigned in onCreate, so those helpers need an instance to have been
     * created first.
     */
    public static SharedPreferences myPrefs;
    /**
     * Shared editor used by setPreferencesToTimer. Each batch of puts ends with commit, so the
     * settings screen finds the values when it starts.
     */
    public static SharedPreferences.Editor myPrefsEditor;

    /**
     * Remembers whether the proximity listener is registered, so performGroupAction registers or
     * unregisters only when the state changes, not on every tick.
     */
    private static Boolean myProximitySensorRegistered = false;
    /**
     * Remembers whether the status notification is posted. Clearing it while the notification is
     * still needed makes the next tick repost it with a fresh title.
     */
    private static Boolean myNotificationRegistered = false;
    /**
     * One fixed ID is used for both notify and cancel, so a new post replaces the old notification
     * instead of adding another.
     */
    private static final int statusNotificationID = 1;

    /**
     * Last ID handed out. addTimer recomputes it from the highest ID in the list, and startupTimer
     * sets it to 1.
     */
    private static int fragmentIdCounter = 0;

    public static int colorAndroidDefault = Color.parseColor("#33B5E5");
    public static int colorAlarm = Color.parseColor("#CC0000");

    private Vibrator myvibrator;

    /**
     * Created lazily by startTimerTimer on the UI thread, so the update runnable also runs on the
     * UI thread and may touch fragments and views.
     */
    private Handler mHandler;
    /**
     * Time in milliseconds of the last "near" proximity reading; a "far" reading within 500 ms of
     * it counts as a wave.
     */
    private long myProximitySensorTiming = 0;
    /**
     * Period of the update loop in milliseconds.
     */
    private long timerUpdateDelay = 25;

    public static PendingIntent restartMainPendingIntent;
    /**
     * Started in onPause when some timer has a pending alarm, and cancelled in onResume.
     */
    private startUpTimerReceiver myAlarmManager;

    /**
     * Both are rebuilt by updateBackground each time a custom background image is loaded.
     */
    public static ImageLoaderConfiguration DisplayImageConfig;
    public static DisplayImageOptions DisplayImageOptions;

    private SensorManager mySensorManager;
    private Sensor myProximitySensor;
    /**
     * Maximum range of the sensor, used to scale the near threshold in onSensorChanged. It stays 0
     * when the device has no proximity sensor.
     */
    private float myProximitySensorRange;

    /**
     * Text size handed to every timer fragment, computed in onCreate as display width divided by
     * 6.
     */
    private int textSizeCounter;

    /**
     * When true, onDestroy deletes the saved-state file so the next launch starts from defaults.
     * It is set after a failed Bundle restore or after a confirmed troubleshooting reset.
     */
    private boolean forceCleanStart = false;
    private mysoundplayer mySoundPlayer;

    /**
     * Tap target for the add-timer dialog, also reused to show timer lookup errors as text.
     */
    private TextView timerClickScreen;

    /**
     * Writes the timer ID list plus one set of keys per settings record, with the index appended
     * to each key name. Index -1 holds the defaults and 0 to n-1 hold the timers, so the first
     * timer's set time goes to "timerSetTime0" and the default's to "timerSetTime-1". Enums are
     * stored as ordinals, so reordering enum constants changes how saved values read back. An
     * exception anywhere leaves a partial Bundle and is only logged.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            ArrayList<Integer> TimerIDList = new ArrayList<Integer>();
            for (int i = 0; i < myTimersList.size(); i++)
                TimerIDList.add(myTimersList.get(i).referenceID);
            outState.putIntegerArrayList("TimerIDList", TimerIDList);
            outState.putBoolean("forceCleanStart", forceCleanStart);
            TimerSettings TimerSettingsLoop;
            // Starting at -1 puts the defaults first, so the restore loop in onCreate reads back
            // over the same index range.
            for (int counter = -1; counter < myTimersList.size(); counter++) {
                if (counter == -1)
                    TimerSettingsLoop = defaultTimerSettings;
                else
                    TimerSettingsLoop = myTimersList.get(counter).fragmentRef.getTimerSettings();

                outState.putInt("OnCompleteResponseValue" + String.valueOf(counter), TimerSettingsLoop.OnCompleteResponseValue.ordinal());
                outState.putInt("OnTapResponseValue" + String.valueOf(counter), TimerSettingsLoop.OnTapResponseValue.ordinal());
                outState.putInt("TimerSoundValue" + String.valueOf(counter), TimerSettingsLoop.TimerSoundValue.ordinal());
                outState.putInt("VibrationOnValue" + String.valueOf(counter), TimerSettingsLoop.VibrationOnValue);
                outState.putInt("repeatAlarmValue" + String.valueOf(counter), TimerSettingsLoop.repeatAlarmValue.ordinal());
                outState.putInt("CounterTypeValue" + String.valueOf(counter), TimerSettingsLoop.CounterTypeValue.ordinal());
                outState.putInt("TimerColor" + String.valueOf(counter), TimerSettingsLoop.colorTimer);
                outState.putInt("TimerCounterColor" + String.valueOf(counter), TimerSettingsLoop.colorTimerCounter);
                outState.putBoolean("showTimerID" + String.valueOf(counter), TimerSettingsLoop.showTimerID);
                outState.putString("timerTitleString" + String.valueOf(counter), TimerSettingsLoop.timerTitleString);
                outState.putLong("timerSetTime" + String.valueOf(counter), TimerSettingsLoop.timerSetTime);
                outState.putBoolean("timerRunning" + String.valueOf(counter), TimerSettingsLoop.timerRunning);
                outState.putBoolean("timerResetOnStart" + String.valueOf(counter), TimerSettingsLoop.timerResetOnStart);
                outState.putBoolean("forceCountUp" + String.valueOf(counter), TimerSettingsLoop.forceCountUp);
                outState.putLong("timerStartTime" + String.valueOf(counter), TimerSettingsLoop.timerStartTime);
                outState.putLong("timerElapsedTime" + String.valueOf(counter), TimerSettingsLoop.timerElapsedTime);
                outState.putBoolean("vibratePhone" + String.valueOf(counter), TimerSettingsLoop.vibratePhone);
                outState.putInt("repeatAlarmTimer" + String.valueOf(counter), TimerSettingsLoop.repeatAlarmTimer);
                outState.putLong("lastAlarmTime" + String.valueOf(counter), TimerSettingsLoop.lastAlarmTime);
            }
        } catch (Exception e) {
            Log.e("MainActivityError: onSaveInstanceState function: Error when creating variable.", Log.getStackTraceString(e));
        }
    }

    /**
     * Before the activity leaves the foreground, startUpTimerReceiver is scheduled for the
     * earliest pending timer alarm. That time comes from getFirstAlarmTime, which returns -1 when
     * no timer has a positive time to alarm, and then nothing is scheduled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        long timeToTrigger = getFirstAlarmTime(0); //check if there are any alarms in the future.
        if (timeToTrigger > 0) {
            //there are alarms, so we should launch the startup timer.
            timeToTrigger -= 2000; //start 2 seconds early.
            // Worked example: an alarm 10,000 ms away starts the receiver at 8,000. One 3,000 ms
            // away gives 1,000, which is raised to 2,000.
            if (timeToTrigger < 2000) timeToTrigger = 2000; //set minimum to 2 seconds from now.
            myAlarmManager.start(getApplicationContext(), timeToTrigger);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels whatever onPause scheduled; while the activity is in front, its own update loop
        // drives the timers.
        myAlarmManager.cancel(getApplicationContext());
    }

    /**
     * Serializes the defaults, then the timer count as an Integer, then each timer's settings in
     * list order. onCreate and loadTimerSetFromFile read in exactly this order, so these writes
     * must change together with both readers. A write failure is logged and does not stop the loop
     * slowdown that follows.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try (FileOutputStream myFileOutputStream = new FileOutputStream(getFilesDir() + "timer_settings.ser")) {
            ObjectOutputStream myObjectOutputStream = new ObjectOutputStream(myFileOutputStream);
            myObjectOutputStream.writeObject(defaultTimerSettings);
            myObjectOutputStream.writeObject(myTimersList.size());
            for (int i = 0; i < myTimersList.size(); i++)
                myObjectOutputStream.writeObject(myTimersList.get(i).fragmentRef.getTimerSettings());
            myObjectOutputStream.close();
        } catch (Exception e) {
            Log.e("MainActivityError: onStop function: Error when saving to file.", Log.getStackTraceString(e));
        }

        // Keeps the update loop running while hidden, at one tick per second instead of 25 ms, so
        // sounds and chained starts still happen.
        startTimerTimer(1000);
    }

    /**
     * Final cleanup: stops the sound, drops a custom background bitmap, ends the update loop by
     * removing all pending callbacks, and unregisters the sensor listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // With the file gone, the next onCreate fails the file load and takes the first-run
        // defaults path.
        if (forceCleanStart) {
            try {
                File file = new File(getFilesDir() + "timer_settings.ser");
                file.delete();
            } catch (Exception e) {
                Log.e("MainActivityError: onDestroy function: Error when deleting file.", Log.getStackTraceString(e));
            }
        }

        mySoundPlayer.stopSound();
        clearBackgroundImage();
        mHandler.removeCallbacksAndMessages(null);
        mySensorManager.unregisterListener(this);
    }

    /**
     * Coming back from the stopped state restores the fast 25 ms refresh that onStop slowed down.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        startTimerTimer(25);
    }

    /**
     * Latest created instance, set at the start of onCreate; dialogs and the static toast helper
     * use it as their Context.
     */
    static Activity thisActivity;

    /**
     * Builds the screen, then restores timers from one of three sources in priority order. First
     * is the instance-state Bundle, after removing the fragments the framework re-added. Next is
     * the serialized file written by onStop, and last are first-run defaults. The background and
     * the 25 ms update loop start on every path, including the one that finishes the activity.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        thisActivity = this;
        myAlarmManager = new startUpTimerReceiver();
        myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        myPrefsEditor = myPrefs.edit();

        // The keep-screen-on preference defaults to true; the flag is set or cleared here and
        // again when the default settings screen returns.
        if (myPrefs.getBoolean("pref_key_screenon", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a proximity sensor; every later use
        // checks for that.
        myProximitySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // The registration flag is static and outlives the activity, so it is reset here; onDestroy
        // removed the listener of any activity before.
        myProximitySensorRegistered = false;
        mySensorManager.unregisterListener(this);

        if (myProximitySensor != null) {
            myProximitySensorRange = myProximitySensor.getMaximumRange();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Set volume controls to music volume

        // A long-press on a timer adds the group items below the timer's own items.
        registerForContextMenu(findViewById(R.id.fragment_1));

        // The tap target is looked up as a TextView, with black text for the error messages
        // written to it.
        timerClickScreen = (TextView) findViewById(R.id.timer_relative_layout);
        timerClickScreen.setTextColor(Color.BLACK);
        timerClickScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // performClick keeps click handling and accessibility events consistent for a view
                // with a custom touch listener. It runs for every event type, not just
                // ACTION_DOWN.
                v.performClick();

                // If the event was a touch, intercept it.
                if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
                    // Only ACTION_DOWN opens the add-timer dialog and consumes the touch. OK calls
                    // addTimer() with the defaults, and Cancel does nothing.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(thisActivity)
                            .setTitle(getString(R.string.add_timer))
                            .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //cancel, do nothing.
                                }
                            })
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    addTimer();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    //Change title divider
                    try {
                        // Platform title and divider views are found by resource name. When an ID
                        // is missing, getIdentifier returns 0 and findViewById returns null. The
                        // resulting exception is caught, which leaves the stock dialog colors.
                        int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                        TextView tv = (TextView) alertDialog.findViewById(textViewId);
                        tv.setTextColor(getDefaultColor());

                        int dividerMid = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                        View divider = alertDialog.findViewById(dividerMid);
                        divider.setBackgroundColor(getDefaultColor());

                        int dividerTop = alertDialog.getContext().getResources().getIdentifier("android:id/titleDividerTop", null, null);
                        View divider2 = alertDialog.findViewById(dividerTop);
                        divider2.setBackgroundColor(getDefaultColor());

                    } catch (Exception e) {
                        Log.e("MainActivityError: About alert dialog: error when setting header and separator color.", Log.getStackTraceString(e));
                    }

                    return true;
                }

                // If it wasn't an ACTION_DOWN event, let somebody else process it!
                return false;
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= 13)
            size = getDisplaySize(display);
        else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        // Worked example: a 1080-pixel-wide display gives text size 180 for every timer.
        textSizeCounter = size.x / 6;


        mySoundPlayer = new mysoundplayer(getApplicationContext());
        mySoundPlayer.initSounds(); //start pre-loading the sounds

        if (myvibrator != null) {
            myvibrator.cancel();
        }
        // Vibrator service used for the single 500 ms vibration per update tick.
        myvibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); //vibrator setup

        boolean withGreatSuccess = true;

        if (savedInstanceState != null) {
            // Starts at -2 so the log shows -2 when the failure happens before the restore loop
            // begins, such as when the ID list is missing.
            int counter = -2;
            try {
                myTimersList = new ArrayList<TimerFragmentList>();

                //load restore variables
                ArrayList<Integer> TimerIDList = savedInstanceState.getIntegerArrayList("TimerIDList");

                //remove current fragments
                for (int i = 0; i < TimerIDList.size(); i++) {
                    FragmentManager myFragmentManager = getFragmentManager();
                    FragmentTransaction myFragmentTransaction = myFragmentManager.beginTransaction();
                    // The framework re-adds saved fragments under their "TIMER"+ID tags. They are
                    // removed so that only the fragments rebuilt below from Bundle values stay in
                    // the container.
                    myFragmentTransaction.remove(myFragmentManager.findFragmentByTag("TIMER" + String.valueOf(TimerIDList.get(i))));
                    myFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                    myFragmentTransaction.commit();
                }

                TimerSettings TimerSettingsLoop = new TimerSettings();
                // Index -1 rebuilds the defaults, and 0 to n-1 rebuild timers in saved order. A
                // missing int key reads as 0, which maps to each enum's first constant. An ordinal
                // beyond the enum's size throws and aborts the restore.
                for (counter = -1; counter < TimerIDList.size(); counter++) {
                    TimerSettingsLoop.OnCompleteResponseValue = TimerSettings.onCompleteResponse.values()[savedInstanceState.getInt("OnCompleteResponseValue" + String.valueOf(counter))];
                    TimerSettingsLoop.OnTapResponseValue = TimerSettings.onTapResponse.values()[savedInstanceState.getInt("OnTapResponseValue" + String.valueOf(counter))];
                    TimerSettingsLoop.TimerSoundValue = TimerSettings.timerSound.values()[savedInstanceState.getInt("TimerSoundValue" + String.valueOf(counter))];
                    TimerSettingsLoop.VibrationOnValue = savedInstanceState.getInt("VibrationOnValue" + String.valueOf(counter));
                    TimerSettingsLoop.repeatAlarmValue = TimerSettings.repeatAlarm.values()[savedInstanceState.getInt("repeatAlarmValue" + String.valueOf(counter))];
                    TimerSettingsLoop.CounterTypeValue = TimerSettings.counterType.values()[savedInstanceState.getInt("CounterTypeValue" + String.valueOf(counter))];
                    TimerSettingsLoop.colorTimer = savedInstanceState.getInt("TimerColor" + String.valueOf(counter));
                    TimerSettingsLoop.colorTimerCounter = savedInstanceState.getInt("TimerCounterColor" + String.valueOf(counter));
                    TimerSettingsLoop.showTimerID = savedInstanceState.getBoolean("showTimerID" + String.valueOf(counter));
                    TimerSettingsLoop.timerTitleString = savedInstanceState.getString("timerTitleString" + String.valueOf(counter));
                    TimerSettingsLoop.timerSetTime = savedInstanceState.getLong("timerSetTime" + String.valueOf(counter));
                    TimerSettingsLoop.timerRunning = savedInstanceState.getBoolean("timerRunning" + String.valueOf(counter));
                    TimerSettingsLoop.timerResetOnStart = savedInstanceState.getBoolean("timerResetOnStart" + String.valueOf(counter));
                    TimerSettingsLoop.forceCountUp = savedInstanceState.getBoolean("forceCountUp" + String.valueOf(counter));
                    TimerSettingsLoop.timerStartTime = savedInstanceState.getLong("timerStartTime" + String.valueOf(counter));
                    TimerSettingsLoop.timerElapsedTime = savedInstanceState.getLong("timerElapsedTime" + String.valueOf(counter));
                    TimerSettingsLoop.vibratePhone = savedInstanceState.getBoolean("vibratePhone" + String.valueOf(counter));
                    TimerSettingsLoop.repeatAlarmTimer = savedInstanceState.getInt("repeatAlarmTimer" + String.valueOf(counter));
                    TimerSettingsLoop.lastAlarmTime = savedInstanceState.getLong("lastAlarmTime" + String.valueOf(counter));

                    //we should be able to recreate a fragment now
                    if (counter == -1) { //default timer settings
                        // Only the template fields are copied into the defaults. The set time,
                        // running state and alarm fields read for index -1 are not kept.
                        defaultTimerSettings.OnCompleteResponseValue = TimerSettingsLoop.OnCompleteResponseValue;
                        defaultTimerSettings.OnTapResponseValue = TimerSettingsLoop.OnTapResponseValue;
                        defaultTimerSettings.TimerSoundValue = TimerSettingsLoop.TimerSoundValue;
                        defaultTimerSettings.VibrationOnValue = TimerSettingsLoop.VibrationOnValue;
                        defaultTimerSettings.repeatAlarmValue = TimerSettingsLoop.repeatAlarmValue;
                        defaultTimerSettings.CounterTypeValue = TimerSettingsLoop.CounterTypeValue;
                        defaultTimerSettings.timerTitleString = TimerSettingsLoop.timerTitleString;
                        defaultTimerSettings.colorTimer = TimerSettingsLoop.colorTimer;
                        defaultTimerSettings.colorTimerCounter = TimerSettingsLoop.colorTimerCounter;
                        defaultTimerSettings.showTimerID = TimerSettingsLoop.showTimerID;
                    } else { //timer fragment
                        // Each addTimer appends, so the list index equals counter. IDs are
                        // reassigned from 1 upward because the list starts empty, so saved IDs 2
                        // and 5 come back as 1 and 2.
                        addTimer(TimerSettingsLoop);
                        myTimersList.get(counter).fragmentRef.setTextSize(textSizeCounter);
                    }
                }
            } catch (Exception e) {
                Log.e("MainActivityError: onCreate function: Error when loading from savedInstanceState on iteration: " + String.valueOf(counter), Log.getStackTraceString(e));
                withGreatSuccess = false;
            }
            // A failed restore clears preferences and finishes the activity. With forceCleanStart
            // set, onDestroy also deletes the saved file, so the next start begins from defaults.
            if (!withGreatSuccess) {
                forceCleanStart = true;
                mySoundPlayer.stopSound();
                myPrefs.edit().clear().commit(); //reset shared preferences.
                thisActivity.finish(); //quit current instance
            }
        } else {
            //load, if no file found or previous timer state: start with default settings.
            //like with first run.
            try (FileInputStream myFileInputStream = new FileInputStream(getFilesDir() + "timer_settings.ser")) {
                // Only TimerSettings, its nested classes and a few java.lang types may appear in
                // the stream; anything else fails the load.
                ObjectInputStream myObjectInputStream = openTimerSetStream(myFileInputStream);
                defaultTimerSettings = (TimerSettings) myObjectInputStream.readObject();
                // A counter color of 0, which is fully transparent, is replaced with opaque black.
                if (defaultTimerSettings.colorTimerCounter == 0)
                    defaultTimerSettings.colorTimerCounter = Color.BLACK;

                // The count is the Integer written by onStop. Unboxing and the per-timer casts
                // throw on a malformed stream, which sends control to the defaults path.
                int sizeOfTimerList = (Integer) myObjectInputStream.readObject();
                myTimersList = new ArrayList<TimerFragmentList>();
                fragmentIdCounter = 0;
                TimerSettings TimerSettingsLoop = new TimerSettings();
                for (int i = 0; i < sizeOfTimerList; i++) {
                    TimerSettingsLoop = (TimerSettings) myObjectInputStream.readObject();
                    // addTimer() creates the fragment from the defaults. The loaded settings are
                    // applied on top after the vibration flag, repeat counter (to -1) and last
                    // alarm time (to now) are reset.
                    addTimer();
                    TimerSettingsLoop.vibratePhone = false;
                    TimerSettingsLoop.repeatAlarmTimer = -1;
                    TimerSettingsLoop.lastAlarmTime = System.currentTimeMillis();
                    myTimersList.get(i).fragmentRef.setTimerSettings(TimerSettingsLoop);
                    myTimersList.get(i).fragmentRef.setTextSize(textSizeCounter);
                }

                myObjectInputStream.close();
            } catch (Exception e) {
                Log.e("MainActivityError: onCreate function: Error when loading from file.", Log.getStackTraceString(e));
                withGreatSuccess = false;
            }

            // Reached on first run, when no file exists yet, as well as on any read error. A fresh
            // template, the welcome timer and the sample timer-set files are created. Then
            // recreate() restarts the activity, which receives a saved Bundle and takes the Bundle
            // path.
            if (!withGreatSuccess) { //start with defaults
                defaultTimerSettings = new TimerSettings();
                defaultTimerSettings.timerTitleString = getString(R.string.timer);
                myTimersList = new ArrayList<TimerFragmentList>();
                startupTimer();
                createDefaultTimerSets();
                thisActivity.recreate();
            }
        }

        updateBackground();
        startTimerTimer(25);
    }

    /**
     * Inflates the group actions into the menu that the long-pressed timer builds;
     * onContextItemSelected tells the two apart by item ID.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_menu_timers, menu);
    }

    /**
     * Fixed IDs run group actions or open the default settings. Any other item is treated as a
     * per-timer entry whose group ID is the timer's reference ID. If no timer has that ID, an
     * error naming the ID and the -1 result is shown on the tap screen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.start_all_timers2:
                performGroupAction(groupActions.start);
                return true;
            case R.id.stop_all_timers2:
                performGroupAction(groupActions.stop);
                return true;
            case R.id.reset_all_timers2:
                performGroupAction(groupActions.reset);
                return true;
            case R.id.add_timer2:
                addTimer();
                return true;
            case R.id.default_settings_for_timer2:
                // Loads the defaults into preferences so the settings screen starts from them, and
                // drops a custom background bitmap. onActivityResult rebuilds the background
                // through updateBackground.
                setPreferencesToTimer(null);

                clearBackgroundImage();

                Intent openSettingsMenu = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(openSettingsMenu, OPEN_MAIN);

                return true;
            default:
                int timerLocation = findTimer(item.getGroupId());
                if (timerLocation > -1) {
                    MyCountDownTimer selectedFrag = myTimersList.get(timerLocation).fragmentRef;
                    switch (item.getItemId()) {
                        //menu item selected
                        case R.id.start_timer:
                            selectedFrag.timerStart();
                            return true;
                        case R.id.stop_timer:
                            selectedFrag.timerStop();
                            return true;
                        case R.id.reset_timer:
                            selectedFrag.timerReset(true);
                            return true;
                        // Loads this timer's values into the preferences, then opens the settings
                        // screen with OPEN_SETTINGS as request code and "load_option".
                        case R.id.timer_settings:
                            // Kept in a field because the edited values only come back later, in
                            // onActivityResult.
                            currentTimerSetting = selectedFrag;
                            setPreferencesToTimer(currentTimerSetting);
                            Intent openTimerSettingsMenu = new Intent(getApplicationContext(), SettingsActivity.class);
                            openTimerSettingsMenu.putExtra("load_option", OPEN_SETTINGS);
                            startActivityForResult(openTimerSettingsMenu, OPEN_SETTINGS);
                            return true;
                        case R.id.remove_timer:
                            // removeTimer refuses to remove the last remaining timer.
                            removeTimer(selectedFrag);
                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }
                } else {
                    timerClickScreen.setText("ERROR: timer not found: " + String.valueOf(item.getGroupId()) + ", " + String.valueOf(timerLocation));
                    return super.onContextItemSelected(item);
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_timer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Action bar handler for the stopwatch screen, group start/stop/reset, adding a timer, a
     * timer-set manager dialog, default settings and an about dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_stopwatch:
                // Opens TimerActivity on top; this activity keeps running behind it.
                Intent intent = new Intent(this, TimerActivity.class);
                startActivity(intent);
                return true;
            case R.id.start_all_timers:
                performGroupAction(groupActions.start);
                return true;
            case R.id.stop_all_timers:
                performGroupAction(groupActions.stop);
                return true;
            case R.id.reset_all_timers:
                performGroupAction(groupActions.reset);
                return true;
            case R.id.add_timer:
                addTimer();
                return true;
            case R.id.manage_timer_sets:
                final String[] listItems = getResources().getStringArray(R.array.manageTimerSetsMenu);

                // Items 0 to 3 are quick save, save as, open and delete. Item 0 shows the current
                // file name, which stays empty until a set has been saved or opened.
                listItems[0] = listItems[0] + ": " + myPrefs.getString("pref_key_current_file_name", "");

                AlertDialog.Builder listAlertDialogBuilder = new AlertDialog.Builder(this);
                listAlertDialogBuilder.setTitle(getString(R.string.manage_timer_sets));
                listAlertDialogBuilder.setItems(listItems, new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int selectedItem) { //listAlertDialogBuilder
                        switch (selectedItem) {
                            case 0: //quick save
                                // Quick save reuses the current name. With no current name, the
                                // file string is just ".ser", four characters, which
                                // saveTimerSetToFile rejects, so the failure toast appears.
                                if (saveTimerSetToFile(new File(Environment.getExternalStorageDirectory() + "/TimeBoss"), myPrefs.getString("pref_key_current_file_name", "") + ".ser")) {
                                    myToastMessage(getString(R.string.file_saved_succesfully) + " " + myPrefs.getString("pref_key_current_file_name", ""));
                                } else {
                                    myToastMessage(getString(R.string.failed_to_save_file) + " " + myPrefs.getString("pref_key_current_file_name", ""));
                                }
                                dialog.dismiss();
                                break;
                            case 1: //save as
                                dialog.dismiss();
                                AlertDialog.Builder inputFileNameDialog = new AlertDialog.Builder(MainActivity.this);
                                inputFileNameDialog.setTitle(getString(R.string.name_timer_set));

                                // Set an EditText view to get user input
                                final EditText input = new EditText(MainActivity.this);
                                // Prefilled with the current name and fully selected, so typing
                                // replaces it.
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                input.setText(myPrefs.getString("pref_key_current_file_name", ""));
                                input.setSelectAllOnFocus(true);
                                input.requestFocus();

                                ShapeDrawable sd1 = new ShapeDrawable(new RectShape());
                                sd1.getPaint().setStyle(Paint.Style.STROKE);
                                sd1.getPaint().setStrokeWidth(8);
                                sd1.getPaint().setColor(getDefaultColor());
                                // setBackground exists from API 16; older versions use
                                // setBackgroundDrawable.
                                if (Build.VERSION.SDK_INT >= 16)
                                    input.setBackground(sd1);
                                else
                                    input.setBackgroundDrawable(sd1);

                                inputFileNameDialog.setView(input);

                                inputFileNameDialog.setPositiveButton(getString(android.R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int selectedFileIndex) {
                                                String selectedFileName = input.getText().toString();
                                                if (saveTimerSetToFile(new File(Environment.getExternalStorageDirectory() + "/TimeBoss"), selectedFileName + ".ser")) {
                                                    // The name becomes current only after a successful
                                                    // save; quick save and the menu header then use it.
                                                    myPrefs.edit().putString("pref_key_current_file_name", selectedFileName).commit();
                                                    myToastMessage(getString(R.string.file_saved_succesfully) + " " + selectedFileName);
                                                } else {
                                                    myToastMessage(getString(R.string.failed_to_save_file) + " " + selectedFileName);
                                                }
                                                // The keyboard was forced open when the dialog
                                                // showed, so both buttons hide it explicitly.
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                                dialog.cancel();
                                            }
                                        });

                                inputFileNameDialog.setNegativeButton(getString(android.R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Canceled.
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog fileNameDialog = inputFileNameDialog.create();
                                fileNameDialog.show();
                                input.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                // SHOW_FORCED opens the keyboard together with the dialog, without
                                // waiting for a tap on the field.
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);


                                try {
                                    int textViewId = fileNameDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                                    TextView tv = (TextView) fileNameDialog.findViewById(textViewId);
                                    tv.setTextColor(getDefaultColor());

                                    int dividerTop = fileNameDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                                    View divider = fileNameDialog.findViewById(dividerTop);
                                    divider.setBackgroundColor(getDefaultColor());

                                } catch (Exception e) {
                                    Log.e("MainActivityError: Manage_timer_sets save as dialog: error when setting header and separator color.", Log.getStackTraceString(e));
                                }


                                break;
                            case 2: //open
                            // Open and delete share one file list dialog; the selected index, 2 or
                            // 3, chooses its mode.
                            case 3: //delete
                                dialog.dismiss();
                                fileListDialog(selectedItem);
                                break;
                            default:
                                dialog.dismiss();
                        }
                    }
                });
                listAlertDialogBuilder.setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Canceled.
                            }
                        });

                AlertDialog listAlertDialog = listAlertDialogBuilder.create();
                listAlertDialog.show();
                try {
                    int textViewId = listAlertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView tv = (TextView) listAlertDialog.findViewById(textViewId);
                    tv.setTextColor(getDefaultColor());

                    int dividerTop = listAlertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = listAlertDialog.findViewById(dividerTop);
                    divider.setBackgroundColor(getDefaultColor());

                } catch (Exception e) {
                    Log.e("MainActivityError: Manage_timer_sets alert dialog: error when setting header and separator color.", Log.getStackTraceString(e));
                }


                return true;
            case R.id.default_settings_for_timer:
                setPreferencesToTimer(null);

                clearBackgroundImage();

                Intent openSettingsMenu = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(openSettingsMenu, OPEN_MAIN);

                return true;
            case R.id.program_about2:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder
                        .setTitle(getString(R.string.about_title));
                alertDialogBuilder
                        .setMessage(Html.fromHtml(getResources().getString(R.string.about_message)))
                        .setCancelable(true);

                alertDialogBuilder.setPositiveButton(getString(R.string.visit_google_play),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final String appPackageName = thisActivity.getApplicationContext().getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    // Opens the store app by market URI. If no app handles it, the
                                    // ActivityNotFoundException branch opens the web store page
                                    // for the same package.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                try {
                    int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView tv = (TextView) alertDialog.findViewById(textViewId);
                    tv.setTextColor(getDefaultColor());

                    int dividerTop = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = alertDialog.findViewById(dividerTop);
                    divider.setBackgroundColor(getDefaultColor());

                } catch (Exception e) {
                    Log.e("MainActivityError: About alert dialog: error when setting header and separator color.", Log.getStackTraceString(e));
                }


                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lists timer-set files in the app folder on external storage, with their ".ser" extension
     * removed. Mode 2 shows a single-choice list that loads a set, and mode 3 shows a multi-choice
     * list that deletes sets. When the folder cannot be created it returns silently. When no files
     * match or listing fails, a long toast reports that there are no timer sets.
     */
    private void fileListDialog(int mySelection) {
        File mPath = new File(Environment.getExternalStorageDirectory() + "/TimeBoss");
        String[] mFileList;
        try {
            mPath.mkdirs();
            if (!mPath.isDirectory()) return;
        } catch (Exception e) {
            Log.e("MainActivityError: Manage_timer_sets alert dialog: error when opening file list.", Log.getStackTraceString(e));
            return;
        }

        if (mPath.exists()) {

            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    boolean returnValue = false;
                    // Accepts any name containing ".ser", not only names ending in it.
                    if (filename.contains(".ser"))
                        returnValue = true;
                    return returnValue;
                }
            };

            mFileList = mPath.list(filter);
        } else {
            mFileList = new String[0];
        }

        // list() returns null on an I/O error, which is handled like an empty folder.
        if (mFileList != null && mFileList.length >= 1) {
            for (int i = 0; i < mFileList.length; i++) {
                if (mFileList[i].length() > 4) {
                    // Drops the last four characters, so "Rice.ser" is shown as "Rice". The
                    // extension is added back when opening or deleting.
                    mFileList[i] = mFileList[i].substring(0, mFileList[i].length() - 4); //remove file extension.
                }
            }
            AlertDialog.Builder fileAlertDialogBuilder = new AlertDialog.Builder(this);
            if (mySelection == 2) { //open
                fileAlertDialogBuilder.setTitle(getString(R.string.open));

                final String[] fileNames = mFileList;

                fileAlertDialogBuilder.setItems(mFileList, new DialogInterface.OnClickListener() {
                    // The chosen name becomes current before the load runs, and quick save then
                    // writes under it.
                    public void onClick(DialogInterface dialog, int selectedFileIndex) {
                        //Set preference.
                        myPrefs.edit().putString("pref_key_current_file_name", fileNames[selectedFileIndex]).commit();
                        //Load file
                        if (!loadTimerSetFromFile(new File(Environment.getExternalStorageDirectory() + "/TimeBoss"), fileNames[selectedFileIndex] + ".ser")) {
                            myToastMessage(getString(R.string.failed_to_open_file));
                        }
                    }
                });
            } else { //delete
                // Holds the indices of checked items. Unchecking removes by value through
                // Integer.valueOf, since remove(int) would remove by position.
                final ArrayList<Integer> selectedList = new ArrayList<Integer>();
                fileAlertDialogBuilder.setTitle(getString(R.string.delete));
                fileAlertDialogBuilder.setMultiChoiceItems(mFileList, new boolean[mFileList.length], new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            selectedList.add(which);
                        } else if (selectedList.contains(which)) {
                            selectedList.remove(Integer.valueOf(which));
                        }
                    }
                });

                final String[] fileNames = mFileList;
                fileAlertDialogBuilder.setPositiveButton(getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (selectedList != null && selectedList.size() > 0) {

                                    Boolean withGreatSuccess = true;
                                    // Tries every selected file and shows one failure toast if any
                                    // delete returned false or threw; full success shows no
                                    // message.
                                    for (int i = 0; i < selectedList.size(); i++) {
                                        try {
                                            File file = new File(Environment.getExternalStorageDirectory() + "/TimeBoss/" + fileNames[selectedList.get(i)] + ".ser");
                                            if (!file.delete())
                                                withGreatSuccess = false;
                                        } catch (Exception e) {
                                            withGreatSuccess = false;
                                            Log.e("MainActivityError: fileListDialog: Error when deleting file.", Log.getStackTraceString(e));
                                        }
                                    }

                                    if (!withGreatSuccess) {
                                        myToastMessage(getString(R.string.failed_to_delete_file));
                                    }
                                } else {
                                    myToastMessage(getString(R.string.no_files_selected));
                                }
                            }
                        });
            }

            fileAlertDialogBuilder.setNegativeButton(getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Canceled.
                        }
                    });

            AlertDialog listAlertDialog = fileAlertDialogBuilder.create();
            listAlertDialog.show();
            try {
                int textViewId = listAlertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                TextView tv = (TextView) listAlertDialog.findViewById(textViewId);
                tv.setTextColor(getDefaultColor());

                int dividerTop = listAlertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View divider = listAlertDialog.findViewById(dividerTop);
                divider.setBackgroundColor(getDefaultColor());

            } catch (Exception e) {
                Log.e("MainActivityError: Manage_timer_sets alert dialog: error when setting header and separator color.", Log.getStackTraceString(e));
            }

        } else {
            myToastMessage(getString(R.string.error_no_timer_sets_main), getString(R.string.error_no_timer_sets_sub), true);
        }
    }

    /**
     * Writes the same layout as onStop (defaults, Integer count, each timer's settings) to
     * path/file, creating the folder first. The name must be longer than four characters, so
     * "a.ser" passes and ".ser" alone does not. Returns true only after every object is written.
     */
    private boolean saveTimerSetToFile(File path, String file) {
        boolean returnValue = false;
        if (file != null && file.length() > 4) {

            try {
                path.mkdirs();
                if (!path.isDirectory()) return false;
            } catch (Exception e) {
                Log.e("MainActivityError: saveTimerSetToFile: error creating directory.", Log.getStackTraceString(e));
                return false;
            }

            try (FileOutputStream myFileOutputStream = new FileOutputStream(path + "/" + file)) {
                ObjectOutputStream myObjectOutputStream = new ObjectOutputStream(myFileOutputStream);
                myObjectOutputStream.writeObject(defaultTimerSettings);
                myObjectOutputStream.writeObject(myTimersList.size());
                for (int i = 0; i < myTimersList.size(); i++) {
                    myObjectOutputStream.writeObject(myTimersList.get(i).fragmentRef.getTimerSettings());
                }
                myObjectOutputStream.close();
                returnValue = true;
            } catch (Exception e) {
                Log.e("MainActivityError: saveTimerSetToFile function: Error when saving to file.", Log.getStackTraceString(e));
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * Wraps the stream so resolveClass admits only TimerSettings, classes nested in it such as its
     * enums, and Integer, Long, Boolean and String. Number and Enum are listed because serialized
     * Integer, Long and enum values carry their superclass descriptors. Any other class throws
     * InvalidClassException, which the callers catch as a failed load.
     */
    private static ObjectInputStream openTimerSetStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                String settingsName = TimerSettings.class.getName();
                if (name.equals(settingsName) || name.startsWith(settingsName + "$")
                        || name.equals("java.lang.Integer") || name.equals("java.lang.Number")
                        || name.equals("java.lang.Long") || name.equals("java.lang.Boolean")
                        || name.equals("java.lang.String") || name.equals("java.lang.Enum")) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(name, "Unexpected class in timer set");
            }
        };
    }

    /**
     * Replaces the current timers with those in path/file. It removes every fragment by its tag,
     * then rebuilds the list from the stream with IDs from 1 upward, reset alarm fields and the
     * current text size. Returns false on a name of four characters or fewer, or on any read
     * error.
     */
    private boolean loadTimerSetFromFile(File path, String file) {
        boolean returnValue = false;
        if (file != null && file.length() > 4) {
            try (FileInputStream myFileInputStream = new FileInputStream(path + "/" + file)) {
                ObjectInputStream myObjectInputStream = openTimerSetStream(myFileInputStream);
                TimerSettings settings = (TimerSettings) myObjectInputStream.readObject();
                FragmentManager myFragmentManager;
                FragmentTransaction myFragmentTransaction;

                //close current timers.
                for (int i = 0; i < myTimersList.size(); i++) {
                    myFragmentManager = getFragmentManager();
                    myFragmentTransaction = myFragmentManager.beginTransaction();
                    myFragmentTransaction.remove(myFragmentManager.findFragmentByTag("TIMER" + String.valueOf(myTimersList.get(i).referenceID)));
                    myFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                    myFragmentTransaction.commit();
                }

                int sizeOfTimerList = (Integer) myObjectInputStream.readObject();
                // A new empty list makes getNewFragmentID start over, so loaded timers get IDs 1,
                // 2, 3 in file order.
                myTimersList = new ArrayList<TimerFragmentList>();
                fragmentIdCounter = 0;
                TimerSettings TimerSettingsLoop = new TimerSettings();
                for (int i = 0; i < sizeOfTimerList; i++) {
                    TimerSettingsLoop = (TimerSettings) myObjectInputStream.readObject();
                    addTimer();
                    TimerSettingsLoop.vibratePhone = false;
                    TimerSettingsLoop.repeatAlarmTimer = -1;
                    TimerSettingsLoop.lastAlarmTime = System.currentTimeMillis();
                    myTimersList.get(i).fragmentRef.setTimerSettings(TimerSettingsLoop);
                    myTimersList.get(i).fragmentRef.setTextSize(textSizeCounter);
                }

                myObjectInputStream.close();
                returnValue = true;
            } catch (Exception e) {
                Log.e("MainActivityError: loadTimerSetFromFile: Error when loading from file.", Log.getStackTraceString(e));
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * Back sends the whole task to the background instead of finishing, so the activity, its
     * timers and the update loop stay alive. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    /**
     * OPEN_MAIN comes from the default-settings screen and OPEN_SETTINGS from a single timer's
     * settings.
     * Both read back the values the settings screen left in the shared preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OPEN_MAIN with result CLEAN_ALL asks the user to confirm a full reset. Any other result,
        // including a null data intent, copies the preferences into the defaults.
        if (requestCode == OPEN_MAIN) { //default timer settings
            if (data != null && data.getIntExtra("result", 0) == CLEAN_ALL) { //trouble shoot
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.pref_item_trouble_1))
                        .setMessage(getString(R.string.pref_sum_trouble_1))
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //cancel, do nothing.
                            }
                        })
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            // Confirming marks a clean start, stops the sound, clears preferences
                            // and finishes; onDestroy then deletes the saved file.
                            public void onClick(DialogInterface dialog, int which) {
                                //before closing, reset all variables.

                                forceCleanStart = true;
                                mySoundPlayer.stopSound();
                                myPrefs.edit().clear().commit(); //reset shared preferences.
                                thisActivity.finish(); //quit current instance
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                //Change title divider


                try {
                    int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView tv = (TextView) alertDialog.findViewById(textViewId);
                    tv.setTextColor(getDefaultColor());

                    int dividerMid = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = alertDialog.findViewById(dividerMid);
                    divider.setBackgroundColor(getDefaultColor());

                    int dividerTop = alertDialog.getContext().getResources().getIdentifier("android:id/titleDividerTop", null, null);
                    View divider2 = alertDialog.findViewById(dividerTop);
                    divider2.setBackgroundColor(getDefaultColor());

                } catch (Exception e) {
                    Log.e("MainActivityError: About alert dialog: error when setting header and separator color.", Log.getStackTraceString(e));
                }


            } else {

                // List preferences hold ordinal strings, so "2" selects values()[2]. The
                // counter-type switch maps true to ordinal 0 and false to 1, and the vibration
                // switch maps to 1 or 0.
                defaultTimerSettings.OnTapResponseValue = TimerSettings.onTapResponse.values()[Integer.parseInt(myPrefs.getString("pref_key_ontapresponse", "0"))];
                defaultTimerSettings.OnCompleteResponseValue = TimerSettings.onCompleteResponse.values()[Integer.parseInt(myPrefs.getString("pref_key_oncompleteresponse", "0"))];
                defaultTimerSettings.TimerSoundValue = TimerSettings.timerSound.values()[Integer.parseInt(myPrefs.getString("pref_key_timersound", "0"))];
                defaultTimerSettings.repeatAlarmValue = TimerSettings.repeatAlarm.values()[Integer.parseInt(myPrefs.getString("pref_key_repeatalarm", "0"))];
                defaultTimerSettings.CounterTypeValue = TimerSettings.counterType.values()[myPrefs.getBoolean("pref_key_countertype", true) ? 0 : 1];
                defaultTimerSettings.VibrationOnValue = myPrefs.getBoolean("pref_key_vibrationon", false) ? 1 : 0;
                defaultTimerSettings.timerTitleString = myPrefs.getString("pref_key_timertitle", "");
                defaultTimerSettings.colorTimer = Color.parseColor(myPrefs.getString("pref_key_colortimer", "#57b947"));
                defaultTimerSettings.colorTimerCounter = Color.parseColor(myPrefs.getString("pref_key_colortimercounter", "#000000"));
                // Set time comes from "HH:MM:SS", so "00:01:30" becomes 90,000 ms.
                defaultTimerSettings.timerSetTime = timeStringToLong(myPrefs.getString("pref_key_time", "00:00:00"));
                defaultTimerSettings.showTimerID = myPrefs.getBoolean("pref_key_timernumber", true);

                // Applies any background color or image change and restores a custom image dropped
                // before the settings screen opened.
                updateBackground();

                if (myPrefs.getBoolean("pref_key_screenon", true))
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // This result also pushes the new default colors onto every existing timer.
                if (data != null && data.getIntExtra("result", 0) == APPLY_DEFAULT_COLORS) //apply colors to all
                    performGroupAction(groupActions.setcolordefault);
            }
        } else if (requestCode == OPEN_SETTINGS) { //single timer settings
            // Each setter applies one preference to the timer chosen from its context menu, using
            // the same key-to-value mappings as the defaults branch.
            if (currentTimerSetting != null) {
                currentTimerSetting.setTapBehavior(TimerSettings.onTapResponse.values()[Integer.parseInt(myPrefs.getString("pref_key_ontapresponse", "0"))]);
                currentTimerSetting.setCompleteBehavior(TimerSettings.onCompleteResponse.values()[Integer.parseInt(myPrefs.getString("pref_key_oncompleteresponse", "0"))]);
                currentTimerSetting.setSoundBehavior(TimerSettings.timerSound.values()[Integer.parseInt(myPrefs.getString("pref_key_timersound", "0"))]);
                currentTimerSetting.setVibrateBehavior(myPrefs.getBoolean("pref_key_vibrationon", false) ? 1 : 0);
                currentTimerSetting.setRepeatAlarm(TimerSettings.repeatAlarm.values()[Integer.parseInt(myPrefs.getString("pref_key_repeatalarm", "0"))]);
                currentTimerSetting.setCountBehavior(TimerSettings.counterType.values()[myPrefs.getBoolean("pref_key_countertype", true) ? 0 : 1]);
                currentTimerSetting.setTitleString(myPrefs.getString("pref_key_timertitle", ""));
                currentTimerSetting.setTimerColor(Color.parseColor(myPrefs.getString("pref_key_colortimer", "#57b947")));
                currentTimerSetting.setTimerCounterColor(Color.parseColor(myPrefs.getString("pref_key_colortimercounter", "#000000")));
                currentTimerSetting.setTimerValue(timeStringToLong(myPrefs.getString("pref_key_time", "00:00:00")));
                currentTimerSetting.setShowTimerID(myPrefs.getBoolean("pref_key_timernumber", true));
            }
        }
    }

    /**
     * Sets the period, in milliseconds, of the timer update loop and posts its first tick in
     * place of any pending one, so one loop runs. 25 is used while the activity is visible and
     * 1000 after onStop. The runnable reads timerUpdateDelay at every repost, so the latest value
     * applies to the following ticks.
     */
    private void startTimerTimer(int updateDelay) {
        timerUpdateDelay = updateDelay;
        if (mHandler == null)
            mHandler = new Handler();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(updateTimersRunnable, timerUpdateDelay);
    }

    /**
     * Reposts itself after each update, so the loop only stops when its callbacks are removed, by
     * startTimerTimer or onDestroy.
     */
    private Runnable updateTimersRunnable = new Runnable() {
        public void run() {
            performGroupAction(groupActions.update);
            mHandler.postDelayed(updateTimersRunnable, timerUpdateDelay);
        }
    };

    /**
     * update comes from the loop, stopalarm from a proximity wave and setcolordefault from the
     * settings result; the others come from the menus.
     */
    private enum groupActions {
        start, stop, reset, update, stopalarm, setcolordefault
    }

    /**
     * display.getSize exists from API 13; earlier versions use getWidth and getHeight.
     */
    @SuppressLint("NewApi")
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

    /**
     * Index of the first timer with this reference ID, or -1; used with menu group IDs.
     */
    private int findTimer(int timerReference) {
        int returnValue = -1;
        for (int i = 0; i < myTimersList.size(); i++) {
            if (myTimersList.get(i).referenceID == timerReference) {
                returnValue = i;
                break;
            }
        }
        return returnValue;
    }

    /**
     * Index of the entry holding this exact fragment object, compared by reference, or -1.
     */
    private int findTimer(MyCountDownTimer fragment) {
        int returnValue = -1;
        for (int i = 0; i < myTimersList.size(); i++) {
            if (myTimersList.get(i).fragmentRef == fragment) {
                returnValue = i;
                break;
            }
        }
        return returnValue;
    }

    /**
     * New timers start from the default template.
     */
    private void addTimer() {
        addTimer(defaultTimerSettings);
    }

    /**
     * Gives the fragment an ID one above the highest in the list and records it in myTimersList.
     * It is then added to the fragment_1 container, tagged "TIMER"+ID. Worked example: IDs 1 and 4
     * give 5, and an empty list gives 1. The list entry exists before the transaction commit takes
     * effect, so callers can index it at once.
     */
    private void addTimer(TimerSettings startupSettings) {
        fragmentIdCounter = getNewFragmentID();
        fragmentIdCounter++;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        MyCountDownTimer fragment = MyCountDownTimer.newInstance(fragmentIdCounter, textSizeCounter);
        fragment.setTimerSettings(startupSettings);
        myTimersList.add(new TimerFragmentList(fragmentIdCounter, fragment));

        ft.add(R.id.fragment_1, fragment, "TIMER" + String.valueOf(fragmentIdCounter));
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    /**
     * Highest reference ID in the list, or 0 for an empty list.
     */
    private int getNewFragmentID() {
        int maximumValue = 0;

        for (int i = 0; i < myTimersList.size(); i++) {
            if (myTimersList.get(i).referenceID > maximumValue)
                maximumValue = myTimersList.get(i).referenceID;
        }

        return maximumValue;
    }

    /**
     * Adds the first-run welcome timer with ID 1. The default template is switched to the welcome
     * title, 60,000 ms and a hidden ID while the fragment is created. The earlier values are then
     * put back and a welcome help dialog is shown.
     */
    private void startupTimer() {
        String currentString = defaultTimerSettings.timerTitleString;
        Long currentSetTime = defaultTimerSettings.timerSetTime;
        Boolean currentShowTimerID = defaultTimerSettings.showTimerID;

        defaultTimerSettings.timerTitleString = getString(R.string.welcome_timer);
        defaultTimerSettings.timerSetTime = 60 * 1000L; //1 minute timer
        defaultTimerSettings.showTimerID = false;


        fragmentIdCounter = 1;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        MyCountDownTimer fragment = MyCountDownTimer.newInstance(fragmentIdCounter, textSizeCounter);
        fragment.setTimerSettings(defaultTimerSettings);
        myTimersList.add(new TimerFragmentList(fragmentIdCounter, fragment));

        ft.add(R.id.fragment_1, fragment, "TIMER" + String.valueOf(fragmentIdCounter));
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();

        defaultTimerSettings.timerTitleString = currentString;
        defaultTimerSettings.timerSetTime = currentSetTime;
        defaultTimerSettings.showTimerID = currentShowTimerID;

        final Context context = this;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(getString(R.string.welcome_timer));
        alertDialogBuilder
                .setMessage(Html.fromHtml(getResources().getString(R.string.welcome_help)))
                .setCancelable(true);
        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        try {
            int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView tv = (TextView) alertDialog.findViewById(textViewId);
            tv.setTextColor(getDefaultColor());

            int dividerTop = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = alertDialog.findViewById(dividerTop);
            divider.setBackgroundColor(getDefaultColor());

        } catch (Exception e) {
            Log.e("MainActivityError: About alert dialog: error when setting header and separator color.", Log.getStackTraceString(e));
        }
    }

    /**
     * Removes the fragment and its list entry only when at least two timers exist; with one timer,
     * 1 - 1 = 0 fails the test and the last timer stays. An unknown fragment shows an error on the
     * tap screen.
     */
    private void removeTimer(MyCountDownTimer fragmentToRemove) {
        try {
            int location = findTimer(fragmentToRemove);
            if (myTimersList.size() - 1 > 0) {
                if (location > -1) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragmentToRemove);
                    myTimersList.remove(location);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                } else {
                    timerClickScreen.setText("ERROR: can not remove timer at location: " + String.valueOf(location));
                }
            }
        } catch (Exception e) {
            Log.e("MainActivityError: removeTimer function: Error when removing fragment.", Log.getStackTraceString(e));
        }
    }

    /**
     * Applies one action to every timer in list order. For update, each fragment returns an int
     * array: index 0 is a sound to play when non-negative, and index 1 chains another timer's
     * start (1 next, 2 previous, 3 first). Index 2 is a notification state, where the last timer
     * reporting a positive value wins. After the loop, vibration, the proximity listener and the
     * status notification are adjusted once. An exception stops the rest of this call and is
     * logged, and the next tick starts over.
     */
    private void performGroupAction(groupActions actionToPerform) {
        try {
            MyCountDownTimer actionFragment;
            boolean vibrate = false;
            int proximitySensorOn = 0;
            int timerIteration = 0;
            for (int i = 0; i < myTimersList.size(); i++) {
                actionFragment = myTimersList.get(i).fragmentRef;
                switch (actionToPerform) {
                    case start:
                        actionFragment.timerStart();
                        break;
                    case stop:
                        actionFragment.timerStop();
                        break;
                    case reset:
                        actionFragment.timerReset(true);
                        break;
                    case update:
                        int[] updateTimerResponse = actionFragment.updateTimerValue();
                        if (updateTimerResponse[0] >= 0) //sound
                            mySoundPlayer.playSound(updateTimerResponse[0]);
                        if (updateTimerResponse[1] > 0) { //autostart
                            switch (updateTimerResponse[1]) {
                                case 1: //Next timer
                                    // Next wraps around: with three timers, the one at index 2
                                    // starts index 0.
                                    if (i == myTimersList.size() - 1)
                                        myTimersList.get(0).fragmentRef.timerStart();
                                    else
                                        myTimersList.get(i + 1).fragmentRef.timerStart();
                                    break;
                                case 2: //previous timer
                                    // Previous wraps too: index 0 starts the last timer.
                                    if (i == 0)
                                        myTimersList.get(myTimersList.size() - 1).fragmentRef.timerStart();
                                    else
                                        myTimersList.get(i - 1).fragmentRef.timerStart();
                                    break;
                                case 3: //first timer
                                    myTimersList.get(0).fragmentRef.timerStart();
                                default:
                            }
                        }
                        if (updateTimerResponse[2] > 0) { //notification
                            proximitySensorOn = updateTimerResponse[2];
                            timerIteration = i;
                        }
                        // Vibration requests are merged, so one 500 ms vibration runs per call
                        // however many timers ask.
                        if (actionFragment.timerVibrate())
                            vibrate = true; //allow for only 1 vibration per cycle.
                        break;
                    case stopalarm:
                        actionFragment.clearAlarm();
                        break;
                    case setcolordefault:
                        actionFragment.setTimerColor(defaultTimerSettings.colorTimer);
                        actionFragment.setTimerCounterColor(defaultTimerSettings.colorTimerCounter);
                        break;
                    default:
                        break;
                }
            }

            //vibrate after completing all other tasks.
            if (vibrate)
                myvibrator.vibrate(500);

            // Registers for waves only when the state is 1, no listener is registered yet and the
            // wave preference is on. The flag is set even without a sensor, so registration is not
            // retried on each tick. State 0 unregisters, and state 2 leaves it unchanged.
            if (proximitySensorOn == 1 && !myProximitySensorRegistered && myPrefs.getBoolean("pref_key_alarm_wave", false)) {
                if (myProximitySensor != null) {
                    mySensorManager.registerListener(this, myProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                myProximitySensorRegistered = true;
            } else if (proximitySensorOn == 0 && myProximitySensorRegistered) {
                mySensorManager.unregisterListener(this);
                myProximitySensorRegistered = false;
            }

            // Posts the notification with the reporting timer's full title when the state is 1 and
            // the status preference is on; state 0 cancels it.
            if (proximitySensorOn == 1 && !myNotificationRegistered && myPrefs.getBoolean("pref_key_status", false)) {
                myNotificationRegistered = true;
                showStatusNotification(myTimersList.get(timerIteration).fragmentRef.getFullTitleString());

            } else if (proximitySensorOn == 0 && myNotificationRegistered) {
                myNotificationRegistered = false;
                showStatusNotification(null);
            } else if (proximitySensorOn == 2 && myNotificationRegistered) { //status notification string update
                myNotificationRegistered = false; //by switching this to false, I update the string on the next iteration.
            }
        } catch (Exception e) {
            Log.e("MainActivityError: performGroupAction function: Error.", Log.getStackTraceString(e));
        }
    }

    /**
     * Smallest time to alarm strictly above minimumTimerValue across all timers, or -1 if there is
     * none. Worked example: values -1, 5000 and 3000 with minimum 0 give 3000. Exceptions are
     * logged, and the value found so far is returned.
     */
    public static long getFirstAlarmTime(int minimumTimerValue) {
        long myReturnValue = -1;
        long timerValue;
        try {
            for (int i = 0; i < myTimersList.size(); i++) {
                timerValue = myTimersList.get(i).fragmentRef.getTimeToAlarm();
                if (timerValue > minimumTimerValue && myReturnValue == -1)
                    myReturnValue = timerValue;
                else if (timerValue > minimumTimerValue && timerValue < myReturnValue)
                    myReturnValue = timerValue;
            }
        } catch (Exception e) {
            Log.e("MainActivityError: performGroupAction function: Error.", Log.getStackTraceString(e));
        }
        return myReturnValue;
    }

    /**
     * Copies the defaults (when selectedFrag is null) or one timer's values into the preference
     * keys that the settings screen edits and onActivityResult reads. Enums become ordinal
     * strings, count-down maps to true and vibration 1 to true. Colors drop their alpha, so
     * 0xFF112233 is written as "#112233", and time becomes "HH:MM:SS".
     */
    private void setPreferencesToTimer(MyCountDownTimer selectedFrag) {
        try {
            if (selectedFrag == null) { //default settings
                myPrefsEditor.putString("pref_key_ontapresponse", String.valueOf(defaultTimerSettings.OnTapResponseValue.ordinal()));
                myPrefsEditor.putString("pref_key_oncompleteresponse", String.valueOf(defaultTimerSettings.OnCompleteResponseValue.ordinal()));
                myPrefsEditor.putString("pref_key_timersound", String.valueOf(defaultTimerSettings.TimerSoundValue.ordinal()));
                myPrefsEditor.putBoolean("pref_key_vibrationon", defaultTimerSettings.VibrationOnValue == 1);
                myPrefsEditor.putBoolean("pref_key_countertype", defaultTimerSettings.CounterTypeValue == TimerSettings.counterType.count_down);
                myPrefsEditor.putString("pref_key_repeatalarm", String.valueOf(defaultTimerSettings.repeatAlarmValue.ordinal()));
                myPrefsEditor.putString("pref_key_timertitle", defaultTimerSettings.timerTitleString);
                myPrefsEditor.putString("pref_key_colortimer", String.format("#%06X", (0xFFFFFF & defaultTimerSettings.colorTimer)));
                myPrefsEditor.putString("pref_key_colortimercounter", String.format("#%06X", (0xFFFFFF & defaultTimerSettings.colorTimerCounter)));
                myPrefsEditor.putString("pref_key_time", longToTimeString(defaultTimerSettings.timerSetTime));
                myPrefsEditor.putBoolean("pref_key_timernumber", defaultTimerSettings.showTimerID);
                myPrefsEditor.commit();
            } else {
                myPrefsEditor.putString("pref_key_ontapresponse", String.valueOf(selectedFrag.getTapBehavior().ordinal()));
                myPrefsEditor.putString("pref_key_oncompleteresponse", String.valueOf(selectedFrag.getCompleteBehavior().ordinal()));
                myPrefsEditor.putString("pref_key_timersound", String.valueOf(selectedFrag.getSoundBehavior().ordinal()));
                myPrefsEditor.putBoolean("pref_key_vibrationon", selectedFrag.getVibrateBehavior() == 1);
                myPrefsEditor.putBoolean("pref_key_countertype", selectedFrag.getCountBehavior() == TimerSettings.counterType.count_down);
                myPrefsEditor.putString("pref_key_repeatalarm", String.valueOf(selectedFrag.getRepeatAlarm().ordinal()));
                myPrefsEditor.putString("pref_key_timertitle", selectedFrag.getTitleString());
                myPrefsEditor.putString("pref_key_colortimer", String.format("#%06X", (0xFFFFFF & selectedFrag.getTimerColor())));
                myPrefsEditor.putString("pref_key_colortimercounter", String.format("#%06X", (0xFFFFFF & selectedFrag.getTimerCounterColor())));
                myPrefsEditor.putString("pref_key_time", longToTimeString(selectedFrag.getTimerValue()));
                myPrefsEditor.putBoolean("pref_key_timernumber", selectedFrag.getShowTimerID());
                myPrefsEditor.commit();
            }
        } catch (Exception e) {
            Log.e("MainActivityError: setPreferencesToTimer: error setting preferences.", Log.getStackTraceString(e));
        }
    }

    /**
     * Accuracy changes are not used; only readings matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Detects a hand wave. A reading at or below the smaller of one fifth of the range and 5
     * records the time. A farther reading within 500 ms of that time clears every alarm. Worked
     * example: range 8 gives threshold 1.6, and range 100 gives 5.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values[0] <= minimumValue(myProximitySensorRange / 5, 5)) {
            myProximitySensorTiming = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - myProximitySensorTiming < 500) {
                performGroupAction(groupActions.stopalarm);
            }
        }
    }

    private float minimumValue(float value1, float value2) {
        return value1 < value2 ? value1 : value2;
    }

    /**
     * App accent color from preferences; it needs myPrefs, so it works only after onCreate has
     * run.
     */
    public static int getDefaultColor() {
        return Color.parseColor(myPrefs.getString("pref_key_app_color", "#57b947"));
    }

    public static int getDefaultCounterColor() {
        return defaultTimerSettings.colorTimerCounter;
    }

    public static int getBackgroundColor() {
        return Color.parseColor(myPrefs.getString("pref_key_app_bgcolor", "#FFFFFF"));
    }

    /**
     * Builds the main layout's background as a layer list. The first layer is solid, in the
     * background-color preference. On top of it goes the bundled stopwatch image at bottom right
     * (default preference on), a custom image file scaled by getBitmapSize, or nothing. Any
     * failure with the custom file leaves only the color layer.
     */
    @SuppressLint("NewApi")
    private void updateBackground() {
        LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);

        GradientDrawable layer1; //solid, no bands color

        if (Build.VERSION.SDK_INT >= 16) {
            layer1 = new GradientDrawable();
            layer1.setColor(Color.parseColor(myPrefs.getString("pref_key_app_bgcolor", "#FFFFFF")));
        } else {
            // Before API 16, the solid fill is made as a two-stop gradient of the same color.
            layer1 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.parseColor(myPrefs.getString("pref_key_app_bgcolor", "#FFFFFF")), Color.parseColor(myPrefs.getString("pref_key_app_bgcolor", "#FFFFFF"))});
        }

        if (myPrefs.getBoolean("pref_key_bg_default", true)) {
            BitmapDrawable layer2 = (BitmapDrawable) getResources().getDrawable(R.drawable.stopwatch4_background);
            layer2.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            if (Build.VERSION.SDK_INT >= 16)
                mainLinearLayout.setBackground(new LayerDrawable(new Drawable[]{layer1, layer2}));
            else
                mainLinearLayout.setBackgroundDrawable(new LayerDrawable(new Drawable[]{layer1, layer2}));

        } else if (myPrefs.getString("pref_key_bg_filename", null) != null && !myPrefs.getString("pref_key_bg_filename", null).isEmpty()) {
            try {
                DisplayImageConfig = new ImageLoaderConfiguration.Builder(this).build();
                DisplayImageOptions = new DisplayImageOptions.Builder()
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .build();
                // getBitmapSize returns null when the file cannot be read; the resulting exception
                // lands in the catch, and the color-only background is used.
                int[] bitmapSize = getBitmapSize(myPrefs.getString("pref_key_bg_filename", null));
                ImageSize targetSize = new ImageSize(bitmapSize[0], bitmapSize[1]); // result Bitmap will be fit to this size
                // Builds a file URI for the image loader from the stored absolute path.
                String imageUri = "file:/" + myPrefs.getString("pref_key_bg_filename", null);

                ImageLoader.getInstance().init(DisplayImageConfig);
                BitmapDrawable layer2 = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync(imageUri, targetSize, DisplayImageOptions));
                // The bitmap is loaded synchronously on the UI thread, then the loader's memory
                // cache is cleared so only this drawable keeps it.
                ImageLoader.getInstance().clearMemoryCache();
                layer2.setGravity(Gravity.CENTER);
                if (Build.VERSION.SDK_INT >= 16)
                    mainLinearLayout.setBackground(new LayerDrawable(new Drawable[]{layer1, layer2}));
                else
                    mainLinearLayout.setBackgroundDrawable(new LayerDrawable(new Drawable[]{layer1, layer2}));

            } catch (Exception e) {
                Log.e("MainActivityError: updateBackground: error when setting background file.", Log.getStackTraceString(e));
                if (Build.VERSION.SDK_INT >= 16)
                    mainLinearLayout.setBackground(new LayerDrawable(new Drawable[]{layer1}));
                else
                    mainLinearLayout.setBackgroundDrawable(new LayerDrawable(new Drawable[]{layer1}));
            }
        } else {
            if (Build.VERSION.SDK_INT >= 16)
                mainLinearLayout.setBackground(new LayerDrawable(new Drawable[]{layer1}));
            else
                mainLinearLayout.setBackgroundDrawable(new LayerDrawable(new Drawable[]{layer1}));
        }
    }

    /**
     * Only when a custom image is in use, removes the background so its bitmap can be collected,
     * then requests garbage collection. updateBackground puts the image back.
     */
    @SuppressLint("NewApi")
    private void clearBackgroundImage() {
        if (!myPrefs.getBoolean("pref_key_bg_default", true) && myPrefs.getString("pref_key_bg_filename", null) != null && !myPrefs.getString("pref_key_bg_filename", null).isEmpty()) {
            LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);
            if (Build.VERSION.SDK_INT >= 16)
                mainLinearLayout.setBackground(null);
            else
                mainLinearLayout.setBackgroundDrawable(null);

            System.gc();
        }
    }

    /**
     * Reads only the image bounds, then scales by the larger of the width and height ratios so the
     * image covers the screen in both directions. Worked example: a 1080x1920 screen and a
     * 2000x2000 image give ratios 0.54 and 0.96, so the scale is 0.96. The result is 1920x1920
     * with flag 1, because the image was at least screen size both ways. Returns null on error.
     */
    private int[] getBitmapSize(String myFileString) {
        int[] returnValue = null;
        try {
            File f = new File(myFileString);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= 13)
                size = getDisplaySize(display);
            else {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }

            BitmapFactory.Options myBitmapFactoryOptions = new BitmapFactory.Options();
            myBitmapFactoryOptions.inJustDecodeBounds = true;
            FileInputStream myFileInputStream = new FileInputStream(f);
            BitmapFactory.decodeStream(myFileInputStream, null, myBitmapFactoryOptions);
            myFileInputStream.close();
            double imageScaler;
            if (((double) size.x / (double) myBitmapFactoryOptions.outWidth) > ((double) size.y / (double) myBitmapFactoryOptions.outHeight))
                imageScaler = (double) size.x / (double) myBitmapFactoryOptions.outWidth;
            else
                imageScaler = (double) size.y / (double) myBitmapFactoryOptions.outHeight;

            if (size.x <= myBitmapFactoryOptions.outWidth && size.y <= myBitmapFactoryOptions.outHeight)
                returnValue = new int[]{(int) (myBitmapFactoryOptions.outWidth * imageScaler), (int) (myBitmapFactoryOptions.outHeight * imageScaler), 1};
            else
                returnValue = new int[]{(int) (myBitmapFactoryOptions.outWidth * imageScaler), (int) (myBitmapFactoryOptions.outHeight * imageScaler), 0};

        } catch (Exception e) {
            Log.e("MainActivityError: getBitmapSize: error when decoding file.", Log.getStackTraceString(e));
        }
        return returnValue;
    }

    /**
     * Returns a lighter shade, the original and a darker shade with the same hue and saturation.
     * Brightness is divided or multiplied by 1.2, so 0.6 becomes 0.5 and 0.72.
     */
    public static int[] generateGradientColors(int colorIN) {
        float hsvIN[] = new float[3];
        float[] hsv = new float[3];
        Color.colorToHSV(colorIN, hsvIN);
        hsv[0] = hsvIN[0]; //keep hue
        hsv[1] = hsvIN[1]; //keep saturation
        hsv[2] = hsvIN[2] / 1.2f; //brightness down
        int colorDark = Color.HSVToColor(hsv);
        hsv[2] = hsvIN[2] * 1.2f; //brightness up
        int colorLight = Color.HSVToColor(hsv);
        return new int[]{colorLight, colorIN, colorDark};
    }

    /**
     * Parses "HH:MM:SS" into milliseconds, so "01:02:03" gives 3,723,000. It needs three numeric
     * parts and throws otherwise.
     */
    public long timeStringToLong(String timeString) {
        String[] timeArray = timeString.split(":");
        return (Integer.parseInt(timeArray[0]) * 60 * 60 * 1000) + (Integer.parseInt(timeArray[1]) * 60 * 1000) + (Integer.parseInt(timeArray[2]) * 1000);
    }

    /**
     * Inverse of timeStringToLong: 3,723,000 gives "01:02:03". Hours do not wrap at 24, so
     * 90,000,000 gives "25:00:00", and leftover milliseconds are dropped.
     */
    public String longToTimeString(long milliSeconds) {
        long timeValue = milliSeconds;
        int hours = (int) (timeValue / (60 * 60 * 1000));
        timeValue = timeValue - (hours * (60 * 60 * 1000));
        int minutes = (int) ((timeValue / (60 * 1000)) % 60);
        timeValue = timeValue - (minutes * (60 * 1000));
        int seconds = ((int) (timeValue / 1000) % 60);
        return String.format(getResources().getConfiguration().locale, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Posts or replaces the status notification with the given text, or cancels it on null. An
     * empty title is shown as "00:00:00", and a tap opens MainActivity with the launcher action
     * and category.
     */
    private void showStatusNotification(String titleString) {
        if (titleString != null) {
            if (titleString.isEmpty())
                titleString = "00:00:00";

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("Time Boss")
                            .setContentText(titleString)
                            .setTicker(titleString)
                            .setAutoCancel(true);
// Creates an Intent for the Activity
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
// Creates the PendingIntent
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            mBuilder.setContentIntent(pendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(statusNotificationID, mBuilder.build());
        } else {
            try {
                NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nMgr.cancel(statusNotificationID);
            } catch (Exception e) {
                Log.e("MainActivityError: showStatusNotification: failed to cancel notification.", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * The toast overloads fill in no subtitle, short duration and the app-color preference, then
     * end in the four-argument version.
     */
    public static void myToastMessage(String myMessage) {
        myToastMessage(myMessage, null);
    }

    public static void myToastMessage(String myMessage, String myMessageSub) {
        myToastMessage(myMessage, myMessageSub, false);
    }

    public static void myToastMessage(String myMessage, String myMessageSub, boolean durationLong) {
        myToastMessage(myMessage, myMessageSub, durationLong, myPrefs.getString("pref_key_app_color", "#57b947"));
    }

    /**
     * Shows a custom toast built from mycustomtoast, inflated against the content view without
     * attaching to it. The main line is black on three light background colors and white on any
     * other, while the subtitle is always white. An unparsable color falls back to the default
     * fill, and null message parts are hidden. Needs thisActivity.
     */
    public static void myToastMessage(String myMessage, String myMessageSub, boolean durationLong, String myColor) {
        LayoutInflater myInflater = LayoutInflater.from(thisActivity);
        View view = myInflater.inflate(R.layout.mycustomtoast,
                (ViewGroup) thisActivity.findViewById(android.R.id.content), false);

        Toast mytoast = new Toast(thisActivity);
        mytoast.setView(view);
        if (durationLong)
            mytoast.setDuration(Toast.LENGTH_LONG);
        else
            mytoast.setDuration(Toast.LENGTH_SHORT);
        LinearLayout myToastLayout = (LinearLayout) mytoast.getView().findViewById(R.id.myToastLayout);
        myToastLayout.setPadding(10, 10, 10, 10);
        int myTextColor = Color.WHITE;
        try {
            myToastLayout.setBackgroundColor(Color.parseColor(myColor));
            if (myColor.equals("#FFFFFF") || myColor.equals("#E3E3E3") || myColor.equals("#C0C0C0"))
                myTextColor = Color.BLACK;
        } catch (Exception e) {
            myToastLayout.setBackgroundColor(Color.parseColor("#57b947"));
        }

        TextView myToastView = (TextView) mytoast.getView().findViewById(R.id.myToastMessage);
        if (myMessage != null) {
            myToastView.setVisibility(View.VISIBLE);
            myToastView.setTextColor(myTextColor);
            myToastView.setTextSize(25);
            myToastView.setPadding(10, 10, 10, 10);
            myToastView.setText(myMessage);
        } else {
            myToastView.setVisibility(View.GONE);
        }
        TextView myToastView2 = (TextView) mytoast.getView().findViewById(R.id.myToastMessageSub);
        if (myMessageSub != null) {
            myToastView2.setVisibility(View.VISIBLE);
            myToastView2.setTextColor(Color.WHITE);
            myToastView2.setTextSize(18);
            myToastView2.setPadding(10, 10, 10, 10);
            myToastView2.setText(myMessageSub);
        } else {
            myToastView2.setVisibility(View.GONE);
        }
        mytoast.show();
    }

    /**
     * Writes a timer-set file in the same layout as saveTimerSetToFile, with one new TimerSettings
     * per name. Each gets its duration in seconds times 1000, ten alarm repeats and the chimes
     * sound. Returns false for a name of one character or less, or for lists of different lengths.
     * Returns true without writing when the file already exists, so an existing file is never
     * overwritten.
     */
    private boolean createTimersSetFile(String fileName, List<String> timerNamesList, List<Integer> timerDurationList) {
        boolean returnValue = false;

        if (fileName != null && fileName.length() > 1) {
            if (timerNamesList.size() != timerDurationList.size()) return false;

            File filePath = new File(Environment.getExternalStorageDirectory() + "/TimeBoss");

            try {
                filePath.mkdirs();
                if (!filePath.isDirectory()) return false;
                File file = new File(filePath + "/" + fileName + ".ser");
                if (file.exists())
                    return true;
            } catch (Exception e) {
                Log.e("MainActivityError: createTimersSetFile: error creating directory.", Log.getStackTraceString(e));
                return false;
            }

            try (FileOutputStream myFileOutputStream = new FileOutputStream(filePath + "/" + fileName + ".ser")) {
                ObjectOutputStream myObjectOutputStream = new ObjectOutputStream(myFileOutputStream);
                myObjectOutputStream.writeObject(defaultTimerSettings); //write default settings
                myObjectOutputStream.writeObject(timerNamesList.size()); //write number of timer fields

                TimerSettings writeTimerSet;
                for (int i = 0; i < timerNamesList.size(); i++) {
                    writeTimerSet = new TimerSettings();
                    writeTimerSet.timerTitleString = timerNamesList.get(i);
                    writeTimerSet.timerSetTime = Long.valueOf(timerDurationList.get(i)) * 1000L;
                    writeTimerSet.repeatAlarmValue = TimerSettings.repeatAlarm.x10;
                    writeTimerSet.TimerSoundValue = TimerSettings.timerSound.chimes;
                    myObjectOutputStream.writeObject(writeTimerSet); //write timer settings

                }
                myObjectOutputStream.close();
                returnValue = true;
            } catch (Exception e) {
                Log.e("MainActivityError: createTimersSetFile function: Error when saving to file.", Log.getStackTraceString(e));
                returnValue = false;
            }
        }
        return returnValue;
    }


    /**
     * Writes the sample timer sets on first run. Durations are in seconds, so 270 becomes 270,000
     * ms, four and a half minutes.
     */
    private void createDefaultTimerSets() {
        List<String> timerNamesList = new ArrayList<String>();
        List<Integer> timerDurationList = new ArrayList<Integer>();
        //Eggs
        timerNamesList.add("Eggs, soft boiled");
        timerDurationList.add(180);
        timerNamesList.add("Eggs, medium boiled");
        timerDurationList.add(270);
        timerNamesList.add("Eggs, hard boiled");
        timerDurationList.add(480);

        createTimersSetFile("Egg timers", timerNamesList, timerDurationList);

        //Oven
        List<String> timerNamesList1 = new ArrayList<String>();
        List<Integer> timerDurationList1 = new ArrayList<Integer>();
        timerNamesList1.add("Oven, pre-heating");
        timerDurationList1.add(600);
        timerNamesList1.add("Oven, pizza");
        timerDurationList1.add(840);
        timerNamesList1.add("Oven, lasagne");
        timerDurationList1.add(2700);
        createTimersSetFile("Oven timers", timerNamesList1, timerDurationList1);

        //Dried pasta
        List<String> timerNamesList2 = new ArrayList<String>();
        List<Integer> timerDurationList2 = new ArrayList<Integer>();
        timerNamesList2.add("Spaghetti");
        timerDurationList2.add(540);
        timerNamesList2.add("Elbow macaroni");
        timerDurationList2.add(540);
        timerNamesList2.add("Lasagna");
        timerDurationList2.add(840);
        timerNamesList2.add("Egg noodles: regular");
        timerDurationList2.add(540);
        timerNamesList2.add("Egg noodles: extra wide");
        timerDurationList2.add(660);
        timerNamesList2.add("Shells, jumbo");
        timerDurationList2.add(810);
        timerNamesList2.add("Shells, medium and small");
        timerDurationList2.add(600);
        timerNamesList2.add("Fusilli");
        timerDurationList2.add(720);
        timerNamesList2.add("Penne");
        timerDurationList2.add(660);
        timerNamesList2.add("Capellini");
        timerDurationList2.add(300);
        timerNamesList2.add("Fettuccine");
        timerDurationList2.add(720);
        timerNamesList2.add("Fusilli");
        timerDurationList2.add(720);
        timerNamesList2.add("Linguine");
        timerDurationList2.add(660);
        timerNamesList2.add("Vermicelli");
        timerDurationList2.add(360);
        // If the name with an apostrophe cannot be written, the same set is written under the name
        // without it.
        if (!createTimersSetFile("Dried pasta's", timerNamesList2, timerDurationList2))
            createTimersSetFile("Dried pasta", timerNamesList2, timerDurationList2);

        //Fresh pasta
        List<String> timerNamesList3 = new ArrayList<String>();
        List<Integer> timerDurationList3 = new ArrayList<Integer>();
        timerNamesList3.add("Lasagna");
        timerDurationList3.add(150);
        timerNamesList3.add("Capellini");
        timerDurationList3.add(90);
        timerNamesList3.add("Linguine");
        timerDurationList3.add(90);
        timerNamesList3.add("Farfalle");
        timerDurationList3.add(150);
        timerNamesList3.add("Ravioli");
        timerDurationList3.add(420);
        timerNamesList3.add("Fettuccine");
        timerDurationList3.add(90);
        timerNamesList3.add("Tortellini");
        timerDurationList3.add(540);
        if (!createTimersSetFile("Fresh pasta's", timerNamesList3, timerDurationList3))
            createTimersSetFile("Fresh pasta", timerNamesList3, timerDurationList3);

        //Rice
        List<String> timerNamesList4 = new ArrayList<String>();
        List<Integer> timerDurationList4 = new ArrayList<Integer>();
        timerNamesList4.add("Regular long grain white");
        timerDurationList4.add(900);
        timerNamesList4.add("Parbroiled white");
        timerDurationList4.add(1350);
        timerNamesList4.add("Precooked white (instant)");
        timerDurationList4.add(300);
        timerNamesList4.add("Regular long grain brown");
        timerDurationList4.add(2880);
        timerNamesList4.add("Precooked brown (instant)");
        timerDurationList4.add(600);
        timerNamesList4.add("Basmati");
        timerDurationList4.add(1080);
        timerNamesList4.add("Jasmine");
        timerDurationList4.add(1080);
        timerNamesList4.add("Texmati");
        timerDurationList4.add(1080);
        timerNamesList4.add("Wild Rice");
        timerDurationList4.add(2700);
        createTimersSetFile("Rice", timerNamesList4, timerDurationList4);

        //Barley / groups
        List<String> timerNamesList5 = new ArrayList<String>();
        List<Integer> timerDurationList5 = new ArrayList<Integer>();
        timerNamesList5.add("Quick-Cooking");
        timerDurationList5.add(660);
        timerNamesList5.add("Regular");
        timerDurationList5.add(2880);
        timerNamesList5.add("Millet");
        timerDurationList5.add(1080);
        timerNamesList5.add("Quinoa");
        timerDurationList5.add(900);
        timerNamesList5.add("Triticale");
        timerDurationList5.add(5400);
        timerNamesList5.add("Triticale, soaked");
        timerDurationList5.add(3300);
        timerNamesList5.add("Wheat Berries");
        timerDurationList5.add(4500);
        timerNamesList5.add("Wheat Berries, soaked");
        timerDurationList5.add(3000);
        createTimersSetFile("Barley", timerNamesList5, timerDurationList5);

        //Dried beans
        List<String> timerNamesList6 = new ArrayList<String>();
        List<Integer> timerDurationList6 = new ArrayList<Integer>();
        timerNamesList6.add("Split Peas");
        timerDurationList6.add(660);
        timerNamesList6.add("Black-Eyed Peas");
        timerDurationList6.add(2880);
        timerNamesList6.add("Butter Beans");
        timerDurationList6.add(1080);
        timerNamesList6.add("Lima Beans");
        timerDurationList6.add(900);
        timerNamesList6.add("Black Beans");
        timerDurationList6.add(5400);
        timerNamesList6.add("Kidney Beans");
        timerDurationList6.add(900);
        timerNamesList6.add("Soybeans");
        timerDurationList6.add(5400);
        createTimersSetFile("Dried beans", timerNamesList6, timerDurationList6);
    }
}
