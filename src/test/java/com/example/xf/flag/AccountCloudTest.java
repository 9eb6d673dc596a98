/*
 * Robolectric tests that drive the app's screens through account and cloud flows: register and
 * login from the user page, a login restored on the next start, logout, cloud backup and restore,
 * the update check and download, and saving QR code images. Server tables are seeded and read back
 * as JSON files under filesDir/bmob through serverHolds and rows, and file URLs in those rows
 * point at local files. After each tap, settle or advanceUntil step the main looper and its paused
 * frame clock until a condition holds, because animations, frames and posted callbacks advance
 * only as that clock moves.
 */
package com.example.xf.flag;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.xf.flag.activity.AboutActivity;
import com.example.xf.flag.activity.LoginRegisterActivity;
import com.example.xf.flag.activity.MainActivity;
import com.example.xf.flag.activity.MyApplication;
import com.example.xf.flag.activity.SettingActivity;
import com.example.xf.flag.activity.SupportAuthorActivity;
import com.example.xf.flag.activity.UserActivity;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.service.AlarmService;
import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.MyThreadExecuter;
import com.google.common.io.ByteStreams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Accounts and the cloud: login, register, logout, cloud backup and restore, update check, QR codes. */
@RunWith(RobolectricTestRunner.class)
public class AccountCloudTest {

    private static final String PW_MD5 = "8fe4c11451281c094a6578e6ddbf5eed"; // MD5 of "pw"
    /**
     * One account row whose account and password hash match logging in as "xf" with password "pw".
     */
    private static final String ACCOUNT_XF = "{\"objectId\":\"xf\",\"account\":\"xf\",\"password\":\"" + PW_MD5 + "\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Frames come paced by the clock, as a display's vsync paces them: the login screen's layout
     * listener moves its button after every layout, which asks for the next one.
     */
    @Before
    public void paceFrames() {
        // With the choreographer paused, a frame is produced only when the looper clock passes the
        // next 16 ms mark, so layout-driven loops cannot spin without time passing.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // the settings screen names the device's default alarm tone
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/internal/audio/media/1");
    }

