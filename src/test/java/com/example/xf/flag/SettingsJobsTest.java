/*
 * Robolectric checks of the settings screen and the local-data screens it opens, each driven from
 * the launched main activity through its menu. Every case starts from setUp, which grants storage,
 * installs a default alarm tone with a media provider, and empties the app's file directory, so
 * leftover files cannot change counts or sizes. The helpers click dialog items and buttons and
 * then drain the main looper, read preferences through CommonUtils, and poll with
 * AppRunner.waitUntil until background work posts its toast or view change. openSettings must run
 * before any use of the shared main and mainController fields.
 */
package com.example.xf.flag;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.xf.flag.activity.AboutActivity;
import com.example.xf.flag.activity.FlagItemEditActivity;
import com.example.xf.flag.activity.GesturePasswordActivity;
import com.example.xf.flag.activity.MainActivity;
import com.example.xf.flag.activity.MyApplication;
import com.example.xf.flag.activity.RestoreActivity;
import com.example.xf.flag.activity.SettingActivity;
import com.example.xf.flag.activity.SpaceCleanActivity;
import com.example.xf.flag.activity.SupportAuthorActivity;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.service.AutoBackupService;
import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.FileUtils;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings and local data, each job reached from the app's start (MainActivity menu
 * setting → SettingActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The default alarm tone URI. setUp installs it, and the ringtone case checks that the picker
     * is opened with this same URI as the current choice.
     */
    private static final Uri DEFAULT_ALARM = Uri.parse("content://media/internal/audio/media/1");

    /**
     * Filled by openSettings or set directly by a case. Cases read it later to check that the main
     * screen finishes, relays its cards or is driven through pause, stop and destroy.
     */
    private ActivityController<Activity> mainController;
    private Activity main;

    /**
     * Runs before every case, so each one sees a granted storage permission, a known alarm tone
     * and an empty app directory.
     */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // With storage granted from the start, backup, restore and space-clean go straight to
        // their file work. The space-clean case that wants a permission prompt denies it again on
        // purpose.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A device always has a default alarm tone and a media store that names it.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, DEFAULT_ALARM);
        // Registers a provider under the media store authority so ringtone lookups by content URI
        // have something to query under Robolectric.
        Robolectric.setupContentProvider(DeviceMediaProvider.class, MediaStore.AUTHORITY);
        // APP_FILE_PATH is fixed once per sandbox, so earlier tests' files would still be there.
        FileUtils.deleteDir(Constants.APP_FILE_PATH);
    }

    /**
     * Launches the app, opens settings from the main menu item and returns the new
     * SettingActivity. It stores the main controller and activity in the fields as a side effect.
     */
    private SettingActivity openSettings() throws Exception {
        mainController = AppRunner.launch();
        main = mainController.get();
        shadowOf(main).clickMenuItem(R.id.setting);
        return AppRunner.<SettingActivity>next(main).activity;
    }

    /**
     * Reads the latest shown dialog on every call, so after a second dialog opens it returns the
     * new one rather than a stale reference.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the list row at the given position in the latest dialog. It then drains the main
     * looper so posted handlers and preference writes finish before the caller asserts. The row
     * must already be laid out for getChildAt to find it.
     */
    private static void chooseItem(int which) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getChildAt(which), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the latest dialog and drains the main looper so the confirmed
     * action has started before the caller continues.
     */
    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls until the latest toast starts with the prefix. A prefix is used because some toasts
     * end with a file path that the caller only learns afterwards.
     */
    private static void waitToast(final String prefix) throws Exception {
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                return toast != null && toast.startsWith(prefix);
            }
        });
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Passes the key, a type name and a default to CommonUtils.getPreference. Callers pass a
     * default different from the value they expect, for example true when expecting false, so an
     * unwritten key fails the assertion instead of passing by accident.
     */
    private static Object pref(String key, String type, Object defValue) {
        return CommonUtils.getPreference(key, type, defValue);
    }

    /**
     * listFiles gives null when the backups directory does not exist. An empty array keeps callers
     * such as the zero-length check after deleting everything working.
     */
    private static File[] backups() {
        File[] files = new File(Constants.APP_FILE_PATH + "/backups").listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Writes a zero-filled file of exactly the given byte count, creating parent directories
     * first. The space-clean and restore cases depend on these exact sizes.
     */
    private static void write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
    }

    /**
     * Writes a real, decodable 40 by 30 blue JPEG at quality 90. The wallpaper path needs an
     * actual image for loading and display, not zero bytes.
     */
    private static void writeImage(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * The dialog's seek bar maps progress to a scale factor. The initial label reads 1.0 at
     * progress 50, and progress 75 gives 1.5 times the application's base density. Confirming
     * stores the scaled density and restarts the app with it.
     */
    @Test
    public void textSizeIsSavedAndTheAppRestartsWithIt() throws Exception {
        SettingActivity settings = openSettings();
        assertEquals("1.0倍", text(settings, R.id.tv_text_size));
        settings.findViewById(R.id.ll_set_text_size).performClick();
        SeekBar seekBar = (SeekBar) dialog().findViewById(R.id.sb_adjust_text_size);
        // Moves away from the default so the negative button can be seen to reset the bar.
        // Pressing it sets progress back to 50 and leaves the dialog open instead of closing it.
        seekBar.setProgress(20);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(50, seekBar.getProgress());
        assertTrue(dialog().isShowing());
        seekBar.setProgress(75);
        // Confirm at progress 75: 75 over the neutral 50 is 1.5, so the stored density is base
        // times 1.5, checked within 0.001.
        confirm();
        float base = MyApplication.getApplication().getScaleDensity();
        assertEquals(base * 1.5f, (float) pref("changed_scaled_density", "Float", 0f), 0.001f);
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        // The activity started after the restart must be a fresh MainActivity whose display
        // metrics already use the saved scaled density.
        Activity restarted = AppRunner.next(settings).activity;
        assertTrue(restarted instanceof MainActivity);
        assertEquals(base * 1.5f, restarted.getResources().getDisplayMetrics().scaledDensity, 0.001f);
    }

    /**
     * The theme dialog lists 8 swatches. Picking the one tagged 3 saves index 3, finishes the main
     * screen and restarts it. The toolbar, ColorUtils and a reopened settings screen must all
     * resolve colorPrimary3.
     */
    @Test
    public void themeIsSavedAndTheRestartedAppWearsIt() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.ll_set_theme).performClick();
        // Drains the looper so the swatch list is laid out before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView swatches = (RecyclerView) dialog().findViewById(R.id.rv_theme);
        assertEquals(8, swatches.getAdapter().getItemCount());
        // Relies on each swatch view carrying its position as its tag.
        swatches.findViewWithTag(3).performClick();
        assertEquals(3, (int) pref("selected_theme", "Int", 0));
        assertTrue(main.isFinishing());
        Activity restarted = AppRunner.next(settings).activity;
        int colour = settings.getResources().getColor(R.color.colorPrimary3);
        assertEquals(colour, ColorUtils.getColorPrimary());
        assertEquals(colour, ((ColorDrawable) restarted.findViewById(R.id.toolbar).getBackground()).getColor());
        shadowOf(restarted).clickMenuItem(R.id.setting);
        SettingActivity again = AppRunner.<SettingActivity>next(restarted).activity;
        TypedValue value = new TypedValue();
        // Resolving colorPrimary on the new settings screen's theme shows that the theme is
        // applied to activities started after the change, not only to the main toolbar.
        again.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        assertEquals(colour, value.data);
    }

    /**
     * The switch must be on before the row opens a picker. The picked JPEG goes through a crop
     * request with request code 2 whose output is images/paper.jpeg. That path is saved and the
     * main screen shows the image with a white title. Turning the switch off returns the title to
     * another colour.
     */
    @Test
    public void wallpaperIsPickedCroppedAndShownBehindTheCard() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.sc_open_main_wallpaper).performClick();
        assertTrue((boolean) pref("if_open_main_paper", "Boolean", false));
        settings.findViewById(R.id.ll_set_main_wallpaper).performClick();
        // The pick request uses request code 1. The result is fed back below with the same intent,
        // so the activity's onActivityResult matches it.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        File picked = new File(Constants.APP_FILE_PATH + "/pictures/sea.jpg");
        writeImage(picked);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(2, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File paper = new File(Constants.APP_FILE_PATH + "/images/paper.jpeg");
        assertEquals(paper.getAbsolutePath(), output.getPath());
        // No crop app runs under Robolectric, so the case writes the image at the output path the
        // crop intent asked for, as a crop app would.
        writeImage(paper);
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(paper.getAbsolutePath(), pref("main_paper_path", "String", null));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        // The main screen updates asynchronously. It waits until the image view holds a Glide
        // drawable and the title has turned white to suit the wallpaper.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) main.findViewById(R.id.iv_main_paper)).getDrawable() instanceof GlideDrawable
                        && ((TextView) main.findViewById(R.id.tv_title)).getCurrentTextColor() == Color.WHITE;
            }
        });
        // Switched off again, the main screen drops it.
        settings.findViewById(R.id.sc_open_main_wallpaper).performClick();
        assertFalse((boolean) pref("if_open_main_paper", "Boolean", true));
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) main.findViewById(R.id.tv_title)).getCurrentTextColor() != Color.WHITE;
            }
        });
    }

    /**
     * Adds a flag item so the main list has a card to measure. Simple mode has a title view but no
     * note view. Choosing detailed mode adds the note view to the same list, and choosing simple
     * mode again removes it, all without a restart.
     */
    @Test
    public void cardShowModeIsSavedAndTheMainCardsRelaid() throws Exception {
        mainController = AppRunner.launch();
        main = mainController.get();
        AppRunner.Next<FlagItemEditActivity> edit = AppRunner.openAddForm(main, "读书");
        shadowOf(edit.activity).clickMenuItem(R.id.finish);
        edit.returnResult();
        // The same list is kept across both mode changes, which shows that the cards are relaid in
        // place.
        final RecyclerView axis = (RecyclerView) main.findViewById(R.id.rv_main_flaginfo);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return axis.findViewById(R.id.tv_flaginfo_title) != null;
            }
        });
        assertNull(axis.findViewById(R.id.tv_flaginfo_note));
        shadowOf(main).clickMenuItem(R.id.setting);
        SettingActivity settings = AppRunner.<SettingActivity>next(main).activity;
        settings.findViewById(R.id.ll_set_flag_card_show_mode).performClick();
        // Row 1 is the detailed card mode: it saves 1 and updates the summary label under the row.
        chooseItem(1);
        assertEquals(1, (int) pref("flag_card_show_mode", "Int", 0));
        assertEquals("详细卡片", text(settings, R.id.tv_set_flag_card_show_mode));
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return axis.findViewById(R.id.tv_flaginfo_note) != null;
            }
        });
        // and back on the same screen
        settings.findViewById(R.id.ll_set_flag_card_show_mode).performClick();
        chooseItem(0);
        assertEquals(0, (int) pref("flag_card_show_mode", "Int", 1));
        assertEquals("简洁卡片", text(settings, R.id.tv_set_flag_card_show_mode));
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return axis.findViewById(R.id.tv_flaginfo_note) == null;
            }
        });
    }

    /**
     * Before any choice, the label names the default tone ending in 1. Picking the URI ending in 5
     * saves it as a string and renames the label to match. A null pick keeps both the saved tone
     * and the label.
     */
    @Test
    public void ringtoneIsPickedAndNamed() throws Exception {
        SettingActivity settings = openSettings();
        assertEquals("铃声1", text(settings, R.id.tv_set_ringtone));
        settings.findViewById(R.id.ll_set_ringtone).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(DEFAULT_ALARM, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Uri chosen = Uri.parse("content://media/internal/audio/media/5");
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        assertEquals(chosen.toString(), pref("selected_ringtone", "String", null));
        assertEquals("铃声5", text(settings, R.id.tv_set_ringtone));
        // the picker's silent row hands back no URI: the tone stays
        settings.findViewById(R.id.ll_set_ringtone).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        assertEquals(chosen.toString(), pref("selected_ringtone", "String", null));
        assertEquals("铃声5", text(settings, R.id.tv_set_ringtone));
    }

    /**
     * Row 1 of the vibrate dialog saves 1 with its matching label. Each switch click flips its
     * stored boolean. The defaults used show that the first two start off and the last starts on.
     */
    @Test
    public void vibrateStrategyAndAlarmSwitchesAreSaved() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.ll_set_vibrate_strategy).performClick();
        chooseItem(1);
        assertEquals(1, (int) pref("vibrate_strategy", "Int", 0));
        assertEquals("持续一分钟", text(settings, R.id.tv_set_vibrate_strategy));
        settings.findViewById(R.id.sc_screen_on).performClick();
        settings.findViewById(R.id.sc_alarm_no_confirmed_again).performClick();
        settings.findViewById(R.id.sc_just_vibrate_when_secret).performClick();
        assertTrue((boolean) pref("if_screen_on_when_alarm", "Boolean", false));
        assertTrue((boolean) pref("if_alarm_no_confirmed_again", "Boolean", false));
        assertFalse((boolean) pref("if_just_vibrate_when_secret", "Boolean", true));
    }

    /**
     * With no password, the row opens the gesture screen with request code 7, where the pattern is
     * drawn twice. Cells 0,1,2,5 are saved as the MD5 of "0125". With a password set, the row
     * first verifies with code 8 and then opens a new setting screen with code 7.
     */
    @Test
    public void gesturePasswordIsSetThenChangedAfterVerifyingTheOld() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_password).performClick();
        AppRunner.Next<GesturePasswordActivity> set = AppRunner.next(settings);
        assertEquals(7, set.requestCode);
        AppRunner.drawPattern(set.activity.findViewById(R.id.gesture_lock), 0, 1, 2, 5);
        AppRunner.drawPattern(set.activity.findViewById(R.id.gesture_lock), 0, 1, 2, 5);
        set.returnResult();
        // Only the hash of the cell sequence is stored, so the check recomputes MD5 over the same
        // digits in drawing order.
        assertEquals(CommonUtils.makeMD5("0125"), pref("setted_password", "String", null));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.tv_password).performClick();
        AppRunner.Next<GesturePasswordActivity> verify = AppRunner.next(settings);
        assertEquals(8, verify.requestCode);
        AppRunner.drawPattern(verify.activity.findViewById(R.id.gesture_lock), 0, 1, 2, 5);
        verify.returnResult();
        // A correct verify result leads the settings screen to open the setting screen again by
        // itself. The case only collects that activity.
        AppRunner.Next<GesturePasswordActivity> reset = AppRunner.next(settings);
        assertEquals(7, reset.requestCode);
        AppRunner.drawPattern(reset.activity.findViewById(R.id.gesture_lock), 6, 7, 8, 5);
        AppRunner.drawPattern(reset.activity.findViewById(R.id.gesture_lock), 6, 7, 8, 5);
        reset.returnResult();
        assertEquals(CommonUtils.makeMD5("6785"), pref("setted_password", "String", null));
    }

    /**
     * Picking the theme that is already in use (tag 0) closes the dialog without a restart.
     * Picking the current time unit (row 1) also does nothing. The default of -1 surviving shows
     * that neither preference key was written.
     */
    @Test
    public void choosingTheCurrentThemeOrUnitChangesNothing() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.ll_set_theme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) dialog().findViewById(R.id.rv_theme)).findViewWithTag(0).performClick();
        assertFalse(dialog().isShowing());
        assertFalse(main.isFinishing());
        assertEquals(-1, (int) pref("selected_theme", "Int", -1));
        settings.findViewById(R.id.ll_set_time_axis).performClick();
        chooseItem(1);
        assertEquals(-1, (int) pref("selected_time_unit", "Int", -1));
    }

    /**
     * Backing up writes one archive named by digits with a .flag suffix. The toast gives its
     * absolute path. The zip holds the flag database and a shared_prefs directory entry.
     */
    @Test
    public void localBackupWritesAFlagArchive() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_backup).performClick();
        chooseItem(0);
        waitToast("已备份到 ");
        File[] files = backups();
        assertEquals(1, files.length);
        // Only digits before the suffix; the restore case shows these names are read as
        // millisecond times.
        assertTrue(files[0].getName().matches("\\d+\\.flag"));
        assertEquals("已备份到 " + files[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        List<String> entries = new ArrayList<>();
        ZipFile zip = new ZipFile(files[0]);
        for (ZipEntry entry : Collections.list(zip.entries())) {
            entries.add(entry.getName());
        }
        zip.close();
        assertTrue(entries.toString(), entries.contains("databases/flag.db") && entries.contains("shared_prefs/"));
    }

    /**
     * Covers three states: with no backups the list is empty and delete shows no dialog; with two
     * backups the list shows time and size; and restore and select-all delete both work on that
     * list.
     */
    @Test
    public void localRestoreListsRestoresAndDeletesBackups() throws Exception {
        SettingActivity settings = openSettings();
        // with no backups the list comes back empty: 删除 does nothing
        settings.findViewById(R.id.tv_restore).performClick();
        chooseItem(0);
        RestoreActivity empty = AppRunner.<RestoreActivity>next(settings).activity;
        final RecyclerView emptyList = (RecyclerView) empty.findViewById(R.id.rv_backup_file);
        AppRunner.waitUntil(() -> emptyList.getAdapter() != null);
        assertEquals(0, emptyList.getAdapter().getItemCount());
        shadowOf(empty).clickMenuItem(R.id.delete);
        // Deleting with nothing listed must open no dialog, or at most a closed one.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        empty.finish();

        // An older backup is placed next to the one the app writes. Its name is a millisecond
        // time, and the list shows that time formatted in the same local pattern.
        long old = 1500000000000L;
        // 300 times 1024 is 307200 bytes, and 307200 divided by 1048576 is about 0.293. The list
        // shows this as 0.29M, while the small fresh archive is shown in kb.
        write(new File(Constants.APP_FILE_PATH + "/backups/" + old + ".flag"), 300 * 1024);
        settings.findViewById(R.id.tv_backup).performClick();
        chooseItem(0);
        waitToast("已备份到 ");
        settings.findViewById(R.id.tv_restore).performClick();
        chooseItem(0);
        RestoreActivity restore = AppRunner.<RestoreActivity>next(settings).activity;
        final RecyclerView list = (RecyclerView) restore.findViewById(R.id.rv_backup_file);
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(format.format(old), text(list.getChildAt(0), R.id.tv_backup_time));
        assertEquals("0.29M", text(list.getChildAt(0), R.id.tv_backup_file_size));
        assertTrue(text(list.getChildAt(1), R.id.tv_backup_file_size).endsWith("kb"));

        // Restores the archive the app has just written over the app's data.
        File db = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "databases/flag.db");
        assertTrue(db.delete());
        // Row 1 is the archive the app has just written, which holds a real database; row 0 is
        // only zero-filled bytes.
        list.getChildAt(1).performClick();
        confirm();
        waitToast("恢复成功, 请重启应用哦");
        assertTrue(db.exists());

        // Select-all and then delete with confirm removes every file on disk and every row in the
        // adapter.
        shadowOf(restore).clickMenuItem(R.id.select_all);
        shadowOf(restore).clickMenuItem(R.id.delete);
        confirm();
        waitToast("删除成功");
        assertEquals(0, backups().length);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * With auto backup on, destroying the main screen starts AutoBackupService. The first run
     * writes one backup, records a time later than zero and stops itself. A second run on the same
     * day stops without adding a file.
     */
    @Test
    public void autoBackupRunsWhenMainIsLeftAtMostOnceADay() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.sc_auto_backup).performClick();
        assertTrue((boolean) pref("if_auto_backup", "Boolean", false));
        // Only tearing down the main activity starts the service, so it is driven all the way to
        // destroy.
        mainController.pause().stop().destroy();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AutoBackupService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the exact intent the app started, so it sees the same extras.
        ServiceController<AutoBackupService> first = Robolectric.buildService(AutoBackupService.class, started).create().startCommand(0, 1);
        waitToast("已自动备份到");
        assertEquals(1, backups().length);
        assertEquals("已自动备份到" + backups()[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertTrue((long) pref("latest_auto_backup_time", "Long", 0L) > 0);
        assertTrue(shadowOf(first.get()).isStoppedBySelf());

        // Same intent with a new start id. Draining the looper lets any posted work finish before
        // checking that the backup count is still 1.
        ServiceController<AutoBackupService> second = Robolectric.buildService(AutoBackupService.class, started).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(second.get()).isStoppedBySelf());
        assertEquals(1, backups().length);
    }

    /**
     * The four files of 1, 2, 3 and 4 KB fill the cache, backup, record and image groups, so the
     * total is 10.0KB. Deleting with nothing ticked only shows a toast. Ticking images and records
     * removes their directories and leaves 1 plus 2, so the total is 3.0KB.
     */
    @Test
    public void spaceCleanShowsSizesAndDeletesTickedGroups() throws Exception {
        write(new File(Constants.APP_FILE_PATH + "/tmp/a"), 1024);
        write(new File(Constants.APP_FILE_PATH + "/backups/1.flag"), 2048);
        write(new File(Constants.APP_FILE_PATH + "/records/r.amr"), 3072);
        write(new File(Constants.APP_FILE_PATH + "/images/i.jpeg"), 4096);
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_space_manage).performClick();
        final SpaceCleanActivity clean = AppRunner.<SpaceCleanActivity>next(settings).activity;
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Sizes are measured in the background, so it waits for the total before reading
                // the group labels.
                return "10.0KB".equals(text(clean, R.id.tv_total_size));
            }
        });
        assertEquals("1.0KB", text(clean, R.id.tv_cache_file_size));
        assertEquals("2.0KB", text(clean, R.id.tv_backup_file_size));
        assertEquals("3.0KB", text(clean, R.id.tv_record_file_size));
        assertEquals("4.0KB", text(clean, R.id.tv_image_file_size));

        clean.findViewById(R.id.btn_delete).performClick();
        assertEquals("请先选择要删除的项", ShadowToast.getTextOfLatestToast());
        // With no group ticked, no confirm dialog may be showing.
        assertFalse(dialog().isShowing());

        clean.findViewById(R.id.ll_image_file).performClick();
        clean.findViewById(R.id.ll_record_file).performClick();
        clean.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitToast("删除成功");
        assertFalse(new File(Constants.APP_FILE_PATH + "/images").exists());
        assertFalse(new File(Constants.APP_FILE_PATH + "/records").exists());
        // The unticked backup group must survive a delete of other groups.
        assertTrue(new File(Constants.APP_FILE_PATH + "/backups/1.flag").exists());
        assertEquals("0.0KB", text(clean, R.id.tv_image_file_size));
        assertEquals("3.0KB", text(clean, R.id.tv_total_size));
    }

    /**
     * Storage is denied when the screen opens, then granted through a permission result with
     * request code 10. The screen then goes through pause, stop, restart and resume before the
     * sizes arrive. It must still show the 1.0KB total and delete the ticked cache file after
     * confirm.
     */
    @Test
    public void spaceCleanLeftWhileMeasuringDeletesOnReturn() throws Exception {
        write(new File(Constants.APP_FILE_PATH + "/tmp/a"), 1024);
        SettingActivity settings = openSettings();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        settings.findViewById(R.id.tv_space_manage).performClick();
        AppRunner.Next<SpaceCleanActivity> next = AppRunner.next(settings);
        final SpaceCleanActivity clean = next.activity;
        // Storage is granted, and the screen is left before the sizes come back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Delivers the grant directly, since Robolectric shows no permission dialog.
        clean.onRequestPermissionsResult(10, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        next.controller.pause().stop().restart().start().resume();
        AppRunner.waitUntil(() -> "1.0KB".equals(text(clean, R.id.tv_total_size)));
        clean.findViewById(R.id.ll_cache_file).performClick();
        clean.findViewById(R.id.btn_delete).performClick();
        assertTrue(dialog().isShowing());
        confirm();
        waitToast("删除成功");
        assertFalse(new File(Constants.APP_FILE_PATH + "/tmp/a").exists());
    }

    /**
     * The about screen shows name and version. Share wraps a send intent in a chooser. Feedback
     * with no app market only toasts, so the latest started activity is still that chooser.
     */
    @Test
    public void aboutShowsVersionSharesAndMissesTheMarket() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_about).performClick();
        AboutActivity about = AppRunner.<AboutActivity>next(settings).activity;
        assertEquals("Flag", text(about, R.id.tv_app_name));
        assertEquals("V 1.0", text(about, R.id.tv_app_version));

        about.findViewById(R.id.tv_share_app).performClick();
        Intent chooser = shadowOf(about).peekNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("立个Flag吧:https://www.coolapk.com/apk/com.example.xf.flag", share.getStringExtra(Intent.EXTRA_TEXT));

        about.findViewById(R.id.tv_feedback).performClick();
        assertEquals("你手机里好像没有安装应用市场", ShadowToast.getTextOfLatestToast());
        // peek does not consume the intent, so a started market intent would have replaced the
        // chooser here.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(about).peekNextStartedActivity().getAction());
    }

    /**
     * The payment card toasts when its app is missing. The evaluate text carries exactly one
     * clickable span over the rating word, and clicking it also toasts that no market exists.
     */
    @Test
    public void supportAuthorWithoutAlipayOrMarketSaysSo() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.tv_support_author).performClick();
        SupportAuthorActivity support = AppRunner.<SupportAuthorActivity>next(settings).activity;
        // As on a device, starting an app that is not installed fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, the start fails as on a device without the app, and the screen
        // answers with a toast.
        support.findViewById(R.id.cv_alipay).performClick();
        assertEquals("你好像没有安装支付宝", ShadowToast.getTextOfLatestToast());

        TextView evaluate = (TextView) support.findViewById(R.id.tv_evaluate);
        Spanned text = (Spanned) evaluate.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("好评", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(evaluate);
        assertEquals("你手机里好像没有安装应用市场", ShadowToast.getTextOfLatestToast());
    }

    /**
     * With the switch off, the row starts no picker. With it on, a GIF is saved as picked and
     * shown at once with the success toast, and no crop request is made.
     */
    @Test
    public void wallpaperBranches() throws Exception {
        SettingActivity settings = openSettings();
        // With the switch off, the row picks nothing.
        settings.findViewById(R.id.ll_set_main_wallpaper).performClick();
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        // A GIF is kept as it is, without cropping.
        settings.findViewById(R.id.sc_open_main_wallpaper).performClick();
        settings.findViewById(R.id.ll_set_main_wallpaper).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        File gif = new File(Constants.APP_FILE_PATH + "/pictures/cat.gif");
        // Ten zero bytes are enough here because a GIF is not decoded or cropped; the case checks
        // only the saved path and the toast.
        write(gif, 10);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        assertEquals(gif.getAbsolutePath(), pref("main_paper_path", "String", null));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
    }
}
