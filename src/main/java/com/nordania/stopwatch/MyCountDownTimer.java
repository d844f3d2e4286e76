/*
 * Shows one timer as animated digits (hours, minute digits, second digits) plus hundredths,
 * counting down from a set time or up from it. All of its state lives in one TimerSettings object.
 * The start, stop, reset and restart methods only move timerStartTime, timerElapsedTime and the
 * running and reset flags. Each updateTimerValue call works out the value from those fields,
 * redraws the digits, fires the end-of-timer response and drives the repeating alarm, and returns
 * what sound and action to take. Methods that touch views rely on fields that onCreateView
 * assigns, so they must not run before it.
 */
package com.nordania.stopwatch;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nordania.stopwatch.TimerSettings.counterType;
import com.nordania.stopwatch.TimerSettings.onCompleteResponse;
import com.nordania.stopwatch.TimerSettings.onTapResponse;
import com.nordania.stopwatch.TimerSettings.repeatAlarm;
import com.nordania.stopwatch.TimerSettings.timerSound;

import java.util.Locale;

/**
 * The fragment owns one timer's display and its TimerSettings; the alarm's active state is carried
 * by repeatAlarmTimer, where -1 means no alarm.
 */
public class MyCountDownTimer extends Fragment {

    /**
     * Used as the context menu group id and, when showTimerID is set, appended to the title.
     */
    private int MyFragmentID = 0;
    private RelativeLayout relativeLayout;
    private LinearLayout linearLayout;
    /**
     * Counter text size in pixels, since every setTextSize call uses COMPLEX_UNIT_PX; the title
     * and top margin are derived from it.
     */
    private int textSizeCounter;
    private TextView myTextView_timer_title;

    /**
     * Index 0 is hours (two digits), 1 and 2 are tens and units of minutes, 3 and 4 are tens and
     * units of seconds; hundredths use the plain TextView below, so they change without animation.
     */
    private TextSwitcher timerSwitchers[] = new TextSwitcher[5];
    private TextView timerSwitcher_ms;
    private TextView timerTextView_dots1;
    private TextView timerTextView_dots2;
    private TextView timerTextView_dots3;
    /**
     * The single state store; getTimerSettings hands out this same object, so a caller's changes
     * to it act on this timer directly.
     */
    private TimerSettings myTimerSettings = new TimerSettings();
    private View root;
    /**
     * Pixel paddings and margin added to the computed title margin.
     */
    static final int paddingLeft = 10;
    static final int paddingTop = 0;
    static final int textTitleMargin = 0;
    static final int paddingBottom = 0;

    /**
     * Last drawn hours, minutes and seconds; setTimer compares against them so only changed digits
     * get new text and animate.
     */
    private int hours_old;
    private int minutes_old;
    private int seconds_old;
    Activity thisActivity;

    /**
     * Arguments go in a Bundle so the values survive the fragment being recreated; onCreate reads
     * them back.
     */
    public static MyCountDownTimer newInstance(int MyFragmentIDIN, int textSizeCounterIN) {
        MyCountDownTimer fragmentRef = new MyCountDownTimer();
        Bundle args = new Bundle();
        args.putInt("MyFragmentIDIN", MyFragmentIDIN);
        args.putInt("textSizeCounterIN", textSizeCounterIN);
        fragmentRef.setArguments(args);
        return fragmentRef;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments returns null for a fragment not built through newInstance, so this line
        // expects that factory; missing keys fall back to 0.
        MyFragmentID = getArguments().getInt("MyFragmentIDIN", 0);
        textSizeCounter = getArguments().getInt("textSizeCounterIN", 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.activity_my_count_down_timer,
                container, false);
        // Long-pressing the timer area opens the menu built in onCreateContextMenu.
        registerForContextMenu(root.findViewById(R.id.CountDownTimerView1));

        thisActivity = MainActivity.thisActivity;

        relativeLayout = (RelativeLayout) root.findViewById(R.id.CountDownTimerView1);
        linearLayout = (LinearLayout) root.findViewById(R.id.CountDownTimerView2);
        myTextView_timer_title = (TextView) root.findViewById(R.id.textView_timer_title);

        timerSwitchers[0] = (TextSwitcher) root.findViewById(R.id.timerSwitcher_h1);
        timerSwitchers[1] = (TextSwitcher) root.findViewById(R.id.timerSwitcher_m1);
        timerSwitchers[2] = (TextSwitcher) root.findViewById(R.id.timerSwitcher_m2);
        timerSwitchers[3] = (TextSwitcher) root.findViewById(R.id.timerSwitcher_s1);
        timerSwitchers[4] = (TextSwitcher) root.findViewById(R.id.timerSwitcher_s2);
        timerSwitcher_ms = (TextView) root.findViewById(R.id.timerSwitcher_ms);
        timerTextView_dots1 = (TextView) root.findViewById(R.id.timerTextView_dots1);
        timerTextView_dots2 = (TextView) root.findViewById(R.id.timerTextView_dots2);
        timerTextView_dots3 = (TextView) root.findViewById(R.id.timerTextView_dots3);


        // Title text is the counter size divided by 2.5 and truncated, e.g. 100 px gives 40 px.
        myTextView_timer_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((double)textSizeCounter/2.5));
        myTextView_timer_title.setTextColor(myTimerSettings.colorTimer);
        myTextView_timer_title.setPadding(paddingLeft, 0, 0, 0);
        // With showTimerID on, title "Timer" and ID 3 show "Timer 3"; a null or empty title is
        // shown as is, without the ID.
        if (myTimerSettings.showTimerID && !(myTimerSettings.timerTitleString==null) && !myTimerSettings.timerTitleString.isEmpty()) {
            myTextView_timer_title.setText(myTimerSettings.timerTitleString + " " + String.valueOf(MyFragmentID));
        } else {
            myTextView_timer_title.setText(myTimerSettings.timerTitleString);
        }
        myTextView_timer_title.setTypeface(Font.get(root.getContext(), "Roboto-Medium"));

