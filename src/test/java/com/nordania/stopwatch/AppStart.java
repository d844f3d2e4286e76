package com.nordania.stopwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric, its host here; run by the README's start command, not by its
 * test command. It does what Android does: launches the timers screen, lets its main looper run,
 * then opens the stopwatch through the action bar's item as a user would. For each screen it saves
 * a PNG of the window (with any dialog shown over it) under target/ and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity timers = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A first run rebuilds the activity: the timers screen is the one MainActivity now holds.
        timers = MainActivity.thisActivity;
        show("timers", timers);
        // The user closes the help dialog of a first run before using the action bar.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }

        shadowOf(timers).clickMenuItem(R.id.action_stopwatch);
        Intent intent = shadowOf(timers).getNextStartedActivity();
        Activity stopwatch = Robolectric.buildActivity(TimerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        show("stopwatch", stopwatch);
    }

    private static void show(String name, Activity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        System.out.println("== " + name + " screen (" + activity.getClass().getSimpleName() + ")");
        printTexts(window);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View dialogWindow = dialog.getWindow().getDecorView();
                System.out.println("== dialog");
                printTexts(dialogWindow);
                canvas.save();
                canvas.translate((window.getWidth() - dialogWindow.getWidth()) / 2f, (window.getHeight() - dialogWindow.getHeight()) / 2f);
                dialogWindow.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: target/" + name + ".png)");
    }

    /** Prints each visible text on a line of its own; a horizontal row's texts share one line. */
    private static void printTexts(View view) {
        String texts = texts(view, view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL);
        if (!texts.trim().isEmpty()) {
            System.out.println(texts);
        }
    }

    private static String texts(View view, boolean oneLine) {
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            return "  " + ((TextView) view).getText();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (oneLine) {
                    texts.append(texts(child, true).trim()).append(' ');
                } else {
                    printTexts(child);
                }
            }
        }
        return oneLine ? "  " + texts.toString().trim() : "";
    }
}
