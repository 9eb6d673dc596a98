/*
 * Drives the app through its own screens to add a flag with chosen reminder switches, then plays
 * the alarm manager by starting AlarmService from the PendingIntent the app scheduled, and checks
 * what follows: notifications, the pop-up alarm screen, vibration, ringing, drag gestures and the
 * stored occurrence state. addFlag must run before fire, and fire before nextStarted or
 * alarmScreen, because each reads what the step before left behind. The fields main, service,
 * start and fabClicked carry that state from step to step. tearDown destroys the service and every
 * controller recorded in screens, so that nothing outlives the test.
 */
package com.example.xf.flag;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.xf.flag.activity.AlarmActivity;
import com.example.xf.flag.activity.AlarmSettingActivity;
import com.example.xf.flag.activity.DetailMainFlagInfoActicity;
import com.example.xf.flag.activity.FlagItemEditActivity;
import com.example.xf.flag.activity.MainActivity;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.model.FlagInfoModelImp;
import com.example.xf.flag.service.AlarmService;
import com.example.xf.flag.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    /**
     * The Robolectric application, used to reach system service shadows and as the context handed
     * to FlagInfoModelImp.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers that tearDown takes down: main screens from addFlag and screens opened through
     * AppRunner.next or from a notification tap.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Main screen of the latest addFlag, whose action bar title and count text the tests wait on.
     */
    private Activity main;
    /**
     * Set by fire; null in any test that never fires an alarm.
     */
    private ServiceController<AlarmService> service;
    /**
     * Start time read from the edit form at minute precision, compared with alarm trigger times
     * truncated to the minute.
     */
    private long start;
    /**
     * Wall-clock time of the add-button tap, so a later tap on the main screen can wait until a
     * full second has passed.
     */
    private long fabClicked;

    /**
     * Optional hook run on the edit or reminder screen while addFlag is between its steps.
     */
    private interface Step {
        void run(Activity activity) throws Exception;
    }

    /**
     * Turning on only the notification and vibrate switches must still schedule an RTC_WAKEUP
     * alarm at the start minute aimed at AlarmService, with the flag id, trigger time and
     * occurrence order kept in preferences.
     */
    @Test
    public void reminderSwitchesAreSavedAndMainScreenSetsExactAlarm() throws Exception {
        addFlag("晨跑", "", null, s -> click(s, R.id.sc_send_notification, R.id.sc_vbrate));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Integer division drops the seconds, e.g. a trigger 125,000 ms past a minute boundary at
        // 0 becomes 120,000, which matches the minute-precision start.
        assertEquals(start, alarm.getTriggerAtMs() / 60000 * 60000);
        assertEquals(AlarmService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        long id = (long) CommonUtils.getPreference("alarm_main_flaginfo_id", "Long", 0L);
        assertEquals(alarm.getTriggerAtMs(), (long) CommonUtils.getPreference("alarm_main_flaginfo_time", "Long", 0L));
        // Order 0 is the flag's first occurrence, which has not yet passed.
        assertEquals(0, (int) CommonUtils.getPreference("alarm_main_flaginfo_order", "Int", -1));
        // Reads the flag back from storage to check that the switches were saved, not just shown.
        FlagInfo saved = new FlagInfoModelImp(app, null).getFlagInfo(id);
        assertTrue(saved.isSendNotification() && saved.isVibrate());
        assertFalse(saved.isPopAlarmLayout() || saved.isRing());
    }

    /**
     * A flag with only the notification switch on must post a notification and open no alarm
     * screen.
     */
    @Test
    public void firedAlarmSendsNotificationForNotificationOnlyFlag() throws Exception {
        addFlag("晨跑", "五公里", null, s -> click(s, R.id.sc_send_notification));
        fire();
        // The notification can appear after background work posts back to the main looper, so the
        // test loops until it is there.
        AppRunner.waitUntil(() -> notifications().size() == 1);
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("alarm", n.getChannelId());
        assertEquals("alarm", notifications().getNotificationChannels().get(0).getId());
        assertEquals("晨跑", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("五公里", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open the detail screen and mark it as coming from the
        // notification.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DetailMainFlagInfoActicity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notification", tap.getStringExtra("where_from"));
        // Builds the detail screen from the saved intent, as the system would on a tap, so its
        // title and note can be read.
        ActivityController<DetailMainFlagInfoActicity> screen = Robolectric.buildActivity(DetailMainFlagInfoActicity.class, tap).setup();
        screens.add(screen);
        Activity detail = screen.get();
        assertEquals("晨跑", text(detail, R.id.tv_flaginfo_title));
        assertEquals("五公里", text(detail, R.id.tv_flaginfo_note));
        // Nothing else is started, so no pop-up screen competes with the notification.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Pop-up flag: the alarm screen opens with the vibrate pattern, and a long downward drag
     * finishes the occurrence early.
     */
    @Test
    public void popUpAlarmOpensAlarmActivityAndDraggingDownFinishesOccurrence() throws Exception {
        addFlag("背单词", "", null, s -> click(s, R.id.sc_pop_alarm_layout, R.id.sc_vbrate));
        fire();
        Intent intent = nextStarted();
        // The service starts the screen from a non-activity context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK there.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // With if_screen_on_when_alarm left unset, no wake lock is taken; compare the test that
        // sets it.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        ActivityController<AlarmActivity> alarm = alarmScreen(intent);
        assertEquals("背单词", text(alarm.get(), R.id.tv_flaginfo_title));
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // Vibrator pattern: wait 0 ms, vibrate 500, pause 300, vibrate 500.
        assertArrayEquals(new long[]{0, 500, 300, 500}, vibrator.getPattern());

        // 400 px down passes the drag threshold, while the 20 px drag in the detail test does not,
        // so the threshold lies between the two.
        drag(alarm, 400);
        assertEquals("已提前完成", ShadowToast.getTextOfLatestToast());
        assertTrue(alarm.get().isFinishing());
        assertTrue(vibrator.isCancelled());
        // Reloads the occurrence from storage by id, time and order to see what the drag wrote.
        MainFlagInfo m = occurrence((MainFlagInfo) intent.getSerializableExtra("main_flaginfo"));
        assertTrue(m.isConfirmed() && m.isFinished() && m.getEndTime() > 0);
        assertEquals(1, new FlagInfoModelImp(app, null).getFlagInfo(m.getId()).getFinishedCount());
        // The main screen refreshes its count asynchronously after the finish.
        AppRunner.waitUntil(() -> "已完成1次, 目标1次".equals(text(main, R.id.tv_count)));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * The detail screen's state button opens the same alarm screen; dragging down finishes the
     * occurrence and dragging up takes the finish back.
     */
    @Test
    public void detailStateButtonConfirmsAndTakesBackAnOccurrence() throws Exception {
        addFlag("读书", "", null, null);
        AppRunner.waitUntil(() -> System.currentTimeMillis() - fabClicked > 1000); // the main screen drops taps within 1 s
        // Opens the detail screen through the card of the latest occurrence.
        main.findViewById(R.id.cv_latest_main_flaginfo).performClick();
        AppRunner.Next<DetailMainFlagInfoActicity> detail = AppRunner.next(main);
        screens.add(detail.controller);
        assertEquals("未开始", text(detail.activity, R.id.tv_state));

        detail.activity.findViewById(R.id.btn_state).performClick();
        AppRunner.Next<AlarmActivity> alarm = AppRunner.next(detail.activity);
        // A 20 px drag falls short, so the card springs back and the screen stays open.
        drag(alarm.controller, 20);
        assertFalse(alarm.activity.isFinishing());
        drag(alarm.controller, 400);
        assertEquals("已完成", text(detail.activity, R.id.tv_state));
        AppRunner.waitUntil(() -> "已完成1次, 目标1次".equals(text(main, R.id.tv_count)));

        detail.activity.findViewById(R.id.btn_state).performClick();
        alarm = AppRunner.next(detail.activity);
        // An upward drag on a finished occurrence undoes it, and the flag's finished count returns
        // to 0.
        drag(alarm.controller, -400);
        assertEquals("取消提前完成", ShadowToast.getTextOfLatestToast());
        assertEquals("未开始", text(detail.activity, R.id.tv_state));
        MainFlagInfo m = occurrence((MainFlagInfo) alarm.intent.getSerializableExtra("main_flaginfo"));
        assertFalse(m.isConfirmed() || m.isFinished());
        assertEquals(0, new FlagInfoModelImp(app, null).getFlagInfo(m.getId()).getFinishedCount());
        AppRunner.waitUntil(() -> "已完成0次, 目标1次".equals(text(main, R.id.tv_count)));
    }

    /**
     * Start 2 min ago, repeat count 3, interval 5: order 0 has already passed, so the alarm is set
     * for order 1 at start+5 min, and firing it moves the alarm to order 2 at start+10 min, which
     * is start + 600000.
     */
    @Test
    public void popUpsComeOneAtATimeWithEarlierUnconfirmedOnesAndTheNextAlarmIsSet() throws Exception {
        // Makes unconfirmed earlier occurrences pop up again, and asks for the screen to be woken
        // when the alarm fires.
        CommonUtils.savePreference("if_alarm_no_confirmed_again", "Boolean", true);
        CommonUtils.savePreference("if_screen_on_when_alarm", "Boolean", true);
        addFlag("喝水", "", e -> {
            Calendar start = Calendar.getInstance();
            start.add(Calendar.MINUTE, -2);
            AppRunner.pickStartTime(e, start);
        }, s -> {
            ((EditText) s.findViewById(R.id.et_repeat_count)).setText("3");
            ((EditText) s.findViewById(R.id.et_interval)).setText("5");
            click(s, R.id.sc_pop_alarm_layout);
        });
        assertEquals(1, (int) CommonUtils.getPreference("alarm_main_flaginfo_order", "Int", -1));
        fire();

        Intent first = nextStarted();
        assertEquals(1, ((MainFlagInfo) first.getSerializableExtra("main_flaginfo")).getOrder());
        // With the screen-on preference set, a wake lock was created and has already been
        // released.
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertEquals(start + 600000, next.getTriggerAtMs() / 60000 * 60000);
        assertEquals(2, (int) CommonUtils.getPreference("alarm_main_flaginfo_order", "Int", -1));
        // Only one pop-up is started; the unconfirmed order 0 waits until this one closes.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Closing the first pop-up brings up order 0, which was never confirmed.
        drag(alarmScreen(first), 400);
        Intent second = nextStarted();
        MainFlagInfo earlier = (MainFlagInfo) second.getSerializableExtra("main_flaginfo");
        assertEquals(0, earlier.getOrder());
        // The service keeps running while an earlier occurrence is still waiting to be shown.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // An upward drag on that earlier occurrence confirms it as not done, and the service then
        // stops itself.
        drag(alarmScreen(second), -400);
        assertEquals("未完成", ShadowToast.getTextOfLatestToast());
        MainFlagInfo m = occurrence(earlier);
        assertTrue(m.isConfirmed());
        assertFalse(m.isFinished());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * A private flag's notification hides its title and note, opens the main screen, and vibrates
     * even though the vibrate switch was never turned on.
     */
    @Test
    public void privateNotificationIsGenericAndVibrates() throws Exception {
        // The edit form's visible menu item is clicked to make the flag private.
        addFlag("秘密计划", "不可说", e -> shadowOf(e).clickMenuItem(R.id.visible), s -> click(s, R.id.sc_send_notification));
        fire();
        AppRunner.waitUntil(() -> notifications().size() == 1);
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("有一条私密事件正在进行", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("点击进入应用", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertArrayEquals(new long[]{0, 500, 300, 500},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    /**
     * With ring on, the chosen ringtone loops and vibrate_strategy 1 gives a long single pulse;
     * pressing back stops both.
     */
    @Test
    public void alarmActivityRingsAndVibratesLongByPreferenceAndBackStopsBoth() throws Exception {
        String tone = "content://media/internal/audio/media/7";
        // Registers the tone with the shadow player: 600,000 ms long, prepared with no delay, so
        // playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone), new ShadowMediaPlayer.MediaInfo(600000, 0));
        final MediaPlayer[] players = new MediaPlayer[1];
        // Captures the player the alarm screen creates, since the test has no other handle on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0] = player);
        CommonUtils.savePreference("selected_ringtone", "String", tone);
        CommonUtils.savePreference("vibrate_strategy", "Int", 1);
        addFlag("起床", "", null, s -> click(s, R.id.sc_pop_alarm_layout, R.id.sc_vbrate, R.id.sc_ring));
        fire();
        ActivityController<AlarmActivity> alarm = alarmScreen(nextStarted());
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // Pattern {0, 60000}: vibrate at once for a full minute, unlike the default short double
        // pulse.
        assertArrayEquals(new long[]{0, 60000}, vibrator.getPattern());
        MediaPlayer player = players[0];
        assertEquals(tone, shadowOf(player).getSourceUri().toString());
        assertTrue(player.isPlaying() && player.isLooping());

        alarm.get().onBackPressed();
        close(alarm);
        assertTrue(vibrator.isCancelled());
        // END is the state after release, so the player was freed, not only paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * On the reminder screen, vibrate and ring follow the pop-up switch, a repeat count of 0 is
     * refused, and with no switch on no alarm is set.
     */
    @Test
    public void reminderRulesOfTheSettingScreen() throws Exception {
        addFlag("无提醒", "", null, s -> {
            View vibrate = s.findViewById(R.id.sc_vbrate);
            View ring = s.findViewById(R.id.sc_ring);
            assertFalse(vibrate.isEnabled() || ring.isEnabled());
            click(s, R.id.sc_pop_alarm_layout);
            assertTrue(vibrate.isEnabled() && ring.isEnabled());
            click(s, R.id.sc_pop_alarm_layout);
            assertFalse(vibrate.isEnabled() || ring.isEnabled());
            EditText repeat = (EditText) s.findViewById(R.id.et_repeat_count);
            // Typing 0 is rejected at once with a toast, and the field is cleared.
            repeat.setText("0");
            assertEquals("至少为1次!", ShadowToast.getTextOfLatestToast());
            assertEquals("", repeat.getText().toString());
            // The interval is disabled while the repeat count is empty.
            assertFalse(s.findViewById(R.id.et_interval).isEnabled());
            repeat.setText("1");
        });
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /**
     * Animations off, as the device's developer option sets them: the alarm card bobs without
     * end, and idling the main looper would never finish; drags then settle at once.
     */
    @Before
    public void animationsOff() {
        ValueAnimator.setDurationScale(0);
    }

    /** Ends what the test started, so its receivers do not hear the next test's broadcasts. */
    @After
    public void tearDown() {
        // Null when the test never called fire.
        if (service != null) {
            service.destroy();
        }
        // Runs each screen through the later lifecycle steps in the order the system would.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /** Adds a flag the app's way: FAB, the edit form, its alarm menu and the reminder screen. */
    private void addFlag(String title, String note, Step onEdit, Step onSetting) throws Exception {
        // launch clears app and support-library statics first, so each test starts as a fresh
        // process.
        ActivityController<Activity> mainScreen = AppRunner.launch();
        screens.add(mainScreen);
        main = mainScreen.get();
        // The empty-list title shows that the main screen has finished loading its data.
        AppRunner.waitUntil(() -> "最近没事儿了".equals(((AppCompatActivity) main).getSupportActionBar().getTitle()));
        main.findViewById(R.id.btn_add_flag).performClick();
        fabClicked = System.currentTimeMillis();
        AppRunner.Next<FlagItemEditActivity> edit = AppRunner.next(main);
        ((EditText) edit.activity.findViewById(R.id.et_flag_title_edit)).setText(title);
        ((EditText) edit.activity.findViewById(R.id.et_flag_note_edit)).setText(note);
        if (onEdit != null) {
            onEdit.run(edit.activity);
        }
        // The alarm menu item opens the reminder settings screen.
        shadowOf(edit.activity).clickMenuItem(R.id.alarm);
        AppRunner.Next<AlarmSettingActivity> setting = AppRunner.next(edit.activity);
        if (onSetting != null) {
            onSetting.run(setting.activity);
        }
        shadowOf(setting.activity).clickMenuItem(R.id.finish);
        // Hands the reminder choices back to the edit form before its start time is read.
        setting.returnResult();
        // Parsed at minute precision, which is why the tests compare triggers rounded down to the
        // minute.
        start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text(edit.activity, R.id.tv_flaginfo_start_time)).getTime();
        shadowOf(edit.activity).clickMenuItem(R.id.finish);
        edit.returnResult();
        // The title changes once the new flag is listed as an upcoming one.
        AppRunner.waitUntil(() -> "即将到来".equals(((AppCompatActivity) main).getSupportActionBar().getTitle()));
        // Drops activities started while adding, so nextStarted sees only what the alarm starts.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Taps the views in the given order; switches toggle on each tap, so clicking one twice turns
     * it back off.
     */
    private static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /**
     * Builds the alarm screen from the service's intent; it is closed through drag or close, not
     * by tearDown.
     */
    private static ActivityController<AlarmActivity> alarmScreen(Intent intent) {
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup();
    }

    /** Drags the alarm card by dy pixels and lets the release animation run out. */
    private static void drag(ActivityController<AlarmActivity> alarm, float dy) {
        View card = alarm.get().findViewById(R.id.cv_alarm);
        long t = SystemClock.uptimeMillis();
        // Down, move and up all carry the same time, at x 100, moving from y 500 to 500+dy; a
        // positive dy drags down.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 500 + dy, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500 + dy, 0));
        // Animations have zero duration, so one idle runs the release and any finish it triggers.
        shadowOf(Looper.getMainLooper()).idle();
        // Only a finished screen is closed; after a short drag the screen must stay usable.
        if (alarm.get().isFinishing()) {
            close(alarm);
        }
    }

    /** Takes a finished alarm screen down as the system does. */
    private static void close(ActivityController<AlarmActivity> alarm) {
        alarm.pause().stop().destroy();
        // Runs what the teardown posted to the main looper, such as stopping sound or vibration or
        // the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up the stored occurrence by the same id, time and order key the intent carried.
     */
    private MainFlagInfo occurrence(MainFlagInfo m) {
        return new FlagInfoModelImp(app, null).getMainFlagInfo(m.getId(), m.getTime(), m.getOrder());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts AlarmService from the PendingIntent of the alarm that is set, as the alarm manager would. */
    private ServiceController<AlarmService> fire() {
        // Uses the alarm currently set, so each call fires the next one that the app scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Start flags 0 and start id 1, as for the first delivery of this intent.
        service = Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
        return service;
    }

    private Intent nextStarted() throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from Robolectric's queue, so the array keeps
        // the one the lambda saw.
        AppRunner.waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(AlarmActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Shadow of the alarm manager, used to inspect the alarm the app has scheduled.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Shadow of the notification manager, used to read posted notifications and channels.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

}