        timerSwitcher_ms.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
        timerSwitcher_ms.setTextColor(myTimerSettings.colorTimerCounter);
        timerSwitcher_ms.setPadding(0, 0, 0, 0);
        timerSwitcher_ms.setTypeface(Font.get(root.getContext(), "Roboto-Thin"));

        timerTextView_dots1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
        timerTextView_dots2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
        timerTextView_dots3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
        timerTextView_dots1.setTextColor(myTimerSettings.colorTimerCounter);
        timerTextView_dots2.setTextColor(myTimerSettings.colorTimerCounter);
        timerTextView_dots3.setTextColor(myTimerSettings.colorTimerCounter);
        timerTextView_dots1.setTypeface(Font.get(root.getContext(), "Roboto-Thin"));
        timerTextView_dots2.setTypeface(Font.get(root.getContext(), "Roboto-Thin"));
        timerTextView_dots3.setTypeface(Font.get(root.getContext(), "Roboto-Thin"));
        timerTextView_dots1.setPadding(0, 0, 0, 0);
        timerTextView_dots2.setPadding(0, 0, 0, 0);
        timerTextView_dots3.setPadding(0, 0, 0, 0);

        timerTextView_dots1.setText(getString(R.string.timer_dots));
        timerTextView_dots2.setText(getString(R.string.timer_dots));
        timerTextView_dots3.setText(getString(R.string.timer_dots));

        // The cast requires the parent of linearLayout to give MarginLayoutParams; the top margin
        // leaves room for the title, e.g. a 90 px counter gives 30 px, and is 0 with no title.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
        if (myTimerSettings.timerTitleString==null || myTimerSettings.timerTitleString.isEmpty()) {
            params.topMargin = 0;
        } else {
            params.topMargin = textTitleMargin + textSizeCounter/3;
        }
        linearLayout.setLayoutParams(params);


