/*
 * Drives the timers screen under Robolectric the way a user would: it launches MainActivity, taps
 * and long-presses timer views, clicks action-bar items, dialog items and preferences, and then
 * moves the main looper's clock forward with idle so countdowns, alarm repeats and posted work can
 * run. The checks read what a user would see: digits, titles, colours, toasts, notifications,
 * dialogs and the files in the TimeBoss folder. They also look into the activity's static timer
 * list and preferences, and use reflection to reach its sound pool and update loop. Each helper
 * action ends with idle(0), so posted work is finished before the next check. A settings round
 * trip runs openSettings, then clicks, then closeSettings or relay, and the result comes back
 * under the recorded request code.
 */
package com.nordania.stopwatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Vibrator;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Replaced by each launch, so after a relaunch the lifecycle calls reach the newest
     * MainActivity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Set by launch and again after recreate; every helper that clicks or reads results goes
     * through this instance.
     */
    private MainActivity activity;
    /**
     * Request code of the last settings screen that openSettings opened; returnFrom hands it back
     * to callOnActivityResult.
     */
    private int settingsRequest;

    // ---- the jobs of the timers screen ----

    @Test
    public void firstRunShowsTheWelcomeTimerAndHelpAndWritesTheSets_laterLaunchesRestoreTheTimers() {
        // A first run gives one "Welcome" timer of 00:01:00:00, which is 60000 ms, and a help
        // dialog with that title. It also writes the ready-made sets, seven files counting "Egg
        // timers.ser".
        launch();
        assertEquals(1, MainActivity.myTimersList.size());
        assertEquals("Welcome", title(timer(0)));
        assertEquals("00:01:00:00", digits(timer(0)));
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(new File(setsDir(), "Egg timers.ser").exists());
        assertEquals(7, setsDir().list().length);

        // The second timer added here must still be there after the pause, stop and fresh launch,
        // which shows that the list is stored when the app goes away.
        menu(R.id.add_timer);
        controller.pause().stop();
        launch();
        assertEquals(2, MainActivity.myTimersList.size());
        assertEquals("Welcome", title(timer(0)));
        assertEquals("Timer 2", title(timer(1)));
    }

    @Test
    public void aTapOnTheFreeAreaOrTheActionBarItemAddsATimer() {
        launch();
        View freeArea = activity.findViewById(R.id.timer_relative_layout);
        // A touch at (5, 5) on the free area around the timers opens the "Add timer" dialog; a new
        // timer is added only when its positive button is pressed.
        freeArea.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("Add timer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, MainActivity.myTimersList.size());
        menu(R.id.add_timer);
        assertEquals(3, MainActivity.myTimersList.size());
        assertEquals("Timer 3", title(timer(2)));
        // A timer added from the menu starts at zero and is named after its position: the third is
        // "Timer 3".
        assertEquals("00:00:00:00", digits(timer(2)));
    }

    @Test
    public void aTapStartsAndStopsATimer_andOnlySilencesARingingOne() {
        launch();
        tap(timer(0));
        // The Welcome timer starts at 60000 ms, so after 10000 ms it shows about 50000; the 500 ms
        // slack covers display rounding.
        idle(10000);
        assertEquals(50000, shown(timer(0)), 500);
        tap(timer(0));
        // Once stopped, the shown time must not move during the next 5000 ms of looper time.
        long stoppedAt = shown(timer(0));
        idle(5000);
        assertEquals(stoppedAt, shown(timer(0)));
        assertFalse(timer(0).getTimerSettings().timerRunning);

        tap(timer(0));
        // The remaining time is about 50000 ms, so 51000 ms is enough to reach zero and start the
        // repeating alarm, which makes getRepeatAlarmTimer positive.
        idle(51000);
        assertTrue(timer(0).getRepeatAlarmTimer() > 0);
        // Tapping a ringing timer silences it (-1) and clears the alarm colour, but does not start
        // the timer again.
        tap(timer(0));
        assertEquals(-1, timer(0).getRepeatAlarmTimer());
        assertFalse(timer(0).getTimerSettings().timerRunning);
        assertEquals(Color.TRANSPARENT, background(timer(0)));
    }

    @Test
    public void aCountdownThatReachesZeroRingsVibratesRepeatsAndThenResets() throws Exception {
        launch();
        // Chimes and vibrate behaviour 1 are chosen so that both the sound pool and the vibrator
        // record something when the countdown reaches zero.
        timer(0).setSoundBehavior(TimerSettings.timerSound.chimes);
        timer(0).setVibrateBehavior(1);
        tap(timer(0));
        // 60000 ms brings the Welcome timer to exactly zero. With the default complete behaviour
        // it goes back to 00:01:00:00 and stops, while the alarm colour stays on.
        idle(60000);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.chimes));
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(MainActivity.colorAlarm, background(timer(0)));
        assertEquals("00:01:00:00", digits(timer(0)));
        assertFalse(timer(0).getTimerSettings().timerRunning);

        idle(3000);
        // Three seconds after zero a second chime has been played.
        assertEquals(2, shadowOf(soundPool()).getResourcePlaybacks(R.raw.chimes).size());
        idle(20000);
        // x3: the first sound and 7 repeats, then the alarm colours go
        assertEquals(8, shadowOf(soundPool()).getResourcePlaybacks(R.raw.chimes).size());
        assertEquals(Color.TRANSPARENT, background(timer(0)));
    }

    @Test
    public void theLongPressMenuStartsStopsResetsAndRemovesButKeepsTheLastTimer() {
        launch();
        menu(R.id.add_timer);
        // 30000 ms is set on the second timer so its countdown can be told apart from the Welcome
        // timer's 60000.
        timer(1).setTimerValue(30000);
        longPress(timer(1), "Start");
        idle(2000);
        // 30000 ms minus the 2000 ms idled gives about 28000 shown.
        assertEquals(28000, shown(timer(1)), 500);
        longPress(timer(1), "Stop");
        assertFalse(timer(1).getTimerSettings().timerRunning);
        longPress(timer(1), "Reset");
        assertEquals("00:00:30:00", digits(timer(1)));

        // Removing works while two timers are left; with only one left, the "Remove timer" item
        // leaves the list unchanged, and it is still the Welcome timer.
        longPress(timer(1), "Remove timer");
        assertEquals(1, MainActivity.myTimersList.size());
        longPress(timer(0), "Remove timer");
        assertEquals(1, MainActivity.myTimersList.size());
        assertEquals("Welcome", title(timer(0)));
    }

    @Test
    public void groupActionsStartStopAndResetEveryTimer() {
        launch();
        menu(R.id.add_timer);
        timer(1).setTimerValue(30000);
        menu(R.id.start_all_timers);
        idle(1000);
        assertTrue(timer(0).getTimerSettings().timerRunning && timer(1).getTimerSettings().timerRunning);
        menu(R.id.stop_all_timers);
        assertFalse(timer(0).getTimerSettings().timerRunning || timer(1).getTimerSettings().timerRunning);
        menu(R.id.reset_all_timers);
        // Reset all returns each timer to its own set value: 60000 ms and 30000 ms.
        assertEquals("00:01:00:00", digits(timer(0)));
        assertEquals("00:00:30:00", digits(timer(1)));

        // The same group actions are also in each timer's long-press menu, and they act on every
        // timer, not only on the one pressed.
        longPress(timer(0), "Start all timers");
        assertTrue(timer(0).getTimerSettings().timerRunning && timer(1).getTimerSettings().timerRunning);
        longPress(timer(1), "Stop all timers");
        assertFalse(timer(0).getTimerSettings().timerRunning || timer(1).getTimerSettings().timerRunning);
    }

    @Test
    public void timerSettingsOpenWithTheTimersValuesAndTheChangesComeBackToIt() {
        launch();
        longPress(timer(0), "Timer settings");
        SettingsActivity settings = openSettings();
        // Timer settings open with load_option 2, and their summaries show the pressed timer's
        // title, complete behaviour and time as hh:mm:ss.
        assertEquals(2, settings.getIntent().getIntExtra("load_option", 0));
        PreferenceFragment screen = screen(settings);
        assertEquals("Welcome", screen.findPreference("pref_key_timertitle").getSummary());
        assertEquals("Reset", screen.findPreference("pref_key_oncompleteresponse").getSummary());
        assertEquals("00:01:00", screen.findPreference("pref_key_time").getSummary());

        click(screen, "pref_key_time");
        // The second number picker holds minutes: setting it to 2 later shows 00:02:00:00.
        NumberPicker minutes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.numberPicker2);
        minutes.setValue(2);
        button(DialogInterface.BUTTON_POSITIVE);
        click(screen, "pref_key_timertitle");
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.edit)).setText("Tea");
        button(DialogInterface.BUTTON_POSITIVE);
        click(screen, "pref_key_timersound");
        // The sound list's third entry is Bell; the on-complete list's seventh entry maps to
        // onCompleteResponse.nothing.
        pick(2);
        assertEquals("Bell", screen.findPreference("pref_key_timersound").getSummary());
        click(screen, "pref_key_oncompleteresponse");
        pick(6);
        click(screen, "pref_key_colortimer");
        pick(1);
        // The colour list's second swatch is stored as "#33B5E5" in the shared preferences.
        assertEquals("#33B5E5", MainActivity.myPrefs.getString("pref_key_colortimer", ""));
        // Each of these two preference clicks toggles a setting. After closing, the asserts expect
        // the position number in "Tea 1" and counterType.count_up.
        click(screen, "pref_key_timernumber");
        click(screen, "pref_key_countertype");

        // Only after the settings screen closes and its result comes back are the timer's title,
        // time, colour, sound and behaviours expected to change.
        closeSettings(settings);
        assertEquals("Tea 1", title(timer(0)));
        assertEquals("00:02:00:00", digits(timer(0)));
        assertEquals(Color.parseColor("#33B5E5"), titleView(timer(0)).getCurrentTextColor());
        assertEquals(TimerSettings.timerSound.bell, timer(0).getSoundBehavior());
        assertEquals(TimerSettings.onCompleteResponse.nothing, timer(0).getCompleteBehavior());
        assertEquals(TimerSettings.counterType.count_up, timer(0).getCountBehavior());
    }

    @Test
    public void appSettingsChangeTheScreenFlagTheBackgroundAndTheAppColour() {
        launch();
        // The default launch keeps the screen on, and the main layout's background is a two-layer
        // LayerDrawable.
        assertTrue(keepsScreenOn());
        assertEquals(2, ((LayerDrawable) mainLayout().getBackground()).getNumberOfLayers());
        menu(R.id.default_settings_for_timer);
        SettingsActivity settings = openSettings();
        PreferenceFragment screen = screen(settings);
        click(screen, "pref_key_screenon");
        // Turning off the default background is what leaves one layer, a GradientDrawable filled
        // with the chosen light grey, #E3E3E3.
        click(screen, "pref_key_bg_default");
        click(screen, "pref_key_app_bgcolor");
        pick(1);
        assertEquals("Light grey", screen.findPreference("pref_key_app_bgcolor").getSummary());
        click(screen, "pref_key_app_color");
        pick(7);
        closeSettings(settings);

        assertFalse(keepsScreenOn());
        LayerDrawable background = (LayerDrawable) mainLayout().getBackground();
        assertEquals(1, background.getNumberOfLayers());
        assertEquals(Color.parseColor("#E3E3E3"), ((GradientDrawable) background.getDrawable(0)).getColor().getDefaultColor());
        menu(R.id.manage_timer_sets);
        // Quick save is used here only to get a toast; the toast's layout background carries the
        // app colour picked from the seventh entry, #FF4444.
        chooseItem("Quick save: ");
        assertEquals(Color.parseColor("#FF4444"), ((ColorDrawable) toastView().findViewById(R.id.myToastLayout).getBackground()).getColor());
    }

    @Test
    public void aPickedBackgroundImageIsStoredAndShownAsItsSummary() {
        launch();
        menu(R.id.default_settings_for_timer);
        SettingsActivity settings = openSettings();
        click(screen(settings), "pref_key_bg_filename");
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = Uri.parse("content://gallery/images/7");
        // The stub cursor answers every column lookup with index 0 and every string with the image
        // path. close does nothing, so whoever closes it gets no error.
        shadowOf(settings.getContentResolver()).setCursor(image, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return 0;
            }

            @Override
            public String getString(int column) {
                return "/sdcard/Pictures/kitchen.png";
            }

            @Override
            public void close() {
            }
        });
        // The gallery result goes straight to the fragment's onActivityResult with the request
        // code it started the pick with; the path then becomes the preference summary.
        screen(settings).onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("/sdcard/Pictures/kitchen.png", screen(settings).findPreference("pref_key_bg_filename").getSummary());
    }

    @Test
    public void timerSetsAreSavedUnderANameAndOpened() {
        launch();
        menu(R.id.add_timer);
        menu(R.id.manage_timer_sets);
        chooseItem("Save as");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Kitchen");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Timer set saved: Kitchen", toastText());
        assertTrue(new File(setsDir(), "Kitchen.ser").exists());

        menu(R.id.manage_timer_sets);
        chooseItem("Open");
        chooseItem("Egg timers");
        // Opening "Egg timers" replaces the two current timers with the set's three. The third is
        // "Eggs, hard boiled 3" at 8 minutes.
        assertEquals(3, MainActivity.myTimersList.size());
        assertEquals("Eggs, hard boiled 3", title(timer(2)));
        assertEquals("00:08:00:00", digits(timer(2)));

        menu(R.id.manage_timer_sets);
        // After opening a set, the quick save item carries that set's name, and saving writes back
        // under it.
        chooseItem("Quick save: Egg timers");
        assertEquals("Timer set saved: Egg timers", toastText());
        menu(R.id.manage_timer_sets);
        chooseItem("Open");
        chooseItem("Kitchen");
        // Reopening "Kitchen" brings back exactly the two timers saved before.
        assertEquals(2, MainActivity.myTimersList.size());
        assertEquals("Timer 2", title(timer(1)));
    }

    @Test
    public void timerSetsAreDeletedByMultiSelect_noneSelectedOrNoneThereSaySo() {
        launch();
        menu(R.id.manage_timer_sets);
        chooseItem("Delete");
        // Confirming the delete dialog with nothing ticked deletes no file and shows a toast.
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No timer set selected", toastText());

        menu(R.id.manage_timer_sets);
        chooseItem("Delete");
        Adapter sets = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        // Each click ticks one entry of the multi-choice list, so every set file is selected
        // before the confirm.
        for (int i = 0; i < sets.getCount(); i++) {
            pick(i);
        }
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, setsDir().list().length);

        menu(R.id.manage_timer_sets);
        chooseItem("Open");
        // With the folder empty, Open shows a two-line toast instead of a list; toastText joins
        // the lines with a newline.
        assertEquals("No timer sets\nSave the current timers as a set first.", toastText());
    }

    @Test
    public void theAboutDialogLinksToTheStore() {
        launch();
        menu(R.id.program_about2);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(about).getMessage().toString().contains("Countdown timers and a stopwatch"));
        // The about dialog's positive button opens the app's store page through an ACTION_VIEW
        // intent with a market: URI.
        button(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.nordania.stopwatch", store.getDataString());
    }

    @Test
    public void goingAwaySchedulesTheStartUpReceiverTwoSecondsBeforeTheFirstAlarm_comingBackCancelsIt() {
        launch();
        tap(timer(0));
        idle(10000);
        controller.pause();
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Started at 60000 ms and paused after 10000, the timer has about 50000 ms to go; the
        // receiver is due 2000 ms earlier, about 48000 ms from now.
        assertEquals(48000, timer(0).getTimeToAlarm() - 2000, 500);
        assertEquals(ShadowSystem.currentTimeMillis() + timer(0).getTimeToAlarm() - 2000, alarm.triggerAtTime);
        // The pending intent stored in the alarm targets startUpTimerReceiver.
        assertEquals(startUpTimerReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        controller.resume();
        // Resuming cancels the scheduled alarm, so none is left pending.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aRingingAlarmShowsTheStatusNotificationUntilItIsSilenced() {
        // The status preference is written before launch so the activity reads it on start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_key_status", true).commit();
        launch();
        tap(timer(0));
        // 60100 ms passes the 60000 ms countdown, with 100 ms more for the alarm's posted work to
        // run.
        idle(60100);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Welcome", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(timer(0));
        idle(100);
        // Silencing the alarm removes notification 1 after the posted work runs.
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void aHandWaveOverTheProximitySensorSilencesRingingAlarms() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_key_alarm_wave", true).commit();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The proximity sensor must be added before launch so the activity can find it. It is
        // listened to only while an alarm rings.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        launch();
        tap(timer(0));
        idle(60100);
        assertTrue(shadowOf(sensors).hasListener(activity, proximity));
        // A reading of 0 (near) followed, 200 ms later, by 5 (far) counts as a wave, and the wave
        // silences the alarm.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        idle(200);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertEquals(-1, timer(0).getRepeatAlarmTimer());
        idle(100);
        // Once nothing rings, the activity unregisters from the sensor.
        assertFalse(shadowOf(sensors).hasListener(activity, proximity));
    }

    @Test
    public void rotationKeepsTheTimersAndTheirState() throws Exception {
        launch();
        menu(R.id.add_timer);
        // Only the text is set; after the rebuild the title shows with its position as "Tea 2".
        timer(1).setTitleString("Tea");
        tap(timer(0));
        idle(10000);
        MainActivity before = activity;
        controller.recreate();
        activity = controller.get();
        idle(5000);
        assertEquals(2, MainActivity.myTimersList.size());
        assertEquals("Tea 2", title(timer(1)));
        assertTrue(timer(0).getTimerSettings().timerRunning);
        // 10000 ms before the rebuild and 5000 ms after it are taken off 60000, so about 45000 ms
        // is shown.
        assertEquals(45000, shown(timer(0)), 500);
        // The destroyed activity must leave no update posts in the queue, and the new one must
        // have exactly one, otherwise the digits would update twice as often.
        assertEquals(0, loops(before));
        assertEquals(1, loops(activity));
    }

    @Test
    public void backSendsTheAppToTheBackgroundWithTheTimersRunning() throws Exception {
        launch();
        tap(timer(0));
        // Back goes down and up as real key events; the activity must not finish, and the timer
        // keeps running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        idle(1000);
        assertTrue(timer(0).getTimerSettings().timerRunning);
        // away and back twice: still one update loop
        controller.pause().stop().restart().start().resume();
        controller.pause().stop().restart().start().resume();
        assertEquals(1, loops(activity));
    }

    // ---- the rules that the jobs rest on ----

    @Test
    public void timeStringsConvertBothWaysWithoutWrappingHours() {
        launch();
        // 1 h, 2 min and 5 s are 3600000 + 120000 + 5000 = 3725000 ms.
        assertEquals(3725000L, activity.timeStringToLong("01:02:05"));
        // 100 hours are 360000000 ms, and the hour field is not wrapped at 24 or 99.
        assertEquals(360000000L, activity.timeStringToLong("100:00:00"));
        // The 999 ms left over are cut off, not rounded up, so 3725999 still shows 01:02:05.
        assertEquals("01:02:05", activity.longToTimeString(3725999L));
        assertEquals("100:00:00", activity.longToTimeString(360000000L));
    }

    @Test
    public void aSetFileHoldingAForeignClassIsRefusedAndTheTimersStay() throws Exception {
        launch();
        // A serialized java.util.Date written as a set file must be refused when opened, and the
        // current timers must stay as they are.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(setsDir(), "Foreign.ser")))) {
            out.writeObject(new Date());
        }
        menu(R.id.manage_timer_sets);
        chooseItem("Open");
        chooseItem("Foreign");
        assertEquals("Failed to open the timer set", toastText());
        assertEquals(1, MainActivity.myTimersList.size());
        assertEquals("Welcome", title(timer(0)));
    }

    @Test
    public void aQuickSaveWithoutANameIsRefused() {
        launch();
        menu(R.id.manage_timer_sets);
        // Right after the first run no set is open, so the item reads "Quick save: " with no name.
        // The save fails and no file named ".ser" is written.
        chooseItem("Quick save: ");
        assertEquals("Failed to save the timer set: ", toastText());
        assertFalse(new File(setsDir(), ".ser").exists());
    }

    @Test
    public void theReadyMadeSetsLeaveAnExistingSetAlone() throws Exception {
        setsDir().mkdirs();
        File rice = new File(setsDir(), "Rice.ser");
        // A 3-byte Rice.ser is written before launch; writing the ready-made sets must keep it at
        // 3 bytes, while missing ones such as Barley.ser are written in full.
        Files.write(rice.toPath(), new byte[]{1, 2, 3});
        launch();
        assertEquals(3, rice.length());
        assertTrue(new File(setsDir(), "Barley.ser").length() > 3);
    }

    @Test
    public void theFirstAlarmIsTheNearestAboveTheMinimum() {
        launch();
        menu(R.id.add_timer);
        menu(R.id.add_timer);
        timer(1).setTimerValue(30000);
        timer(2).setTimerValue(12000);
        // While no timer runs there is no alarm time, so -1 comes back.
        assertEquals(-1, MainActivity.getFirstAlarmTime(0));
        menu(R.id.start_all_timers);
        // The three running timers are due in about 60000, 30000 and 12000 ms. With minimum 0 the
        // nearest, 12000, wins; with minimum 20000 that one is skipped and 30000 is next.
        assertEquals(timer(2).getTimeToAlarm(), MainActivity.getFirstAlarmTime(0));
        assertEquals(timer(1).getTimeToAlarm(), MainActivity.getFirstAlarmTime(20000));
    }

    @Test
    public void theStartUpReceiverReschedulesOnlyWhenTheAlarmIsMoreThanTwoSecondsAway_andRestartsAGoneApp() {
        launch();
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        timer(0).setTimerValue(10000);
        tap(timer(0));
        Context context = RuntimeEnvironment.getApplication();
        // The receiver is called directly; with about 10000 ms left, it schedules itself again at
        // about 8000 ms from now.
        new startUpTimerReceiver().onReceive(context, new Intent());
        assertEquals(ShadowSystem.currentTimeMillis() + timer(0).getTimeToAlarm() - 2000, alarms.getNextScheduledAlarm().triggerAtTime);
        idle(8500);
        // After 8500 ms about 1500 ms remain, which is not more than 2000, so no new alarm is
        // scheduled.
        new startUpTimerReceiver().onReceive(context, new Intent());
        assertNull(alarms.peekNextScheduledAlarm());

        MainActivity.thisActivity = null;
        // With no activity alive the receiver starts MainActivity; FLAG_ACTIVITY_NEW_TASK is
        // required because the start comes from a non-activity context.
        new startUpTimerReceiver().onReceive(context, new Intent());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void applyColoursIsRelayedBackAndRecoloursEveryTimer() {
        launch();
        menu(R.id.add_timer);
        menu(R.id.default_settings_for_timer);
        SettingsActivity settings = openSettings();
        // The colour is written straight into the preferences, so applying uses this value rather
        // than one picked in a dialog.
        MainActivity.myPrefs.edit().putString("pref_key_colortimer", "#CC0000").commit();
        click(screen(settings), "pref_key_applysettings");
        // Request code 111 stands for applying colours, and every timer's title must take the
        // colour.
        relay(settings, 111);
        assertEquals(Color.parseColor("#CC0000"), titleView(timer(0)).getCurrentTextColor());
        assertEquals(Color.parseColor("#CC0000"), titleView(timer(1)).getCurrentTextColor());
    }

    @Test
    public void troubleshootingIsRelayedBackAndClearsEverythingAfterTheConfirm() {
        launch();
        menu(R.id.add_timer);
        menu(R.id.default_settings_for_timer);
        SettingsActivity settings = openSettings();
        click(screen(settings), "pref_key_troubleshooting");
        // Request code 110 stands for troubleshooting, which brings up the "Clear everything"
        // confirm on the timers screen.
        relay(settings, 110);
        assertEquals("Clear everything", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        button(DialogInterface.BUTTON_POSITIVE);
        // The confirm finishes the activity and clears the preferences. The next launch behaves as
        // a first run again, with only the Welcome timer.
        assertTrue(activity.isFinishing());
        assertFalse(MainActivity.myPrefs.contains("pref_key_screenon"));
        controller.pause().stop().destroy();
        launch();
        assertEquals(1, MainActivity.myTimersList.size());
        assertEquals("Welcome", title(timer(0)));
    }

    // ---- helpers ----

    /** Starts the app as the launcher does; a first run rebuilds the activity, and its help dialog is closed. */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The 100 ms idle lets the first-run work posted at start run before the activity and its
        // dialog are read.
        idle(100);
        activity = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing is closed, so a dialog already dismissed is not pressed
        // again.
        if (dialog != null && dialog.isShowing()) {
            button(DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** Opens the settings screen that the timers screen started for a result. */
    private SettingsActivity openSettings() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The request code must be kept for returnFrom, since the result can only reach the timers
        // screen with it.
        settingsRequest = started.requestCode;
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    }

    private static PreferenceFragment screen(SettingsActivity settings) {
        // The settings screen's fragment sits in android.R.id.content.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The up arrow closes the settings screen, and its result comes back to the timers screen. */
    private void closeSettings(SettingsActivity settings) {
        // The home item is the action bar's up arrow.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        returnFrom(settings);
    }

    private void returnFrom(SettingsActivity settings) {
        // Passing on the result only makes sense once the settings screen has finished; idle(0)
        // then runs what the result posts.
        assertTrue(settings.isFinishing());
        shadowOf(activity).callOnActivityResult(settingsRequest, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle(0);
    }

    /** The settings screen's child closes at once with its code, which the settings screen relays back here. */
    private void relay(SettingsActivity settings, int code) {
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(code, started.requestCode);
        // Only create is called, because the child is expected to finish inside onCreate; the
        // assert checks that it did.
        SettingsActivity child = Robolectric.buildActivity(SettingsActivity.class, started.intent).create().get();
        assertTrue(child.isFinishing());
        screen(settings).onActivityResult(code, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The settings screen must put the child's code in its own result under "result" before it
        // goes back to the timers screen.
        assertEquals(code, shadowOf(settings).getResultIntent().getIntExtra("result", 0));
        returnFrom(settings);
    }

    /** The time that a timer shows, in milliseconds. */
    static long shown(MyCountDownTimer timer) {
        return millis(digits(timer));
    }

    /** Shown digits such as "00:01:00:00" in milliseconds. */
    static long millis(String digits) {
        String[] parts = digits.split(":");
        // Fields are hours, minutes, seconds and hundredths: "00:01:00:00" is ((0·60+1)·60+0)·1000
        // + 0·10 = 60000 ms.
        return ((Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 + Long.parseLong(parts[2])) * 1000 + Long.parseLong(parts[3]) * 10;
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due, including
        // delayed posts; idle(0) runs only what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** How many posts of the activity's update loop wait in the main queue. */
    static int loops(Activity activity) throws Exception {
        // The activity's own runnable is read, and messages are matched to it by identity, so
        // posts from other activities are not counted.
        Field runnable = activity.getClass().getDeclaredField("updateTimersRunnable");
        runnable.setAccessible(true);
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int loops = 0;
        // The queue is walked from its head message through each message's next link, up to null.
        for (Message message = (Message) head.get(getMainLooper().getQueue()); message != null; message = (Message) next.get(message)) {
            if (message.getCallback() == runnable.get(activity)) {
                loops++;
            }
        }
        return loops;
    }

    static MyCountDownTimer timer(int position) {
        // Each list entry keeps a reference to its timer's fragment.
        return MainActivity.myTimersList.get(position).fragmentRef;
    }

    static TextView titleView(MyCountDownTimer timer) {
        return timer.getView().findViewById(R.id.textView_timer_title);
    }

    private static String title(MyCountDownTimer timer) {
        return titleView(timer).getText().toString();
    }

    /** The digits as the timer shows them, e.g. "00:01:00:00". */
    static String digits(MyCountDownTimer timer) {
        LinearLayout row = timer.getView().findViewById(R.id.CountDownTimerView2);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // A digit slot may be a TextSwitcher, whose current child holds the shown text; other
            // children are plain TextViews, separators included.
            shown.append(((TextView) (child instanceof TextSwitcher ? ((TextSwitcher) child).getCurrentView() : child)).getText());
        }
        return shown.toString();
    }

    static int background(MyCountDownTimer timer) {
        // The cast fails if the timer's background is not a plain ColorDrawable.
        return ((ColorDrawable) timer.getView().getBackground()).getColor();
    }

    static void tap(MyCountDownTimer timer) {
        timer.getView().performClick();
    }

    private void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        // idle(0) lets any dialog or work posted by the menu item appear before the next step.
        idle(0);
    }

    private static void longPress(MyCountDownTimer timer, String item) {
        // The long press must be handled, and its menu must then list the item.
        assertTrue(timer.getView().performLongClick());
        chooseItem(item);
    }

    /** Clicks the list item of the latest dialog whose text starts with this. */
    static void chooseItem(String item) {
        // A dialog shown through a post is only there after this idle.
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(dialog).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matching by prefix lets "Quick save: " match an item that also carries a set name.
            // If nothing matches, an AssertionError names the missing item.
            if (items.getItem(i).toString().startsWith(item)) {
                shadowOf(dialog).clickOnItem(i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    private static void pick(int position) {
        // Clicks by position in the latest dialog's list; for a multi-choice list, each click
        // toggles that entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle(0);
    }

    private static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(0);
    }

    private static void click(PreferenceFragment screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle(0);
    }

    static File setsDir() {
        // Set files live in the TimeBoss folder on external storage, named <set name>.ser.
        return new File(Environment.getExternalStorageDirectory(), "TimeBoss");
    }

    private static View toastView() {
        return ShadowToast.getLatestToast().getView();
    }

    private static String toastText() {
        TextView main = toastView().findViewById(R.id.myToastMessage);
        TextView sub = toastView().findViewById(R.id.myToastMessageSub);
        // The second line counts only when its view is visible, and then it is joined with a
        // newline.
        return main.getText() + (sub.getVisibility() == View.VISIBLE ? "\n" + sub.getText() : "");
    }

    /** The sound pool of the activity's player, which the alarms play through. */
    private SoundPool soundPool() throws Exception {
        // The chain goes activity field mySoundPlayer, then that player's soundPool field; the
        // shadow of this pool records which sounds were played.
        Field player = MainActivity.class.getDeclaredField("mySoundPlayer");
        player.setAccessible(true);
        Field pool = mysoundplayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(player.get(activity));
    }

    private boolean keepsScreenOn() {
        // Reads the window flag that the screen-on preference sets or clears.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private LinearLayout mainLayout() {
        return (LinearLayout) activity.findViewById(R.id.mainLinearLayout);
    }
}
