package com.teltario.backuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltario.backuprestore.activity.BackupRestoreFrontDoor;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.device.Device;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** Test driver: starts the program from its launcher activity on the device stand-in and waits for its work. */
public final class Phone {
    private Phone() {
    }

    /** A fresh phone with the launcher activity started on it (EULA on a first run). */
    public static BackupRestoreFrontDoor launch() {
        Device.setUp();
        return launchAgain();
    }

    /** Starts the launcher activity again on the same phone. */
    public static BackupRestoreFrontDoor launchAgain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BackupRestoreFrontDoor door = Robolectric.buildActivity(BackupRestoreFrontDoor.class, launch).setup().get();
        settle();
        return door;
    }

    /** First launch, the EULA accepted: the main screen with its list loaded. */
    public static MainActivity2 launchToMain() {
        return acceptEula(launch());
    }

    /** Accepts the EULA that the front door shows on a first run: the main screen it opens. */
    public static MainActivity2 acceptEula(BackupRestoreFrontDoor door) {
        AlertDialog eula = (AlertDialog) dialog();
        CheckBox agree = eula.findViewById(R.id.eula_agree_checkbox);
        agree.setEnabled(true);
        agree.setChecked(true);
        click(eula, DialogInterface.BUTTON_POSITIVE);
        return follow(door, MainActivity2.class);
    }

    /** Starts the activity that {@code from} started last, as the phone would, and returns it. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
        settle();
        return c.get();
    }

    /** The dialog shown last. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        settle();
    }

    public static void click(View view) {
        view.performClick();
        settle();
    }

    /** Runs the main looper and waits for the background tasks (loaders, AsyncTasks) until all is quiet. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 3000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle() && !programThreadRuns()) {
                quiet++;
            } else {
                quiet = 0;
            }
            // also between quiet passes: a task just handed to a pool thread counts as active only once it runs
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether another thread, such as one the program started itself, is running the program's code. */
    private static boolean programThreadRuns() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread() || t.getKey().getState() != Thread.State.RUNNABLE) continue;
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().startsWith("com.teltario.backuprestore.")) return true;
            }
        }
        return false;
    }

    /** The texts of the shown TextViews under {@code v}, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