        // Set up the TextSwitcher, which will manage the TextViews
        timerSwitchers[0].setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // Create a new TextView
                TextView t = new TextView(root.getContext());
                t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
                t.setTypeface(Font.get(root.getContext(), "Roboto-Thin"));
                t.setPadding(paddingLeft, 0, 0, 0);
                return t;
            }
        });

        timerSwitchers[0].setOutAnimation(root.getContext(), R.anim.push_up_out);
        timerSwitchers[0].setInAnimation(root.getContext(), R.anim.push_up_in);
        for (int iTmp=1; iTmp<5; iTmp++) {
            // Minute and second digit views start as "0", so a digit shows something before the
            // first setText.
            timerSwitchers[iTmp].setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    // Create a new TextView
                    TextView t = new TextView(root.getContext());
                    t.setText("0");
                    t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCounter);
                    t.setTypeface(Font.get(root.getContext(), "Roboto-Thin"));
                    t.setPadding(0, 0, 0, 0);
                    return t;
                }
            });
            timerSwitchers[iTmp].setOutAnimation(root.getContext(), R.anim.push_up_out);
            timerSwitchers[iTmp].setInAnimation(root.getContext(), R.anim.push_up_in);
        }
        for (int iTmp=0; iTmp<5; iTmp++) {
            // With false, children in the GONE state are left out of measuring.
            timerSwitchers[iTmp].setMeasureAllChildren(false);
        }


        // Placeholders only; the initTimer call below draws every digit and overwrites these.
        hours_old = 99;
        minutes_old = 99;
        seconds_old = 99;

        // Chooses what to show when the view is rebuilt: the set time if a reset is pending,
        // otherwise set plus or minus elapsed time, e.g. 60000 set and 15000 elapsed counting down
        // shows 00:00:45.00.
        if (myTimerSettings.timerRunning==false && myTimerSettings.timerResetOnStart) {
            initTimer(myTimerSettings.timerSetTime);
        } else {
            if (myTimerSettings.forceCountUp || myTimerSettings.CounterTypeValue==TimerSettings.counterType.count_up) {
                initTimer(myTimerSettings.timerSetTime + myTimerSettings.timerElapsedTime);
            } else {
                initTimer(myTimerSettings.timerSetTime - myTimerSettings.timerElapsedTime);
            }
        }

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPressedTimer();
            }
        });

        // Reapplies the alarm colors, so an alarm still active when the view is rebuilt stays
        // visible.
        setTimerBackground();
        return root;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                         ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // clear drops any items the superclass added; every item carries MyFragmentID as its
        // group, so a selection can be matched to this timer.
        menu.clear();
        menu.add(MyFragmentID, R.id.start_timer, 0, R.string.start_timer);
        menu.add(MyFragmentID, R.id.stop_timer, 0, R.string.stop_timer);
        menu.add(MyFragmentID, R.id.reset_timer, 0, R.string.reset_timer);
        menu.add(MyFragmentID, R.id.timer_settings, 0, R.string.timer_settings);
        menu.add(MyFragmentID, R.id.remove_timer, 0, R.string.remove_timer);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // No items are handled here; the result is whatever the superclass returns.
        return super.onContextItemSelected(item);
    }

    /**
     * Splits milliseconds into fields by subtracting each unit in turn, e.g. 3723456 gives 1 h, 2
     * min, 3 s and 456 ms, shown as 01, 0 2, 0 3 and 45 hundredths.
     */
    public void setTimer(long milliSeconds) {

        int hours = (int) (milliSeconds / (1000 * 60 * 60));
        milliSeconds = milliSeconds - (hours * 1000 * 60 * 60);
        int minutes = (int) ((milliSeconds / (1000 * 60)) % 60);
        milliSeconds = milliSeconds - (minutes * 1000 * 60);
        int seconds = (int) (milliSeconds / 1000) % 60;
        milliSeconds = milliSeconds - (seconds * 1000);
        milliSeconds = milliSeconds / 10;

        // Only the hundredths are clamped; a slightly negative input such as -500 gives 0 for
        // every field.
        if (milliSeconds < 0) {
            milliSeconds = 0;
        }

        // Hours are not limited to 24, and %02d widens for three digits.
        if (hours != hours_old) {
            timerSwitchers[0].setText(String.format(Locale.US, "%02d", hours));
        }
        // Each digit is compared by itself: going from 19 to 20 minutes changes both digits, while
        // going from 20 to 21 changes only the units digit, so only that one animates.
        if (minutes/10 != minutes_old/10) {
            timerSwitchers[1].setText(String.format(Locale.US, "%01d", minutes/10));
        }
        if (minutes%10 != minutes_old%10) {
            timerSwitchers[2].setText(String.format(Locale.US, "%01d", minutes%10));
        }
        if (seconds/10 != seconds_old/10) {
            timerSwitchers[3].setText(String.format(Locale.US, "%01d", seconds/10));
        }
        if (seconds%10 != seconds_old%10) {
            timerSwitchers[4].setText(String.format(Locale.US, "%01d", seconds%10));
        }


        // Hundredths are rewritten on every call, because this plain TextView has no animation to
        // spare.
        timerSwitcher_ms.setText(String.format(Locale.US, "%02d", milliSeconds));

        // Stored for the next call's comparison; initTimer also refreshes them, so both paths stay
        // consistent.
        hours_old = hours;
        minutes_old = minutes;
        seconds_old = seconds;

    }

    /**
     * Same breakdown as setTimer, but every digit is set whatever was shown before; used when the
     * view is built and by initTimerValue.
     */
    public void initTimer(long milliSeconds) {

        int hours = (int) (milliSeconds / (1000 * 60 * 60));
        milliSeconds = milliSeconds - (hours * 1000 * 60 * 60);
        int minutes = (int) ((milliSeconds / (1000 * 60)) % 60);
        milliSeconds = milliSeconds - (minutes * 1000 * 60);
        int seconds = (int) (milliSeconds / 1000) % 60;
        milliSeconds = milliSeconds - (seconds * 1000);
        milliSeconds = milliSeconds / 10;

        if (milliSeconds < 0) {
            milliSeconds = 0;
        }

        // update every digit regardless of the previously shown values
        timerSwitchers[0].setText(String.format(Locale.US, "%02d", hours));
        timerSwitchers[1].setText(String.format(Locale.US, "%01d", minutes/10));
        timerSwitchers[2].setText(String.format(Locale.US, "%01d", minutes%10));
        timerSwitchers[3].setText(String.format(Locale.US, "%01d", seconds/10));
        timerSwitchers[4].setText(String.format(Locale.US, "%01d", seconds%10));
        timerSwitcher_ms.setText(String.format(Locale.US, "%02d", milliSeconds));

        hours_old = hours;
        minutes_old = minutes;
        seconds_old = seconds;

    }

    /**
     * Copies field by field into the existing object rather than keeping the caller's instance, so
     * later changes to TimerSettingsIN do not reach this timer. No view is refreshed, so the
     * title, colors and digits change only once onCreateView or the matching setters run.
     */
    public void setTimerSettings(TimerSettings TimerSettingsIN) {

        myTimerSettings.repeatAlarmTimer = TimerSettingsIN.repeatAlarmTimer;
        myTimerSettings.vibratePhone = TimerSettingsIN.vibratePhone;
        myTimerSettings.lastAlarmTime = TimerSettingsIN.lastAlarmTime;
        myTimerSettings.CounterTypeValue = TimerSettingsIN.CounterTypeValue;
        myTimerSettings.OnCompleteResponseValue = TimerSettingsIN.OnCompleteResponseValue;
        myTimerSettings.OnTapResponseValue = TimerSettingsIN.OnTapResponseValue;
        myTimerSettings.TimerSoundValue = TimerSettingsIN.TimerSoundValue;
        myTimerSettings.repeatAlarmValue = TimerSettingsIN.repeatAlarmValue;
        myTimerSettings.VibrationOnValue = TimerSettingsIN.VibrationOnValue;
        myTimerSettings.timerTitleString = TimerSettingsIN.timerTitleString;
        myTimerSettings.colorTimer = TimerSettingsIN.colorTimer;
        myTimerSettings.colorTimerCounter = TimerSettingsIN.colorTimerCounter;
        myTimerSettings.showTimerID = TimerSettingsIN.showTimerID;
        myTimerSettings.timerSetTime = TimerSettingsIN.timerSetTime;
        myTimerSettings.timerRunning = TimerSettingsIN.timerRunning;
        myTimerSettings.timerResetOnStart = TimerSettingsIN.timerResetOnStart;
        myTimerSettings.forceCountUp = TimerSettingsIN.forceCountUp;
        myTimerSettings.timerStartTime = TimerSettingsIN.timerStartTime;
        myTimerSettings.timerElapsedTime = TimerSettingsIN.timerElapsedTime;

    }

    /**
     * Returns the live object, not a copy.
     */
    public TimerSettings getTimerSettings() {
        return myTimerSettings;
    }

    /**
     * Only stores the size; views that already exist keep their size until onCreateView builds
     * them again.
     */
    public void setTextSize(int textSizeCounterIN) {
        textSizeCounter = textSizeCounterIN;
    }

    /**
     * Touches the title view and layout, so it needs onCreateView to have run; it redoes both the
     * title text and the top margin that depends on it.
     */
    public void setTitleString(String inputString) {

        myTimerSettings.timerTitleString = inputString;

        if (myTimerSettings.showTimerID && !(myTimerSettings.timerTitleString==null) && !myTimerSettings.timerTitleString.isEmpty()) {
            myTextView_timer_title.setText(myTimerSettings.timerTitleString + " " + String.valueOf(MyFragmentID));
        } else {
            myTextView_timer_title.setText(myTimerSettings.timerTitleString);
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
        if (myTimerSettings.timerTitleString==null || myTimerSettings.timerTitleString.isEmpty()) {
            params.topMargin = 0;
        } else {
            params.topMargin = textTitleMargin + textSizeCounter/3;
        }
        linearLayout.setLayoutParams(params);

    }

    public String getTitleString() {
        return myTimerSettings.timerTitleString;
    }

    /**
     * Builds the same text the title view shows; a null title gives null.
     */
    public String getFullTitleString() {
        String returnString;
        if (myTimerSettings.showTimerID && !(myTimerSettings.timerTitleString==null) && !myTimerSettings.timerTitleString.isEmpty()) {
            returnString = myTimerSettings.timerTitleString + " " + String.valueOf(MyFragmentID);
        } else {
            returnString = myTimerSettings.timerTitleString;
        }
        return returnString;
    }

    public boolean getShowTimerID() {
        return myTimerSettings.showTimerID;
    }

    /**
     * Changes only the title text, because the top margin depends on whether there is a title, not
     * on the ID.
     */
    public void setShowTimerID(boolean setValue) {
        myTimerSettings.showTimerID = setValue;
        if ((!(myTimerSettings.timerTitleString==null) && !myTimerSettings.timerTitleString.isEmpty()) && myTimerSettings.showTimerID) {
            myTextView_timer_title.setText(myTimerSettings.timerTitleString + " " + String.valueOf(MyFragmentID));
        } else {
            myTextView_timer_title.setText(myTimerSettings.timerTitleString);
        }
    }

    /**
     * The background is refreshed along with the tap behavior.
     */
    public void setTapBehavior(onTapResponse setValue) {
        myTimerSettings.OnTapResponseValue = setValue;
        setTimerBackground();
    }

    /**
     * Any value above -1 counts as an active alarm: the title and digits turn white on
     * MainActivity.colorAlarm; otherwise the configured colors return on a transparent background.
     */
    public void setTimerBackground() {
        if (myTimerSettings.repeatAlarmTimer > -1) {
            myTextView_timer_title.setTextColor(Color.WHITE);
            updateTimerCounterColor(Color.WHITE);
            relativeLayout.setBackgroundColor(MainActivity.colorAlarm);
        } else {
            myTextView_timer_title.setTextColor(myTimerSettings.colorTimer);
            updateTimerCounterColor();
            relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public onTapResponse getTapBehavior() {
        return myTimerSettings.OnTapResponseValue;
    }

    public void setCompleteBehavior(onCompleteResponse setValue) {
        myTimerSettings.OnCompleteResponseValue = setValue;
    }

    public onCompleteResponse getCompleteBehavior() {
        return myTimerSettings.OnCompleteResponseValue;
    }

    public void setSoundBehavior(timerSound setValue) {
        myTimerSettings.TimerSoundValue = setValue;
    }

    public timerSound getSoundBehavior() {
        return myTimerSettings.TimerSoundValue;
    }

    public void setVibrateBehavior(int setValue) {
        myTimerSettings.VibrationOnValue = setValue;
    }

    public int getVibrateBehavior() {
        return myTimerSettings.VibrationOnValue;
    }

    /**
     * Reads and clears a one-shot flag: it returns true once for each request set by
     * updateTimerValue, and only while the fragment is attached.
     */
    public boolean timerVibrate() {
        boolean vibrated = false;

        if (isAdded() && myTimerSettings.vibratePhone) {
            myTimerSettings.vibratePhone = false;
            vibrated = true;
        }

        return vibrated;
    }

    public repeatAlarm getRepeatAlarm() {
        return myTimerSettings.repeatAlarmValue;
    }

    /**
     * Keeps the number of repeats already sounded when the repeat setting changes, e.g. 9 with 5
     * left means 4 sounded; switching to a count of 33 leaves 29, while switching to 1 gives -3. A
     * result below 1 clears the alarm and restores the background. An inactive alarm stays at -1.
     */
    public void setRepeatAlarm(repeatAlarm setValue) {
        int alarmElapsed = getAlarmRepeatValue() - myTimerSettings.repeatAlarmTimer;
        myTimerSettings.repeatAlarmValue = setValue;
        if (myTimerSettings.repeatAlarmTimer > 0) {
            myTimerSettings.repeatAlarmTimer = getAlarmRepeatValue() - alarmElapsed;
        }
        if (myTimerSettings.repeatAlarmTimer < 1) {
            myTimerSettings.repeatAlarmTimer = -1;
            myTimerSettings.vibratePhone = false;
            setTimerBackground();
        }
    }

    public int getRepeatAlarmTimer() {
        return myTimerSettings.repeatAlarmTimer;
    }

    /**
     * While running, the start time is mirrored around now so the shown value holds and then moves
     * the other way. For example, a set time of 60000 started 10000 ms ago shows 50000 counting
     * down; the new start of now+10000 also shows 60000-10000 = 50000 counting up. While stopped,
     * negating the elapsed time keeps set±elapsed the same. forceCountUp is not considered.
     */
    public void setCountBehavior(counterType setValue) {
        if (myTimerSettings.CounterTypeValue != setValue) {
            myTimerSettings.CounterTypeValue = setValue;
            if (myTimerSettings.timerRunning) {
                myTimerSettings.timerStartTime = 2 * System.currentTimeMillis() - myTimerSettings.timerStartTime;
            } else {
                myTimerSettings.timerElapsedTime = -myTimerSettings.timerElapsedTime;
            }
        }
    }

    public counterType getCountBehavior() {
        return myTimerSettings.CounterTypeValue;
    }

    public void setTimerColor(int colorInt) {
        myTimerSettings.colorTimer = colorInt;
        setTimerBackground();
    }

    public int getTimerColor() {
        return myTimerSettings.colorTimer;
    }

    public void setTimerCounterColor(int colorInt) {
        myTimerSettings.colorTimerCounter = colorInt;
        updateTimerCounterColor();
    }

    public int getTimerCounterColor() {
        return myTimerSettings.colorTimerCounter;
    }

    /**
     * Reapplies the stored counter color, used when an alarm ends.
     */
    private void updateTimerCounterColor() {
        updateTimerCounterColor(myTimerSettings.colorTimerCounter);
    }

    /**
     * Colors both children of each switcher, so a digit keeps the color after its next switch; the
     * getChildCount check guards the second child.
     */
    private void updateTimerCounterColor(int myTimerCounterColor) {

        for (int iTmp=0; iTmp<5; iTmp++) {
            TextView myTextView = (TextView) timerSwitchers[iTmp].getChildAt(0);
            myTextView.setTextColor(myTimerCounterColor);
            if (timerSwitchers[iTmp].getChildCount()>1) {
                TextView myTextView1 = (TextView) timerSwitchers[iTmp].getChildAt(1);
                myTextView1.setTextColor(myTimerCounterColor);
            }
        }

        timerSwitcher_ms.setTextColor(myTimerCounterColor);
        timerTextView_dots1.setTextColor(myTimerCounterColor);
        timerTextView_dots2.setTextColor(myTimerCounterColor);
        timerTextView_dots3.setTextColor(myTimerCounterColor);
    }

    public void setFragmentID(int setValue) {
        MyFragmentID = setValue;
    }

    public int getFragmentID() {
        return MyFragmentID;
    }

    /**
     * Returns the configured set time, not the value currently shown.
     */
    public long getTimerValue() {
        return myTimerSettings.timerSetTime;
    }

    /**
     * Acts only on a changed value: the new time is drawn, the timer stops and a reset is marked,
     * and timerReset(true) also clears an active alarm.
     */
    public void setTimerValue(long setValue) {

        if (myTimerSettings.timerSetTime != setValue) {
            myTimerSettings.timerSetTime = setValue;
            setTimer(setValue);
            myTimerSettings.timerRunning = false;
            timerReset(true);
        }
    }

    /**
     * Sets the time and draws every digit without comparing or clearing the alarm; the elapsed
     * time and reset flag stay as they are.
     */
    public void initTimerValue(long setValue) {

        myTimerSettings.timerSetTime = setValue;
        initTimer(setValue);
        myTimerSettings.timerRunning = false;
    }

    /**
     * Resumes by backdating the start, so that now minus start equals the elapsed time. For
     * example, paused after 15000 ms of a 60000 ms countdown, it sets start to now-15000 and the
     * countdown continues from 45000. A pending reset first zeroes the elapsed time. A countdown
     * with a set time of 0 or less never starts.
     */
    public void timerStart() {
        if (myTimerSettings.timerRunning==false) {
            if (myTimerSettings.forceCountUp || myTimerSettings.CounterTypeValue==TimerSettings.counterType.count_up) {
                if (myTimerSettings.timerResetOnStart) {
                    myTimerSettings.timerResetOnStart = false;
                    myTimerSettings.forceCountUp = false;
                    myTimerSettings.timerStartTime = System.currentTimeMillis();
                    myTimerSettings.timerElapsedTime = 0;
                }
                myTimerSettings.timerRunning = true;
                myTimerSettings.timerStartTime = System.currentTimeMillis() - myTimerSettings.timerElapsedTime;
            } else if (myTimerSettings.timerSetTime > 0) {
                if (myTimerSettings.timerResetOnStart) {
                    myTimerSettings.timerResetOnStart = false;
                    myTimerSettings.forceCountUp = false;
                    myTimerSettings.timerStartTime = System.currentTimeMillis();
                    myTimerSettings.timerElapsedTime = 0;
                }
                myTimerSettings.timerRunning = true;
                // When the elapsed time already covers the set time, the countdown starts over
                // from the full set time instead of expiring at once.
                if ((myTimerSettings.timerSetTime - myTimerSettings.timerElapsedTime)<=0) {
                    myTimerSettings.timerStartTime = System.currentTimeMillis();
                } else {
                    myTimerSettings.timerStartTime = System.currentTimeMillis() - myTimerSettings.timerElapsedTime;
                }
            } else {
                myTimerSettings.timerRunning = false;
            }
        }
    }

    /**
     * Only an alarm that still has repeats left is cleared; lastAlarmTime is stamped so the repeat
     * interval counts from now.
     */
    public void clearAlarm() {
        if (myTimerSettings.repeatAlarmTimer>0) {
            myTimerSettings.repeatAlarmTimer = -1;
            myTimerSettings.vibratePhone = false;
            myTimerSettings.lastAlarmTime = System.currentTimeMillis();
            setTimerBackground();
        }
    }

    /**
     * Saves the elapsed time for timerStart to resume from; clearing the reset flag makes the next
     * start continue rather than begin again.
     */
    public void timerStop() {
        if (myTimerSettings.timerRunning) {
            myTimerSettings.timerRunning = false;
            myTimerSettings.timerElapsedTime = System.currentTimeMillis() - myTimerSettings.timerStartTime;
            myTimerSettings.timerResetOnStart = false;
        }
    }

    /**
     * Marks a pending reset so the next start zeroes the elapsed time. updateTimerValue passes
     * false here, so the alarm that just went off keeps repeating.
     */
    public void timerReset(boolean clearAlarm) {
        setTimer(myTimerSettings.timerSetTime);
        myTimerSettings.timerRunning = false;
        myTimerSettings.timerResetOnStart = true;
        myTimerSettings.forceCountUp = false;
        if (clearAlarm && myTimerSettings.repeatAlarmTimer > 0) {
            myTimerSettings.repeatAlarmTimer = -1;
            myTimerSettings.vibratePhone = false;
            myTimerSettings.lastAlarmTime = System.currentTimeMillis();
            setTimerBackground();
        }
    }

    /**
     * Starts again from the full set time and keeps running, except a countdown with no time set,
     * which stays stopped.
     */
    public void timerRestart() {
        myTimerSettings.timerStartTime = System.currentTimeMillis();
        setTimer(myTimerSettings.timerSetTime);
        if (myTimerSettings.timerSetTime <= 0 && myTimerSettings.CounterTypeValue!=TimerSettings.counterType.count_up) {
            myTimerSettings.timerRunning = false;
        } else {
            myTimerSettings.timerRunning = true;
        }
        myTimerSettings.forceCountUp = false;
    }

    /**
     * While the alarm has repeats left, a tap only dismisses it; otherwise the tap response
     * decides what happens.
     */
    public void userPressedTimer() {

        if (myTimerSettings.repeatAlarmTimer>0) {
            myTimerSettings.repeatAlarmTimer = -1;
            myTimerSettings.vibratePhone = false;
            myTimerSettings.lastAlarmTime = System.currentTimeMillis();
            setTimerBackground();
        } else {
            switch (myTimerSettings.OnTapResponseValue) {
                case startstop:
                    if (myTimerSettings.timerRunning) {
                        timerStop();
                    } else {
                        timerStart();
                    }
                    break;
                case restart:
                    timerRestart();
                    break;
                // With reset, a tap on a running timer stops and resets it, and a tap on a stopped
                // timer starts it again from the full set time.
                case reset:
                    if (myTimerSettings.timerRunning) {
                        timerReset(true);
                    } else {
                        timerRestart();
                    }
                    break;
            }
        }
    }

    /**
     * Maps the repeat setting to a count; any value not listed gives 0.
     */
    private int getAlarmRepeatValue() {
        int alarmRepeatValue = 0;
        switch (myTimerSettings.repeatAlarmValue) {
            case x1:
                alarmRepeatValue = 1;
                break;
            case x3:
                alarmRepeatValue = 9;
                break;
            case x5:
                alarmRepeatValue = 33;
                break;
            case x10:
                alarmRepeatValue = 143;
                break;
            case x30:
                alarmRepeatValue = 2903;
                break;
            case inf:
                alarmRepeatValue = 99999;
                break;
        }
        return alarmRepeatValue;
    }

    /**
     * Returns -1 unless this is a running countdown with a set time. Otherwise it gives set minus
     * time since start, which can be 0 or negative if the end passed before updateTimerValue
     * handled it.
     */
    public long getTimeToAlarm() {
        long returnValue = -1;

        if (myTimerSettings.timerRunning && !myTimerSettings.forceCountUp && myTimerSettings.CounterTypeValue!=TimerSettings.counterType.count_up && myTimerSettings.timerSetTime > 0) {
            returnValue = myTimerSettings.timerSetTime - System.currentTimeMillis() + myTimerSettings.timerStartTime;
        }

        return returnValue;
    }

    // updates the timer value and returns [soundToPlay, action, retcode]
    public int[] updateTimerValue() {

        // The array holds a sound ordinal or -1, an action (0 none, 1 next, 2 previous, 3 first),
        // and a code: 0 idle, 1 alarm active or a repeat sounded, 2 repeats just ran out, 10 not
        // attached.
        int[] returnValue;

        // When not attached, the timer state is left untouched and nothing is drawn.
        if (!isAdded()) {
            // return code explained - [soundToPlay, action, retcode]
            returnValue = new int[]{-1, 0, 10};
            return returnValue;
        }

        // return code explained - [soundToPlay, action, retcode]
        returnValue = new int[]{-1, 0, 0};

        if (myTimerSettings.repeatAlarmTimer>=0) {
            returnValue[2] = 1;
        }

        // check if the repeated alarm has to go off again
        int timerAlarmRepeat = getAlarmRepeatValue();
        // The more repeats have sounded, the longer the wait between them. For example, a count of
        // 143 starts at 141 after expiry, giving 2 sounded and a 2857 ms wait; at 126 left, 17
        // have sounded, so the wait is 10000 ms.
        int alarmRepeatsSounded = timerAlarmRepeat - myTimerSettings.repeatAlarmTimer;
        int alarmRepeatIntervalMillis;
        if (alarmRepeatsSounded < 9) {
            alarmRepeatIntervalMillis = 2857;
        } else if (alarmRepeatsSounded < 17) {
            alarmRepeatIntervalMillis = 5000; //5s
        } else if (alarmRepeatsSounded < 29) {
            alarmRepeatIntervalMillis = 10000; //10s
        } else {
            alarmRepeatIntervalMillis = 30000; //30s
        }
        // A repeat fires only once the interval has passed since the last sound; it requests sound
        // and vibration and counts down. When the count drops below 1, the alarm ends, the
        // background is restored and the code becomes 2.
        if ((myTimerSettings.repeatAlarmTimer>0) && (System.currentTimeMillis() - myTimerSettings.lastAlarmTime) > alarmRepeatIntervalMillis) {
            returnValue[2] = 1;
            if (myTimerSettings.TimerSoundValue != TimerSettings.timerSound.none) {
                returnValue[0] = myTimerSettings.TimerSoundValue.ordinal();
            }
            if (myTimerSettings.VibrationOnValue==1) {
                myTimerSettings.vibratePhone = true;
            }
            myTimerSettings.repeatAlarmTimer = myTimerSettings.repeatAlarmTimer - 1;
            myTimerSettings.lastAlarmTime = System.currentTimeMillis();
            if (myTimerSettings.repeatAlarmTimer<1) {
                myTimerSettings.repeatAlarmTimer = -1;
                setTimerBackground();
                returnValue[2] = 2;
            }
        }

        // check if timer counter needs to be updated
        if (myTimerSettings.timerRunning) {

            // Counting up shows set time plus time since start. After a count_up completion the
            // start is now+set, so this shows the overtime from 0, e.g. 5000 ms after the end it
            // shows 5000.
            if (myTimerSettings.forceCountUp || myTimerSettings.CounterTypeValue==TimerSettings.counterType.count_up) {
                // show the timer value plus the time since last start
                setTimer(myTimerSettings.timerSetTime + System.currentTimeMillis() - myTimerSettings.timerStartTime);
            } else {

                // With no set time there is no countdown to draw.
                if (myTimerSettings.timerSetTime > 0) {
                    // show time remaining (timer value + timer start - current time)
                    setTimer(myTimerSettings.timerSetTime - System.currentTimeMillis() + myTimerSettings.timerStartTime);
                }

                // Ticks are discrete, so the end is detected on the first call at or past zero;
                // the slightly negative value just drawn shows as zero.
                if ((myTimerSettings.timerSetTime - System.currentTimeMillis() + myTimerSettings.timerStartTime)<=0) {

                    if (myTimerSettings.TimerSoundValue != TimerSettings.timerSound.none) {
                        returnValue[0] = myTimerSettings.TimerSoundValue.ordinal();
                    }
                    if (myTimerSettings.VibrationOnValue==1) {
                        myTimerSettings.vibratePhone = true;
                    }

                    // The repeat count minus 2 remains, e.g. 9 leaves 7, while 1 gives -1, which
                    // means no repeats and no alarm background. setTimerBackground must follow
                    // this assignment to see the new value.
                    myTimerSettings.repeatAlarmTimer = timerAlarmRepeat-2;
                    setTimerBackground();
                    // Stamping now makes the first repeat wait at least one interval.
                    myTimerSettings.lastAlarmTime = System.currentTimeMillis();
                    switch (myTimerSettings.OnCompleteResponseValue) {
                        case restart:
                            // The countdown begins again from the full set time at once.
                            myTimerSettings.timerStartTime = System.currentTimeMillis();
                            setTimer(myTimerSettings.timerSetTime);
                            if (myTimerSettings.timerSetTime > 0) {
                                myTimerSettings.timerRunning = true;
                            } else {
                                myTimerSettings.timerRunning = false;
                            }
                            myTimerSettings.forceCountUp = false;
                            break;
                        case reset:
                            // false keeps the alarm just started, so it still repeats after the
                            // reset.
                            timerReset(false);
                            break;
                        case count_up:
                            // Starting the clock set milliseconds in the future makes the count-up
                            // branch show 0 now and then the overtime.
                            myTimerSettings.forceCountUp = true;
                            myTimerSettings.timerStartTime = System.currentTimeMillis() + myTimerSettings.timerSetTime;
                            break;
                        // The action code tells the caller which timer to start; this one is reset
                        // and keeps its alarm.
                        case start_next:
                            returnValue[1] = 1;
                            timerReset(false);
                            break;
                        case start_prev:
                            returnValue[1] = 2;
                            timerReset(false);
                            break;
                        case start_first:
                            returnValue[1] = 3;
                            timerReset(false);
                            break;
                        // Any other response shows zero and stops without marking a reset.
                        default: //Stop
                            setTimer(0);
                            myTimerSettings.timerRunning = false;
                            break;
                    }
                }

            }

        }

        return returnValue;
    }

}
