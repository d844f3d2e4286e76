/*
 * Tests one MyCountDownTimer at a time, each hosted as a fragment on the timers screen by
 * hosted(), except the wrapping test, which uses the screen's own list. Time moves only through
 * pass, which advances the shadow clock without idling the main looper. Each test therefore calls
 * updateTimerValue itself to make the timer read the clock, sound, count down its repeats and run
 * its complete response. After each step the tests check the shown digits, the running flag, the
 * time to alarm, the repeat count left and the background colour.
 */
package com.nordania.stopwatch;

import static com.nordania.stopwatch.MainActivityTest.background;
import static com.nordania.stopwatch.MainActivityTest.digits;
import static com.nordania.stopwatch.MainActivityTest.idle;
import static com.nordania.stopwatch.MainActivityTest.shown;
import static com.nordania.stopwatch.MainActivityTest.tap;
import static com.nordania.stopwatch.MainActivityTest.timer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import com.nordania.stopwatch.TimerSettings.counterType;
import com.nordania.stopwatch.TimerSettings.onCompleteResponse;
import com.nordania.stopwatch.TimerSettings.onTapResponse;
import com.nordania.stopwatch.TimerSettings.repeatAlarm;
import com.nordania.stopwatch.TimerSettings.timerSound;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The rules of one timer. A timer that the test drives itself is hosted on the timers screen like
 * the others, but outside the screen's list, so that only the test calls its updateTimerValue.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCountDownTimerTest {

    /**
     * The timers screen that hosts every timer built by hosted.
     */
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // The tests keep the instance that MainActivity.thisActivity holds after startup, not the
        // one the controller returned.
        activity = (MainActivity) MainActivity.thisActivity;
        // Startup shows a dialog, since getLatestAlertDialog is used without a null check, and it
        // is dismissed before any test runs.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @Test
    public void millisecondsSplitIntoUnwrappedHoursMinutesSecondsAndHundredths() {
        // A one-minute length, which setTimer then overrides for what is shown.
        MyCountDownTimer timer = hosted(60000);
        // 3723456 ms is 3600000 + 120000 + 3000 + 456, that is 1 h, 2 min, 3 s and 456 ms, of
        // which the hundredths show 45 with the last digit dropped.
        timer.setTimer(3723456);
        assertEquals("01:02:03:45", digits(timer));
        // 360000000 ms is exactly 100 hours, and the hour field grows to three digits rather than
        // wrapping.
        timer.setTimer(360000000);
        assertEquals("100:00:00:00", digits(timer));
        // A negative value shows as zero.
        timer.setTimer(-500);
        assertEquals("00:00:00:00", digits(timer));
    }

    @Test
    public void updatesReportTheSoundTheRingingAndTheEnd_andNothingWhenDetached() {
        // A timer never attached to a screen reports {-1, 0, 10} from an update.
        assertArrayEquals(new int[]{-1, 0, 10}, new MyCountDownTimer().updateTimerValue());
        MyCountDownTimer timer = hosted(1000);
        timer.setSoundBehavior(timerSound.honk);
        timer.setRepeatAlarm(repeatAlarm.x1);
        timer.timerStart();
        // Right after a start, with no time passed, nothing sounds, so the first element is -1.
        assertArrayEquals(new int[]{-1, 0, 0}, timer.updateTimerValue());
        pass(1000);
        // At exactly 1000 ms the timer has run out, and the first element turns to 1 for the
        // sound.
        assertArrayEquals(new int[]{1, 0, 0}, timer.updateTimerValue());
        // x1 sounds once: no alarm is left ringing
        assertEquals(-1, timer.getRepeatAlarmTimer());
        assertEquals(Color.TRANSPARENT, background(timer));

        timer.setRepeatAlarm(repeatAlarm.x3);
        timer.timerStart();
        pass(1000);
        timer.updateTimerValue();
        // For x3, the count left after the first sounding is 7.
        assertEquals(7, timer.getRepeatAlarmTimer());
        // The update straight after the end sounds nothing, but the last element switches to 1
        // while the alarm keeps ringing.
        assertArrayEquals(new int[]{-1, 0, 1}, timer.updateTimerValue());
        for (int i = 0; i < 6; i++) {
            // Each 2900 ms step brings one repeat, and the six here plus the one below make seven,
            // the count reported above.
            pass(2900);
            assertArrayEquals(new int[]{1, 0, 1}, timer.updateTimerValue());
        }
        pass(2900);
        // The last repeat reports 2 in the last element, and the background is back to
        // transparent.
        assertArrayEquals(new int[]{1, 0, 2}, timer.updateTimerValue());
        assertEquals(Color.TRANSPARENT, background(timer));
    }

    @Test
    public void repeatsComeFurtherApartTheMoreHaveSounded() {
        MyCountDownTimer timer = hosted(1000);
        timer.setRepeatAlarm(repeatAlarm.x5);
        timer.setSoundBehavior(timerSound.chimes);
        timer.timerStart();
        pass(1000);
        timer.updateTimerValue();
        // x5 starts with 31 repeats left after the first sounding.
        assertEquals(31, timer.getRepeatAlarmTimer());
        long[] gaps = new long[28];
        // The inner loop advances 100 ms at a time until an update reports a sound, so gaps[i] is
        // the time from one sounding to the next, in 100 ms steps.
        for (int i = 0; i < gaps.length; i++) {
            do {
                pass(100);
                gaps[i] += 100;
            } while (timer.updateTimerValue()[0] < 0);
        }
        // The gaps come in steps: 0 to 6 are 2900 ms, 7 to 14 are 5100 ms, 15 to 26 are 10100 ms,
        // and 27 is 30100 ms.
        assertEquals(2900, gaps[0]);
        assertEquals(2900, gaps[6]);
        assertEquals(5100, gaps[7]);
        assertEquals(5100, gaps[14]);
        assertEquals(10100, gaps[15]);
        assertEquals(10100, gaps[26]);
        assertEquals(30100, gaps[27]);
    }

    @Test
    public void eachOnCompleteResponseActsOnTheTimer() {
        // Each timer here is a fresh ten-second one, updated once at the moment it ran out;
        // restart runs it again from the full 10000 ms.
        MyCountDownTimer restart = completed(onCompleteResponse.restart);
        assertTrue(restart.getTimerSettings().timerRunning);
        assertEquals(10000, restart.getTimeToAlarm());

        MyCountDownTimer reset = completed(onCompleteResponse.reset);
        assertFalse(reset.getTimerSettings().timerRunning);
        // reset stops the timer and shows the full time again, leaving the alarm colour as
        // background.
        assertEquals("00:00:10:00", digits(reset));
        assertEquals(MainActivity.colorAlarm, background(reset));

        MyCountDownTimer countUp = completed(onCompleteResponse.count_up);
        // count_up keeps running upward from zero, so 2000 ms after the end it shows two seconds.
        pass(2000);
        countUp.updateTimerValue();
        assertTrue(countUp.getTimerSettings().timerRunning);
        assertEquals("00:00:02:00", digits(countUp));

        MyCountDownTimer nothing = completed(onCompleteResponse.nothing);
        // nothing stops the timer at zero.
        assertFalse(nothing.getTimerSettings().timerRunning);
        assertEquals("00:00:00:00", digits(nothing));
    }

    @Test
    public void startNextPreviousAndFirstWrapAroundTheList() {
        shadowOf(activity).clickMenuItem(R.id.add_timer);
        shadowOf(activity).clickMenuItem(R.id.add_timer);
        // Lets the screen handle the two menu clicks before timer(i) looks the timers up.
        idle(0);
        for (int i = 0; i < 3; i++) {
            timer(i).setTimerValue(1000 * (i + 1));
        }
        timer(0).setCompleteBehavior(onCompleteResponse.start_prev);
        // Timer 0 runs out after 1000 ms, and start_prev from the first timer wraps to the last
        // one, timer 2.
        tap(timer(0));
        idle(1100);
        assertTrue(timer(2).getTimerSettings().timerRunning);
        timer(2).setCompleteBehavior(onCompleteResponse.start_next);
        // Timer 2 started near 1000 ms and runs out near 4000 ms, and start_next from the last
        // timer wraps back to timer 0.
        idle(3000);
        assertTrue(timer(0).getTimerSettings().timerRunning);
        timer(0).setCompleteBehavior(onCompleteResponse.nothing);
        timer(1).setCompleteBehavior(onCompleteResponse.start_first);
        // Timer 0, restarted near 4000 ms, stops near 5000 ms with nothing, while timer 1 runs
        // 2000 ms from about 4100 ms.
        tap(timer(1));
        idle(1100);
        // At about 5200 ms timer 0 is stopped, so a later start can only come from timer 1's
        // start_first.
        assertFalse(timer(0).getTimerSettings().timerRunning);
        idle(1000);
        // Timer 1 ran out near 6100 ms and started the first timer.
        assertTrue(timer(0).getTimerSettings().timerRunning);
    }

    @Test
    public void aNewRepeatSettingCarriesOverTheRepeatsAlreadySounded() {
        MyCountDownTimer timer = hosted(1000);
        timer.setRepeatAlarm(repeatAlarm.x5);
        // Sets the count left to 30, one below the 31 that x5 begins with, as if one repeat had
        // sounded.
        timer.getTimerSettings().repeatAlarmTimer = 30;
        timer.setRepeatAlarm(repeatAlarm.x3);
        // Switching to x3 keeps that one sounded repeat, so 7 minus 1 gives 6.
        assertEquals(6, timer.getRepeatAlarmTimer());
        timer.setRepeatAlarm(repeatAlarm.x5);
        timer.setRepeatAlarm(repeatAlarm.x1);
        // x1 leaves no repeats, whatever was set before, and drops the ringing background.
        assertEquals(-1, timer.getRepeatAlarmTimer());
        assertEquals(Color.TRANSPARENT, background(timer));
    }

    @Test
    public void flippingTheCountDirectionKeepsTheShownTime_runningAndStopped() {
        MyCountDownTimer running = hosted(60000);
        running.timerStart();
        pass(10000);
        // 10 s into a 60 s count down the timer shows 50000 ms, and after the flip that same 50000
        // shows and then grows.
        running.setCountBehavior(counterType.count_up);
        running.updateTimerValue();
        assertEquals(50000, shown(running));
        pass(1000);
        running.updateTimerValue();
        // One more second counts up to 51000 rather than down.
        assertEquals(51000, shown(running));

        MyCountDownTimer stopped = hosted(60000);
        stopped.timerStart();
        pass(10000);
        stopped.timerStop();
        // When the direction is flipped while stopped, the restart still begins from the shown
        // 50000.
        stopped.setCountBehavior(counterType.count_up);
        stopped.timerStart();
        stopped.updateTimerValue();
        assertEquals(50000, shown(stopped));
    }

    @Test
    public void aStartAfterAResetOrAfterTheTimeRanOutBeginsFromTheFullTime() {
        MyCountDownTimer timer = hosted(60000);
        timer.timerStart();
        pass(10000);
        timer.timerStop();
        timer.timerStart();
        // A stop followed by a start resumes from what was left.
        assertEquals(50000, timer.getTimeToAlarm());
        // After a reset, the next start takes the whole set time.
        timer.timerReset(true);
        timer.timerStart();
        assertEquals(60000, timer.getTimeToAlarm());

        // stopped past zero before an update saw it run out
        pass(70000);
        // 70 s into a 60 s timer no update has run, so the end was never seen, yet a stop and
        // start still begins again from 60000.
        timer.timerStop();
        timer.timerStart();
        assertEquals(60000, timer.getTimeToAlarm());
    }

    @Test
    public void tapResponsesRestartResetOrDoNothing() {
        MyCountDownTimer timer = hosted(60000);
        timer.setTapBehavior(onTapResponse.restart);
        timer.timerStart();
        pass(10000);
        // restart brings the time to alarm back to the full 60000 while the timer keeps running.
        timer.userPressedTimer();
        assertEquals(60000, timer.getTimeToAlarm());

        timer.setTapBehavior(onTapResponse.reset);
        // reset stops the timer and shows the set time, and a second tap with the same response
        // starts it again.
        timer.userPressedTimer();
        assertFalse(timer.getTimerSettings().timerRunning);
        assertEquals("00:01:00:00", digits(timer));
        timer.userPressedTimer();
        assertTrue(timer.getTimerSettings().timerRunning);

        timer.setTapBehavior(onTapResponse.nothing);
        // nothing leaves the running timer as it is.
        timer.userPressedTimer();
        assertTrue(timer.getTimerSettings().timerRunning);
    }

    /** Moves the clock on without running the screen's update loop. */
    private static void pass(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    /** A timer of this length on the timers screen, outside its list. */
    private MyCountDownTimer hosted(long setTime) {
        MyCountDownTimer timer = MyCountDownTimer.newInstance(99, 100);
        // A fresh TimerSettings with only the set time changed, so every other field keeps its
        // default.
        TimerSettings settings = new TimerSettings();
        settings.timerSetTime = setTime;
        timer.setTimerSettings(settings);
        activity.getFragmentManager().beginTransaction().add(R.id.fragment_1, timer).commit();
        // Attaches the fragment at once, so its views exist when the test calls setTimer or
        // updateTimerValue straight after.
        activity.getFragmentManager().executePendingTransactions();
        return timer;
    }

    /** A ten-second timer with this response that has just run out. */
    private MyCountDownTimer completed(onCompleteResponse response) {
        MyCountDownTimer timer = hosted(10000);
        timer.setCompleteBehavior(response);
        timer.timerStart();
        pass(10000);
        // The one update at exactly the end makes the timer run its complete response.
        timer.updateTimerValue();
        return timer;
    }
}