    @Test
    public void registerFromUserPageLogsIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity main = AppRunner.launch().get();
        UserActivity user = openUserPage(main);
        AppRunner.Next<LoginRegisterActivity> login = openLogin(user, "登陆");
        switchToRegister(login.activity);
        // Registering from the login screen opened by the user page must log in straight away,
        // store the row with the hashed password and set RESULT_OK.
        submitRegister(login.activity, "xf", "pw", "pw");

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        JSONObject row = rows("UserAccount").getJSONObject(0);
        assertEquals("xf", row.getString("account"));
        assertEquals(PW_MD5, row.getString("password"));
        assertLoggedIn(main, "xf");
        assertEquals(Activity.RESULT_OK, shadowOf(login.activity).getResultCode());
        // Handing the result back to the user page is what makes it refresh the shown account
        // name.
        login.returnResult();
        final TextView userAccount = user.findViewById(R.id.tv_account);
        advanceUntil(user, () -> "xf".contentEquals(userAccount.getText()));
    }

    @Test
    public void registerRefusals() throws Exception {
        // The account already exists, so the third attempt below is refused for a duplicate.
        serverHolds("UserAccount", "[" + ACCOUNT_XF + "]");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity main = AppRunner.launch().get();
        LoginRegisterActivity login = openLogin(openUserPage(main), "登陆").activity;
        switchToRegister(login);

        // The checks are tried in order: empty fields, mismatched repeat, then an existing
        // account; none of them adds a row or logs in.
        submitRegister(login, "", "pw", "pw");
        assertEquals("密码或账户不能为空", ShadowToast.getTextOfLatestToast());
        submitRegister(login, "new", "pw", "pw2");
        assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
        submitRegister(login, "xf", "other", "other");
        assertEquals("该账号已注册", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows("UserAccount").length());
        assertNull(MyApplication.getApplication().getUserAccount());

        // The exit icon goes back from the register card to the login card, and the wait covers
        // the reveal and the button scale-in until the switch button is back at scale 1.
        login.findViewById(R.id.iv_exit).performClick();
        final View loginCard = login.findViewById(R.id.cv_login);
        final View fab = login.findViewById(R.id.btn_switch);
        advanceUntil(login, () -> loginCard.getVisibility() == View.VISIBLE
                && fab.getVisibility() == View.VISIBLE && fab.getScaleX() == 1f);
        assertEquals(View.INVISIBLE, login.findViewById(R.id.cv_register).getVisibility());
    }

    @Test
    public void loginSavesAccountAndNextStartRestoresIt() throws Exception {
        serverHolds("UserAccount", "[" + ACCOUNT_XF + "]");
        Activity main = AppRunner.launch().get();
        logIn(openLogin(openUserPage(main), "登陆"), "xf", "pw");

        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
        assertLoggedIn(main, "xf");

        // the next start: a new MyApplication over the same saved data
        MyApplication next = new MyApplication();
        // attachBaseContext is protected, so it is called by reflection; the new instance shares
        // the first one's base context and therefore its saved preferences.
        ReflectionHelpers.callInstanceMethod(next, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        // onCreate replaces the static instance, so getApplication below returns the restarted
        // application.
        next.onCreate();
        assertEquals(PW_MD5, MyApplication.getApplication().getUserAccount().getPassword());
        Activity restarted = AppRunner.launch().get();
        assertEquals("xf", ((TextView) restarted.findViewById(R.id.tv_account)).getText().toString());
    }

    @Test
    public void loginRefusalsKeepRegisterLoadingWhite() throws Exception {
        serverHolds("UserAccount", "[" + ACCOUNT_XF + "]");
        Activity main = AppRunner.launch().get();
        LoginRegisterActivity login = openLogin(openUserPage(main), "登陆").activity;

        // Each refusal leaves the login screen open and no account set.
        submitLogin(login, "xf", "");
        assertEquals("密码或账户不能为空", ShadowToast.getTextOfLatestToast());
        submitLogin(login, "nobody", "pw");
        assertEquals("该账号没有注册", ShadowToast.getTextOfLatestToast());
        submitLogin(login, "xf", "wrong");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(MyApplication.getApplication().getUserAccount());
        // Only the login loading overlay takes the primary color; the register overlay stays white
        // while only login is used.
        assertEquals(ColorUtils.getColorPrimary(), colorOf(login.findViewById(R.id.fl_login_loading)));
        assertEquals(Color.WHITE, colorOf(login.findViewById(R.id.fl_register_loading)));
    }

    @Test
    public void logoutClearsAccountAndCancelsAlarm() throws Exception {
        serverHolds("UserAccount", "[" + ACCOUNT_XF + "]");
        Activity main = AppRunner.launch().get();
        // logged in from the user page, whose sheet then offers to log out
        UserActivity user = openUserPage(main);
        logIn(openLogin(user, "登陆"), "xf", "pw");
        assertLoggedIn(main, "xf");
        // the alarm MainActivity keeps for its nearest flag, under the same PendingIntent
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Scheduled with request code 1 and the same service intent, so the app's cancel on logout
        // matches this alarm.
        alarms.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                PendingIntent.getService(main, 1, new Intent(main, AlarmService.class), PendingIntent.FLAG_UPDATE_CURRENT));

        shadowOf(user).clickMenuItem(R.id.edit);
        TextView logout = ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle);
        assertEquals("退出登陆", logout.getText().toString());
        logout.performClick();
        // Logout is complete once no alarm remains scheduled.
        settle(() -> shadowOf(alarms).getScheduledAlarms().isEmpty());

        assertNull(MyApplication.getApplication().getUserAccount());
        assertFalse(app.getSharedPreferences("flag", Context.MODE_PRIVATE).contains("account"));
        assertFalse(app.getSharedPreferences("flag", Context.MODE_PRIVATE).contains("password"));
        // Logout finishes both the main screen and the user page and opens the login screen.
        assertTrue(main.isFinishing() && user.isFinishing());
        assertEquals(LoginRegisterActivity.class.getName(),
                shadowOf(user).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cloudBackupUploadsAndReplacesTheAccountsBackup() throws Exception {
        serverHolds("UserAccount", "[" + ACCOUNT_XF + "]");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingActivity setting = openSettings();
        // Item 1 of the backup dialog while logged out leads to the login screen that
        // AppRunner.next picks up.
        chooseOption(setting, R.id.tv_backup, 1);
        logIn(AppRunner.next(setting), "xf", "pw");

        String first = backUpToCloud(setting);
        try (ZipFile zip = new ZipFile(new File(new URI(first)))) {
            // The archive must hold both the database and the preferences file, each non-empty.
            assertTrue(zip.getEntry("databases/flag.db").getSize() > 0);
            assertTrue(zip.getEntry("shared_prefs/flag.xml").getSize() > 0);
        }
        String second = backUpToCloud(setting);
        // A second backup gets a new URL and the first uploaded file is deleted.
        assertNotEquals(first, second);
        assertFalse(new File(new URI(first)).exists());
        assertTrue(new File(new URI(second)).isFile());
        // the archive cannot be written (a file stands where its folder goes): the backup fails
        File tmp = new File(Constants.APP_FILE_PATH + "/tmp");
        // The folder is emptied so it can be deleted and replaced by a plain file of the same
        // name.
        for (File file : tmp.listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(tmp.delete() && tmp.createNewFile());
        chooseOption(setting, R.id.tv_backup, 1);
        confirm();
        settle(() -> "备份失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the account row still names the second backup.
        assertEquals(second, rows("UserAccount").getJSONObject(0).getString("backupFileUrl"));
        assertTrue(tmp.delete());
        final MyThreadExecuter executer = MyThreadExecuter.getInstance();
        // Waits for the executor's semaphore to show five free permits again, so the failed backup
        // task is no longer holding one.
        settle(() -> executer.threadPoolSemaphore.availablePermits() == 5);
    }

    @Test
    public void cloudRestoreUnzipsTheBackupOverTheAppsData() throws Exception {
        File backup = new File(app.getFilesDir(), "bmob/files/xf_backup.flag");
        backup.getParentFile().mkdirs();
        // A directory entry comes before the file, so unzipping must accept directory entries as
        // well.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
            zip.putNextEntry(new ZipEntry("shared_prefs/"));
            zip.putNextEntry(new ZipEntry("shared_prefs/flag.xml"));
            zip.write("<map><string name=\"personality_signature\">restored</string></map>".getBytes(StandardCharsets.UTF_8));
        }
        // Adds the backup URL inside the row's only closing brace, giving
        // {...,"backupFileUrl":"file:/..."}.
        serverHolds("UserAccount", "[" + ACCOUNT_XF.replace("}", ",\"backupFileUrl\":\"" + backup.toURI() + "\"}") + "]");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingActivity setting = openSettings();
        chooseOption(setting, R.id.tv_restore, 1);
        logIn(AppRunner.next(setting), "xf", "pw");

        chooseOption(setting, R.id.tv_restore, 1);
        final List<Integer> exits = new ArrayList<>();
        // Turns System.exit into a recorded SecurityException so the test process survives;
        // checkPermission allows everything else, which lets the manager be removed again in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            confirm();
            settle(() -> !exits.isEmpty());
            // Reached only if the wait ended without an exit; fail's AssertionError is not caught
            // by the SecurityException handler below.
            fail("the app did not end its process");
        } catch (SecurityException e) {
            // Exactly one exit, with status 0.
            assertEquals(Collections.singletonList(0), exits);
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("恢复成功", ShadowToast.getTextOfLatestToast());
        // The restored preferences file is unzipped into the app's data directory.
        File restored = new File(app.getApplicationInfo().dataDir, "shared_prefs/flag.xml");
        assertTrue(new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8).contains("restored"));
        assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cloudRestoreRefusesAccountWithoutBackup() throws Exception {
        serverHolds("UserAccount", "[" + ACCOUNT_XF + "]");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingActivity setting = openSettings();
        chooseOption(setting, R.id.tv_restore, 1);
        logIn(AppRunner.next(setting), "xf", "pw");

        chooseOption(setting, R.id.tv_restore, 1);
        confirm();
        settle(() -> "该账号没有云备份".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void checkUpdateDownloadsTheNewVersion() throws Exception {
        // These bytes are not a real package, so the first install attempt below must fail its
        // check.
        byte[] apk = "new version".getBytes(StandardCharsets.UTF_8);
        File served = new File(app.getFilesDir(), "bmob/files/flag-2.apk");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), apk);
        // In Java the log text is 修复\\n新增, which JSON parses to a backslash followed by n; the
        // assertion below expects the app to show a real line break there.
        serverHolds("HistoricalVersion", "[{\"VersionCode\":1,\"VersionName\":\"1.0\",\"UpdateLog\":\"first\"},"
                + "{\"VersionCode\":2,\"VersionName\":\"2.0\",\"UpdateLog\":\"修复\\\\n新增\",\"ApkURL\":\"" + served.toURI() + "\"}]");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AboutActivity about = openFromSettings(R.id.tv_about);

        about.findViewById(R.id.tv_check_update).performClick();
        // Waits for the update prompt, since the version lookup finishes on the looper.
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The shown message is the newest version's log followed by a confirmation line.
        assertEquals("修复\n新增\n确定更新吗?", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download completes, then the check fails because no package info matches the file
        // yet.
        settle(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog reached 100 and was dismissed.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        File downloaded = new File(Constants.APP_FILE_PATH + "/tmp/flag.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));

        // Signed like the app, the downloaded archive goes to the installer as a readable content URI.
        Signature[] signed = {new Signature("0102")};
        // Gives the installed app and the downloaded archive the same package name and signatures,
        // with the archive at version 2, so the check now passes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signed;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = 2;
        archive.signatures = signed;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(downloaded.getAbsolutePath(), archive);
        about.findViewById(R.id.tv_check_update).performClick();
        // The same prompt dialog is shown again rather than a new one.
        settle(() -> ShadowDialog.getLatestDialog() == prompt && prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> !prompt.isShowing());
        Intent install = shadowOf(app).getNextStartedActivity();
        // The installer receives a content URI with read permission granted, and that URI reads
        // back the downloaded bytes.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, ByteStreams.toByteArray(app.getContentResolver().openInputStream(install.getData())));
    }

    @Test
    public void updateLogAndNoUpdate() throws Exception {
        // With only version 1 on the server, the update log shows that version's text and the
        // check reports no update.
        serverHolds("HistoricalVersion", "[{\"VersionCode\":1,\"VersionName\":\"1.0\",\"UpdateLog\":\"修复\\\\n新增\"}]");
        AboutActivity about = openFromSettings(R.id.tv_about);

        about.findViewById(R.id.tv_update_log).performClick();
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("修复\n新增", ((TextView) log.findViewById(android.R.id.message)).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        about.findViewById(R.id.tv_check_update).performClick();
        settle(() -> "暂时没有更新".equals(ShadowToast.getTextOfLatestToast()));

        // Once the server holds only a version-2 row, the update log finds nothing to show.
        serverHolds("HistoricalVersion", "[{\"VersionCode\":2,\"VersionName\":\"2.0\",\"UpdateLog\":\"x\"}]");
        about.findViewById(R.id.tv_update_log).performClick();
        settle(() -> "暂没有更新日志".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void supportAuthorDownloadsQrCodesBeforeOpeningTheApps() throws Exception {
        File weChat = new File(app.getFilesDir(), "we_chat.png");
        File qq = new File(app.getFilesDir(), "qq.png");
        Files.write(weChat.toPath(), new byte[]{1, 2, 3});
        Files.write(qq.toPath(), new byte[]{4, 5});
        serverHolds("FileURL", "[{\"WeChatQRCodeURL\":\"" + weChat.toURI() + "\",\"QQQRCodeURL\":\"" + qq.toURI() + "\"}]");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starting an activity that nothing can handle now throws, which makes the app show its
        // not-installed toasts.
        shadowOf(app).checkActivities(true);
        SupportAuthorActivity support = openFromSettings(R.id.tv_support_author);

        support.findViewById(R.id.cv_we_chat).performClick();
        settle(() -> "你好像没有安装微信".equals(ShadowToast.getTextOfLatestToast()));
        File weChatCode = new File(Constants.APP_FILE_PATH + "/images/xf_we_chat_qr_code.png");
        // Each QR code is downloaded byte for byte into the images folder before the app tries to
        // open the other app.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(weChatCode.toPath()));
        support.findViewById(R.id.cv_qq).performClick();
        settle(() -> "你好像没有安装QQ".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(Constants.APP_FILE_PATH + "/images/xf_qq_qr_code.png").toPath()));
        List<String> scanned = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                scanned.add(intent.getData().getPath());
            }
        }
        // The first media scan broadcast is for the first saved QR code.
        assertEquals(weChatCode.getAbsolutePath(), scanned.get(0));
    }

    // --- paths through the app

    private UserActivity openUserPage(Activity main) throws Exception {
        // Tapping the header image opens the user page.
        main.findViewById(R.id.iv_header_bg).performClick();
        return AppRunner.<UserActivity>next(main).activity;
    }

    /** The user page's bottom sheet: its last row reads {@code label} and opens the login screen. */
    private AppRunner.Next<LoginRegisterActivity> openLogin(UserActivity user, String label) throws Exception {
        // The edit menu item shows a bottom sheet whose tv_cancle row carries the login or logout
        // label.
        shadowOf(user).clickMenuItem(R.id.edit);
        TextView row = ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle);
        assertEquals(label, row.getText().toString());
        row.performClick();
        return AppRunner.next(user);
    }

    /** Logs in on the login screen and hands its result back to the screen that opened it. */
    private void logIn(AppRunner.Next<LoginRegisterActivity> login, String account, String password) throws Exception {
        submitLogin(login.activity, account, password);
        // A successful login must finish the login screen before its result is returned.
        assertTrue(login.activity.isFinishing());
        login.returnResult();
    }

    private void submitLogin(LoginRegisterActivity login, String account, String password) throws Exception {
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        submit(login, R.id.btn_login, "开始");
    }

    private void switchToRegister(final LoginRegisterActivity login) throws Exception {
        login.findViewById(R.id.btn_switch).performClick();
        // The switch is drawn after each step, because the reveal advances in onDraw, until the
        // register card shows and the switch view is hidden.
        advanceUntil(login, () -> login.findViewById(R.id.cv_register).getVisibility() == View.VISIBLE
                && login.findViewById(R.id.login_register_switch_view).getVisibility() == View.INVISIBLE);
    }

    private void submitRegister(LoginRegisterActivity login, String account, String password, String repeat) throws Exception {
        ((EditText) login.findViewById(R.id.et_register_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_register_password)).setText(password);
        ((EditText) login.findViewById(R.id.et_register_repeat_password)).setText(repeat);
        submit(login, R.id.btn_register, "完成");
    }

    /** Taps a submit button and runs until the screen closes or, after a toast, the button is back. */
    private void submit(final Activity screen, int buttonId, final String label) throws Exception {
        // Records the toast count first, so only a toast shown after this click counts as an
        // answer.
        final int toasts = ShadowToast.shownToastCount();
        final Button button = screen.findViewById(buttonId);
        // Clicks only after layout has given the button a width.
        advanceUntil(screen, () -> button.getWidth() > 0);
        button.performClick();
        // Done when the screen closes, or when a new toast appeared and the button has its label
        // back at full scale.
        advanceUntil(screen, () -> screen.isFinishing()
                || ShadowToast.shownToastCount() > toasts && label.contentEquals(button.getText()) && button.getScaleX() == 1f);
    }

    private void assertLoggedIn(Activity main, String account) throws Exception {
        assertEquals(account, MyApplication.getApplication().getUserAccount().getAccount());
        assertEquals(account, app.getSharedPreferences("flag", Context.MODE_PRIVATE).getString("account", null));
        // The saved password is the hash, not the typed text.
        assertEquals(PW_MD5, app.getSharedPreferences("flag", Context.MODE_PRIVATE).getString("password", null));
        final TextView drawerAccount = main.findViewById(R.id.tv_account);
        settle(() -> account.contentEquals(drawerAccount.getText()));
    }

    private SettingActivity openSettings() throws Exception {
        Activity main = AppRunner.launch().get();
        shadowOf(main).clickMenuItem(R.id.setting);
        return AppRunner.<SettingActivity>next(main).activity;
    }

    /**
     * The caller chooses T; a wrong type shows up only as a ClassCastException at the caller.
     */
    private <T extends Activity> T openFromSettings(int rowId) throws Exception {
        SettingActivity setting = openSettings();
        setting.findViewById(rowId).performClick();
        return AppRunner.<T>next(setting).activity;
    }

    /** Taps a settings row and picks an item of the list dialog it shows. */
    private void chooseOption(SettingActivity setting, int rowId, int item) {
        setting.findViewById(rowId).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects the item by its position in the list; idling then runs whatever the click
        // posted.
        options.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Confirms a cloud backup and gives the URL of the file the account's row then names. */
    private String backUpToCloud(SettingActivity setting) throws Exception {
        chooseOption(setting, R.id.tv_backup, 1);
        confirm();
        settle(() -> "云端备份成功".equals(ShadowToast.getTextOfLatestToast()));
        // Clears toasts so the next backup's wait cannot match this backup's success toast.
        ShadowToast.reset();
        return rows("UserAccount").getJSONObject(0).getString("backupFileUrl");
    }

    /** Runs the main looper with its clock moving (frames come with it) until the condition holds. */
    private static void settle(Callable<Boolean> condition) throws Exception {
        advanceUntil(null, condition);
    }

    /** As settle, drawing the screen after each step as a display would (the switch reveal moves on in onDraw). */
    private static void advanceUntil(final Activity shown, final Callable<Boolean> condition) throws Exception {
        AppRunner.waitUntil(() -> {
            // Each step moves the clock 50 ms, about three frames at the 16 ms frame delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (shown != null) {
                View decor = shown.getWindow().getDecorView();
                // The bitmap is at least 1x1 because a bitmap cannot be created with zero size
                // before the first layout.
                decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
            }
            return condition.call();
        });
    }

    private static int colorOf(View view) {
        // Works only for views whose background is a GradientDrawable with a solid color.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    // --- the stand-in's tables, as the server holds them

    private void serverHolds(String table, String rows) throws Exception {
        // Overwrites the whole table with the given JSON array text.
        File file = new File(app.getFilesDir(), "bmob/" + table + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), rows.getBytes(StandardCharsets.UTF_8));
    }

    private JSONArray rows(String table) throws Exception {
        // Reads the table back after the app has written to it.
        File file = new File(app.getFilesDir(), "bmob/" + table + ".json");
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
