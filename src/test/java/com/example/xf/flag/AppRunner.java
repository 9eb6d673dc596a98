package com.example.xf.flag;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.example.xf.flag.activity.BaseActivity;
import com.example.xf.flag.activity.FlagItemEditActivity;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.util.MyThreadExecuter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does and waits for its background work (MyThreadExecuter
 * runs real threads that post back to the main looper).
 */
public final class AppRunner {

    private AppRunner() {
    }

    /** Resolves MAIN/LAUNCHER from the manifest and launches it; the host has created the Application first. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws Exception {
        // A launch is a new process: the broadcast bus, the list of open screens and the task
        // executor start empty (Robolectric keeps the statics of the app and the support library
        // from test to test).
        clear(LocalBroadcastManager.class, "mInstance");
        clear(MyThreadExecuter.class, "executer");
        BaseActivity.activityList = null;
        // The app's folder was fixed by the first launch of the JVM; as on a device, it lies in
        // the external storage, which the app's FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(new File(Constants.APP_FILE_PATH).getParentFile().toPath());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(cls, intent);
        return controller.setup();
    }

    private static void clear(Class<?> cls, String staticField) throws Exception {
        Field field = cls.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Builds the activity that {@code from} started last from the intent it started it with, as
     * the system would, and runs it to the resumed state.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> Next<T> next(Activity from) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("no activity started");
        }
        Class<T> cls = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
        return new Next<>(from, started.intent, started.requestCode, Robolectric.buildActivity(cls, started.intent).setup());
    }

    /** An activity started by another, with the request code it was started for. */
    public static final class Next<T extends Activity> {
        public final Activity from;
        public final Intent intent;
        public final int requestCode;
        public final ActivityController<T> controller;
        public final T activity;

        Next(Activity from, Intent intent, int requestCode, ActivityController<T> controller) {
            this.from = from;
            this.intent = intent;
            this.requestCode = requestCode;
            this.controller = controller;
            this.activity = controller.get();
        }

        /** Hands the result this activity set back to the one that started it, as the system does when it finishes. */
        public void returnResult() {
            shadowOf(from).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the main screen's add button and types the title into the edit form it opens. */
    public static Next<FlagItemEditActivity> openAddForm(Activity main, String title) throws Exception {
        main.findViewById(R.id.btn_add_flag).performClick();
        Next<FlagItemEditActivity> edit = next(main);
        ((EditText) edit.activity.findViewById(R.id.et_flag_title_edit)).setText(title);
        return edit;
    }

    /** Picks the edit form's start time through its date dialog and then its time dialog. */
    public static void pickStartTime(Activity edit, Calendar time) {
        edit.findViewById(R.id.tv_flaginfo_start_time).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a pattern through the given cells (0-8, row by row) of the 3x3 gesture lock. */
    public static void drawPattern(View lock, int... cells) {
        // Cells sit 100dp apart around the view's centre (30dp radius, 40dp gaps).
        float pitch = 100 * lock.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            float x = lock.getWidth() / 2f + (cell % 3 - 1) * pitch;
            float y = lock.getHeight() / 2f + (cell / 3 - 1) * pitch;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            lock.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
