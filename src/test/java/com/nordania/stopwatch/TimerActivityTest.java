/*
 * Opens the stopwatch the way a user does, from the timers screen's action bar. It drives the
 * stopwatch with touch-down events on its two buttons, volume keys, long presses on the log and
 * menu clicks. Time passes through the idle helper, and each test reads back the button labels,
 * the log text and the digits on screen, allowing 500 ms of slack for timing. The checks cover
 * laps listed newest first, stopping and resuming, a reset to zero, state kept across a recreate,
 * saving the log to a dated file and the message shown when the save fails.
 */
package com.nordania.stopwatch;

import static com.nordania.stopwatch.MainActivityTest.chooseItem;
import static com.nordania.stopwatch.MainActivityTest.idle;
import static com.nordania.stopwatch.MainActivityTest.loops;
import static com.nordania.stopwatch.MainActivityTest.millis;
import static com.nordania.stopwatch.MainActivityTest.setsDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {

    /**
     * Kept so that tests can recreate the activity as on a rotation.
     */
    private ActivityController<TimerActivity> controller;
    /**
     * Replaced after each recreate, and every helper reads its views from this instance.
     */
    private TimerActivity stopwatch;

    /** The stopwatch opens from the timers screen's action bar. */
    @Before
    public void open() {
        MainActivity timers = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // The startup dialog on the timers screen is dismissed first.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(MainActivity.thisActivity).clickMenuItem(R.id.action_stopwatch);
        // The stopwatch is built from the intent the timers screen actually sent.
        controller = Robolectric.buildActivity(TimerActivity.class, shadowOf(MainActivity.thisActivity).getNextStartedActivity()).setup();
        stopwatch = controller.get();
        idle(0);
    }

    @Test
    public void startLapStopAndResetByButtonsAndVolumeKeys_theLogListsNewestFirst() {
        // Start turns the start button into Stop and the reset button into Lap.
        press(R.id.buttonStart);
        assertEquals("Stop", label(R.id.buttonStart));
        assertEquals("Lap", label(R.id.buttonReset));
        idle(5000);
        assertEquals(5000, millis(digits()), 500);
        // While running, the reset button records a lap at about 5 s.
        press(R.id.buttonReset);
        idle(2000);
        // Volume down also records a lap, at about 7 s, which is 2 s after the first.
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // Log lines are separated by CRLF with the newest on top, each giving the total time and
        // then the lap time since the previous mark.
        String[] laps = log().split("\r\n");
        assertEquals(2, laps.length);
        assertTrue(laps[0].matches("00:00:0[67]:\\d\\d    lap 00:00:0[12]:\\d\\d"));
        assertTrue(laps[1].matches("00:00:0[45]:\\d\\d    lap 00:00:0[45]:\\d\\d"));

        // Volume up stops the watch, restores the labels and adds a third log line.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("Start", label(R.id.buttonStart));
        assertEquals("Reset", label(R.id.buttonReset));
        assertEquals(3, log().split("\r\n").length);
        String stoppedAt = digits();
        // While stopped, the digits do not move.
        idle(1000);
        assertEquals(stoppedAt, digits());
        press(R.id.buttonStart);
        // Starting again resumes from about 7 s, so one more second shows about 8 s.
        idle(1000);
        assertEquals(8000, millis(digits()), 500);

        // The first press stops the running watch, and only then does the second button act as
        // Reset, clearing both the digits and the log.
        press(R.id.buttonStart);
        press(R.id.buttonReset);
        assertEquals("00:00:00:00", digits());
        assertEquals("", log());
        press(R.id.buttonStart);
        idle(1000);
        // After a reset, the count begins from zero.
        assertEquals(1000, millis(digits()), 500);
    }

    @Test
    public void rotationKeepsTheLogTheTimeTheRunningStateAndTheLastLap() throws Exception {
        press(R.id.buttonStart);
        idle(3000);
        press(R.id.buttonReset);
        // The log holds one lap at about 3 s, taken before the recreate.
        String log = log();
        TimerActivity before = stopwatch;
        controller.recreate();
        stopwatch = controller.get();
        // The recreated activity keeps running, so 3 s before plus 1 s after show about 4 s.
        idle(1000);
        assertEquals(log, log());
        assertEquals("Stop", label(R.id.buttonStart));
        assertEquals(4000, millis(digits()), 500);
        // The destroyed instance must leave no update loop behind, as counted by loops.
        assertEquals(0, loops(before));
        idle(1000);
        press(R.id.buttonReset);
        // The next lap, at about 5 s, is measured from the lap at 3 s, which shows the last lap
        // survived the recreate.
        assertTrue(log().split("\r\n")[0].matches("00:00:0[45]:\\d\\d    lap 00:00:0[12]:\\d\\d"));

        // a reset stopwatch stays at zero through a rotation
        press(R.id.buttonStart);
        press(R.id.buttonReset);
        // A recreate after a reset shows zeros, and a start then counts from zero, not from the
        // time before the reset.
        controller.recreate();
        stopwatch = controller.get();
        assertEquals("00:00:00:00", digits());
        press(R.id.buttonStart);
        idle(1000);
        assertEquals(1000, millis(digits()), 500);
    }

    @Test
    public void theLogIsSavedAndAppendedToTheDaysFile_orTheDialogSaysItFailed() throws Exception {
        press(R.id.buttonStart);
        idle(2000);
        press(R.id.buttonReset);
        shadowOf(stopwatch).clickMenuItem(R.id.save_stopwatch2);
        // The file name carries today's date, so every save on one day goes to the same file.
        String name = "StopWatch-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt";
        assertEquals("The log was saved to\n" + name, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Saving again through the long-press menu appends rather than overwrites, so the file
        // then holds two "Stopwatch log: " headers.
        longPressLog("Save log");
        String saved = new String(Files.readAllBytes(new File(setsDir(), name).toPath()), StandardCharsets.UTF_8);
        assertEquals(2, saved.split("Stopwatch log: ").length - 1);
        assertTrue(saved.contains(log()));

        // a file where the folder should be: the log cannot be written
        for (File file : setsDir().listFiles()) {
            file.delete();
        }
        setsDir().delete();
        Files.write(setsDir().toPath(), new byte[0]);
        shadowOf(stopwatch).clickMenuItem(R.id.save_stopwatch2);
        assertEquals("The log could not be saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theLogIsClearedFromItsLongPressMenuOrTheActionBar() {
        press(R.id.buttonStart);
        // Start then Lap, so the log has a line to clear.
        press(R.id.buttonReset);
        longPressLog("Clear log");
        assertEquals("", log());
        // The watch is still running, so this adds a lap line for the action bar item to clear.
        press(R.id.buttonReset);
        shadowOf(stopwatch).clickMenuItem(R.id.clear_stopwatch2);
        assertEquals("", log());
    }

    @Test
    public void theAboutDialogShows_andTheBackItemsReturnToTheTimers() {
        shadowOf(stopwatch).clickMenuItem(R.id.program_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About", shadowOf(about).getTitle());
        assertEquals("Visit Google Play", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(stopwatch.isFinishing());
        // action_timer finishes the stopwatch.
        shadowOf(stopwatch).clickMenuItem(R.id.action_timer);
        assertTrue(stopwatch.isFinishing());
        // The finishing flag is cleared so the second item is checked on its own.
        shadowOf(stopwatch).resetIsFinishing();
        shadowOf(stopwatch).clickMenuItem(R.id.start_timer_activity);
        assertTrue(stopwatch.isFinishing());
    }

    @Test
    public void longTimesShowUnwrappedHoursAndHundredths() {
        // 3723456 ms splits into 1 h, 2 min, 3 s and 45 hundredths, and 100 hours stays unwrapped.
        assertEquals("01:02:03:45", stopwatch.convertLongToTime(3723456));
        assertEquals("100:00:00:00", stopwatch.convertLongToTime(360000000));
    }

    /** A finger down on the button, as the stopwatch reacts to it. */
    private void press(int buttonId) {
        Button button = (Button) stopwatch.findViewById(buttonId);
        // Only ACTION_DOWN is sent, with no ACTION_UP, so an ordinary click listener would not
        // fire and the buttons are checked through their touch-down handling.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    private void key(int keyCode) {
        // Only a key-down event is sent.
        stopwatch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void longPressLog(String item) {
        // performLongClick returns true only if a long-click handler took the press, and the item
        // is then picked from the menu that opened.
        assertTrue(stopwatch.findViewById(R.id.textViewLogTime1).performLongClick());
        chooseItem(item);
    }

    private String label(int buttonId) {
        return ((Button) stopwatch.findViewById(buttonId)).getText().toString();
    }

    private String log() {
        // trim drops surrounding whitespace, so an empty log reads as "".
        return ((TextView) stopwatch.findViewById(R.id.textViewLogTime1)).getText().toString().trim();
    }

    /** The digits as the stopwatch shows them, e.g. "00:00:05:12". */
    private String digits() {
        // The hour, minute and second digits sit in TextSwitchers, while the separators and the
        // hundredths are plain TextViews.
        int[] ids = {R.id.textSwitcher_h1_, R.id.textView_dots1, R.id.textSwitcher_m1_, R.id.textSwitcher_m2_, R.id.textView_dots2,
                R.id.textSwitcher_s1_, R.id.textSwitcher_s2_, R.id.textView_dots3, R.id.textView_ms_};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            Object view = stopwatch.findViewById(id);
            // For a switcher only the child currently shown counts, and ShadowRealViewAnimator
            // makes that child the one setText wrote.
            shown.append(((TextView) (view instanceof TextSwitcher ? ((TextSwitcher) view).getCurrentView() : view)).getText());
        }
        return shown.toString();
    }
}
