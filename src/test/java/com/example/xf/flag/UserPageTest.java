/*
 * Tests UserActivity against data saved through FlagInfoModelImp. setUp makes a model whose save
 * listener counts completions in saved, and it picks a past time in January and a future time
 * later this year. saveFlag writes a flag and its occurrences and waits for that counter to rise;
 * setState then updates one occurrence by order. Pages are opened by launching the main screen and
 * tapping the drawer header. row scrolls rv_base_info and forces a layout so the row at a position
 * exists. Data is saved before the page opens, and each statistics test waits for the occurrence
 * total before reading anything else.
 */
package com.example.xf.flag;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.example.xf.flag.activity.MyApplication;
import com.example.xf.flag.activity.UserActivity;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.model.FlagInfoModelImp;
import com.example.xf.flag.presenter.IUserInfoPresenter;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.MyThreadExecuter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserPageTest {

    /**
     * A new model is made for each test in setUp; saveFlag and setState both write through it.
     */
    private FlagInfoModelImp model;
    /**
     * Counts the completed saves reported to the listener; saveFlag waits until it passes its
     * value from before the call.
     */
    private int saved;
    /**
     * Holds each saved flag's occurrence list, with list index equal to the order; setState must
     * be given the FlagInfo object that saveFlag returned.
     */
    private final Map<FlagInfo, List<MainFlagInfo>> occurrences = new HashMap<>();
    /**
     * The last main screen opened; changeAvatar and changeSignature read its drawer to check it
     * follows the page.
     */
    private Activity main;
    /**
     * A time in January of this year, before now; the flag ids and most occurrence times are built
     * from it.
     */
    private long past;
    /**
     * A time later this year, after now; an occurrence finished at this time counts as finished
     * ahead.
     */
    private long future;

    @Before
    public void setUp() {
        model = new FlagInfoModelImp(MyApplication.getApplication(), new FlagInfoModelImp.OnResultListenerAdapter() {
            @Override
            public void onSaveFlagInfoFinished(int result, FlagInfo flagInfo, List<MainFlagInfo> list) {
                saved++;
            }
        });
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        // set does not reset MILLISECOND, so yearStart keeps the milliseconds of now; they are not
        // used in the comparisons.
        calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        long yearStart = calendar.getTimeInMillis();
        // The calendar now holds next year's January 1. Example for past: on March 1, half the
        // elapsed time is 29.5 days, capped at 7 days, so past falls on January 8. On January 2 at
        // 00:00 it is half of one day, January 1 at 12:00.
        calendar.add(Calendar.YEAR, 1);
        // in January and before now; halfway between now and the next year
        past = yearStart + Math.min((now - yearStart) / 2, 7L * 24 * 3600 * 1000);
        // The midpoint between now and next January 1; for example, on July 1 it falls near
        // October 1, so it stays in this year.
        future = (now + calendar.getTimeInMillis()) / 2;
    }

    @Test
    public void userPageShowsTheYearsStatistics() throws Exception {
        saveYearOfFlags();
        final UserActivity user = openUserPage();
        // Five is this year's occurrences: four runs and one diary. The last-year flag adds none.
        AppRunner.waitUntil(() -> "5件".equals(text(user, 2, R.id.tv_all_main_flaginfo_count)));
        assertEquals("还未登陆", text(user, 0, R.id.tv_account));
        assertEquals("有志者,事竟成", text(user, 0, R.id.tv_personality_signature));
        // Two flags this year; the three finished are run occurrences 0 and 3 and the diary.
        assertEquals("2", text(user, 1, R.id.tv_all_count));
        assertEquals("3", text(user, 1, R.id.tv_finished_count));
        // Finished ahead is run 3, finished at future; unfinished is run 1, confirmed but not
        // finished; unconfirmed is run 2, which was never set.
        assertEquals("3件", text(user, 2, R.id.tv_finished_main_flaginfo_count));
        assertEquals("1件", text(user, 2, R.id.tv_ahead_finished_main_flaginfo_count));
        assertEquals("1件", text(user, 2, R.id.tv_no_finished_main_flaginfo_count));
        assertEquals("1件", text(user, 2, R.id.tv_no_confirmed_main_flaginfo_count));
        assertEquals("表现一般般咯", text(user, 3, R.id.tv_evaluate));
        // pie by category (last year's flag left out), then per month: 1 of 2 flags fully finished
        assertEquals(Arrays.asList("类型分布", "私密", "运动", "50%"), drawnTexts(row(user, 4)));
        // Only the diary has all its occurrences finished (1 of 1), while the run has 2 of 4, so 1
        // of 2 flags gives 50% for January.
        assertTrue(String.join(",", drawnTexts(row(user, 5))).contains(",50%,1月,"));
        assertTrue(String.join(",", drawnTexts(row(user, 6))).contains(",2,1,1月,"));
        // a pie narrower than its legend's margins still measures, one character a line
        final View pie = row(user, 4).findViewById(R.id.pie_chart);
        // The measure runs on a daemon thread joined for 10 s. A measure that never returns fails
        // the isAlive check instead of blocking the run, and the daemon flag lets the JVM exit
        // anyway.
        Thread measure = new Thread(() -> pie.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)));
        measure.setDaemon(true);
        measure.start();
        measure.join(10000);
        assertFalse(measure.isAlive());
    }

    @Test
    public void pieLaidOutBeforeTheDataMakesRoomForItsLegend() throws Exception {
        saveYearOfFlags();
        main = AppRunner.launch().get();
        // Waits for threadPoolSemaphore to have 5 free permits again, the count these tests treat
        // as no pool work in flight after launch.
        AppRunner.waitUntil(() -> MyThreadExecuter.getInstance().threadPoolSemaphore.availablePermits() == 5);
        // the year's data comes after the page's first layout, as on a slow device
        Field handler = MyThreadExecuter.class.getDeclaredField("threadPoolHandler");
        handler.setAccessible(true);
        Looper executer = ((Handler) handler.get(MyThreadExecuter.getInstance())).getLooper();
        // While paused, tasks posted to that looper queue up, so the page lays out before its
        // statistics are ready.
        shadowOf(executer).pause();
        main.findViewById(R.id.iv_header_bg).performClick();
        final UserActivity user = AppRunner.<UserActivity>next(main).activity;
        // The pie's height after a layout with no data, the baseline for the final check.
        int empty = row(user, 4).findViewById(R.id.pie_chart).getHeight();
        // Unpausing runs the queued work, and the statistics reach the page.
        shadowOf(executer).unPause();
        AppRunner.waitUntil(() -> "5件".equals(text(user, 2, R.id.tv_all_main_flaginfo_count)));
        assertTrue(row(user, 4).findViewById(R.id.pie_chart).getHeight() > empty);
    }

    @Test
    public void pageLeftBeforeItsStatisticsArrive() throws Exception {
        saveYearOfFlags();
        main = AppRunner.launch().get();
        main.findViewById(R.id.iv_header_bg).performClick();
        // The activity is only created, never started or resumed, from the intent the header tap
        // sent.
        ActivityController<UserActivity> left = Robolectric.buildActivity(UserActivity.class, shadowOf(main).getNextStartedActivity()).create();
        // the statistics are sorted and posted to the page, which is left before they reach it
        IUserInfoPresenter presenter = ReflectionHelpers.getField(left.get(), "userInfoPresenter");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Main-looper tasks run one at a time until the list is set; when the looper is idle, the
        // short sleep gives background threads time to post.
        while (presenter.getFlagInfoList() == null) {
            if (looper.isIdle()) Thread.sleep(1); else looper.runOneTask();
        }
        // The pool is also waited on until it is idle, so whatever it posts is already queued on
        // the main looper.
        while (MyThreadExecuter.getInstance().threadPoolSemaphore.availablePermits() < 5) {
            Thread.sleep(1);
        }
        // Destroying the page before idling the main looper makes the queued delivery reach a
        // destroyed activity. The test passes if that throws nothing.
        left.destroy();
        looper.idle();
        assertTrue(left.get().isDestroyed());
    }

    @Test
    public void stateCountListsItsOccurrences() throws Exception {
        saveYearOfFlags();
        final UserActivity user = openUserPage();
        AppRunner.waitUntil(() -> "5件".equals(text(user, 2, R.id.tv_all_main_flaginfo_count)));
        // Only the title and the count are compared, because the attached rows depend on the
        // dialog's height.
        assertEquals(Arrays.asList("所有", "5"), showList(user, R.id.ll_all_main_flaginfo).subList(0, 2));
        // Each list row reads as title, formatted time and type; run 1 is at past + 1000.
        assertEquals(Arrays.asList("未完成", "1", "跑步 " + format(past + 1000) + " 运动"), showList(user, R.id.ll_no_finished_main_flaginfo));
        assertEquals(Arrays.asList("提前完成", "1", "跑步 " + format(future) + " 运动"), showList(user, R.id.ll_ahead_finished_main_flaginfo));
        assertEquals(Arrays.asList("未确认", "1", "跑步 " + format(past + 2000) + " 运动"), showList(user, R.id.ll_no_confirmed_main_flaginfo));
        // the private flag's title is masked
        assertEquals(Arrays.asList("已完成", "3", "跑步 " + format(future) + " 运动", "****** " + format(past + 3000) + " 私密",
                "跑步 " + format(past) + " 运动"), showList(user, R.id.ll_finished_main_flaginfo));
    }

    @Test
    public void changeAvatar() throws Exception {
        final UserActivity user = openUserPage();
        // The tap on tv_take_photo starts an ACTION_PICK for result, with request code 1.
        shadowOf(user).clickMenuItem(R.id.edit);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(user).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // A 100x60 all-black PNG in the cache folder stands as the picked image.
        ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "png", image);
        shadowOf(user).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The picked file's path is stored under header_image_path.
        assertEquals(image.getPath(), CommonUtils.getPreference("header_image_path", "String", null));
        // the background: 1/8 scale (12x7), blurred, x8
        final ImageView background = (ImageView) user.findViewById(R.id.iv_header_bg);
        AppRunner.waitUntil(() -> background.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // Integer scaling gives 100/8 = 12, then 12 × 8 = 96; and 60/8 = 7, then 7 × 8 = 56, so
        // the size differs from the source.
        assertEquals(96, bitmap.getWidth());
        assertEquals(56, bitmap.getHeight());
        // the avatars on the page and in MainActivity's drawer are loaded from the picked file
        AppRunner.waitUntil(() -> loaded(row(user, 0).findViewById(R.id.iv_header)) && loaded(main.findViewById(R.id.iv_header)));
    }

    @Test
    public void changeSignature() throws Exception {
        UserActivity user = openUserPage();
        shadowOf(user).clickMenuItem(R.id.edit);
        // Here tv_pick_image opens the signature input, prefilled with the default signature.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pick_image).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText editText = (EditText) input.findViewById(R.id.et_input);
        assertEquals("有志者,事竟成", editText.getText().toString());
        // an empty signature is ignored
        editText.setText("");
        // With empty text the positive button leaves the dialog showing and stores nothing, so the
        // preference is still null.
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(input.isShowing());
        assertNull(CommonUtils.getPreference("personality_signature", "String", null));
        editText.setText("天天向上");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dismissal and any updates posted by the click before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(input.isShowing());
        assertEquals("天天向上", CommonUtils.getPreference("personality_signature", "String", null));
        assertEquals("天天向上", text(user, 0, R.id.tv_personality_signature));
        // The drawer of the main screen behind the page shows the new signature too.
        assertEquals("天天向上", ((TextView) main.findViewById(R.id.tv_personality_signature)).getText().toString());
    }

    @Test
    public void sharePage() throws Exception {
        saveYearOfFlags();
        final UserActivity user = openUserPage();
        AppRunner.waitUntil(() -> "5件".equals(text(user, 2, R.id.tv_all_main_flaginfo_count)));
        shadowOf(user).clickMenuItem(R.id.share);
        // Sharing first asks for storage permission with request code 10.
        assertEquals(10, shadowOf(user).getLastRequestedPermission().requestCode);
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denied result only shows a toast; no capture starts.
        user.onRequestPermissionsResult(10, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有存储权限,无法正常工作哦", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The permission is granted in the shadow first, so a check made after this result also
        // passes.
        user.onRequestPermissionsResult(10, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        // the capture waits 2 s for each of the 7 rows
        for (int i = 0; i < 7; i++) {
            String captured = "scroll to " + i;
            // Each row logs under tag xf a message ending in scroll to plus its position; this
            // waits for all of positions 0 to 6.
            AppRunner.waitUntil(() -> ShadowLog.getLogsForTag("xf").stream().anyMatch(item -> item.msg.endsWith(captured)));
        }
        File file = new File(Constants.APP_FILE_PATH + "/images/share.jpeg");
        // The success toast names the saved file, and it marks the end of the capture.
        AppRunner.waitUntil(() -> ("截图已保存到" + file.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image size into options, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // one picture of all rows, longer than the screen
        assertTrue(options.outHeight > user.getWindow().getDecorView().getHeight());
        Intent chooser = shadowOf(user).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The stream is a FileProvider content URI for the saved file, not a file URI.
        assertEquals(Uri.parse("content://com.example.xf.flag.fileprovider/flag/images/share.jpeg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void evaluationFollowsTheFinishedShare() throws Exception {
        // One flag with four occurrences, all in the past; the loop confirms each one without
        // finishing it.
        FlagInfo read = saveFlag(past, "读书", "学习", past, past + 1000, past + 2000, past + 3000);
        for (int i = 0; i < 4; i++) {
            setState(read, i, true, false);
        }
        UserActivity user = openUserPage("毫无进展呢", R.drawable.do_worse);
        // With no finished occurrence, tapping the finished count opens no dialog.
        row(user, 2).findViewById(R.id.ll_finished_main_flaginfo).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // Each finished setState adds one to the finished count, so the page opens at 1, 2 and 3
        // of 4 finished, and each ratio maps to its own text and face.
        setState(read, 0, true, true);
        openUserPage("表现不太好哦", R.drawable.do_worse);
        setState(read, 1, true, true);
        openUserPage("表现一般般咯", R.drawable.do_default);
        setState(read, 2, true, true);
        openUserPage("哇哦，干的不错，再接再厉", R.drawable.do_good);
    }

    /** This year: 跑步 (4 times: finished, unfinished, unconfirmed, finished ahead) and a private 日记 (finished); one flag of last year. */
    private void saveYearOfFlags() throws Exception {
        // Ids are past, past + 1 and the last-year time, so the three flags never share an id.
        FlagInfo run = saveFlag(past, "跑步", "运动", past, past + 1000, past + 2000, future);
        setState(run, 0, true, true);
        setState(run, 1, true, false);
        setState(run, 3, false, true);
        FlagInfo diary = saveFlag(past + 1, "日记", "私密", past + 3000);
        setState(diary, 0, true, true);
        // 400 days before a January date lies before this year's start, so this flag is outside
        // this year's statistics.
        long lastYear = past - 400L * 24 * 3600 * 1000;
        saveFlag(lastYear, "去年", "运动", lastYear);
    }

    /** Opens the page with the four occurrences of the evaluation test and checks the ring's text and face. */
    private UserActivity openUserPage(String evaluation, int face) throws Exception {
        final UserActivity user = openUserPage();
        // Four is the occurrence count of the single read flag.
        AppRunner.waitUntil(() -> "4件".equals(text(user, 2, R.id.tv_all_main_flaginfo_count)));
        assertEquals(evaluation, text(user, 3, R.id.tv_evaluate));
        ImageView expression = (ImageView) row(user, 3).findViewById(R.id.iv_expression);
        // The face is checked by the drawable resource it was created from.
        assertEquals(face, shadowOf(expression.getDrawable()).getCreatedFromResId());
        return user;
    }

    /** Taps a state count and gives the dialog's title, its number of rows and the rows shown. */
    private static List<String> showList(UserActivity user, int id) {
        row(user, 2).findViewById(id).performClick();
        // Idling the main looper lets the dialog show and its list lay out before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.rv_overview_main_flaginfo);
        List<String> rows = new ArrayList<>(Arrays.asList(((TextView) dialog.findViewById(R.id.tv_alert_dialog_title)).getText().toString(),
                String.valueOf(list.getAdapter().getItemCount())));
        // Only attached rows are read, while the second entry is the adapter's full count, so the
        // two can differ.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            rows.add(((TextView) item.findViewById(R.id.tv_title)).getText() + " " + ((TextView) item.findViewById(R.id.tv_time)).getText()
                    + " " + ((TextView) item.findViewById(R.id.tv_type)).getText());
        }
        return rows;
    }

    private static boolean loaded(View avatar) {
        Drawable drawable = ((ImageView) avatar).getDrawable();
        // getCurrent looks through a wrapping drawable, so the check passes once the current layer
        // is Glide's bitmap.
        return drawable != null && drawable.getCurrent() instanceof GlideBitmapDrawable;
    }

    private static String format(long time) {
        // The pattern uses the default locale and time zone; E gives the day-of-week name in that
        // locale.
        return new SimpleDateFormat("yyyy-MM-dd E HH:mm").format(new Date(time));
    }

    /**
     * times must not be empty, since times[0] is the start time. Each value becomes one occurrence
     * with order equal to its index and the flag's id and title, and repeatCount is their number.
     */
    private FlagInfo saveFlag(long id, String title, String type, long... times) throws Exception {
        FlagInfo flagInfo = new FlagInfo();
        flagInfo.setId(id);
        flagInfo.setTitle(title);
        flagInfo.setType(type);
        // A 私密 flag is saved as not visible, which the page shows with a masked title.
        flagInfo.setVisible(!"私密".equals(type));
        flagInfo.setStartTime(times[0]);
        flagInfo.setRepeatCount(times.length);
        List<MainFlagInfo> list = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            MainFlagInfo mainFlagInfo = new MainFlagInfo();
            mainFlagInfo.setId(id);
            mainFlagInfo.setOrder(i);
            mainFlagInfo.setTime(times[i]);
            mainFlagInfo.setTitle(title);
            list.add(mainFlagInfo);
        }
        // The counter is read before the save, so a save counted earlier cannot satisfy the wait.
        final int before = saved;
        model.saveFlagInfo(flagInfo, list);
        AppRunner.waitUntil(() -> saved > before);
        occurrences.put(flagInfo, list);
        return flagInfo;
    }

    /** Confirms an occurrence as AlarmActivity does: its state through the model, the flag's finished count with it. */
    private void setState(FlagInfo flagInfo, int order, boolean confirmed, boolean finished) {
        MainFlagInfo mainFlagInfo = occurrences.get(flagInfo).get(order);
        mainFlagInfo.setConfirmed(confirmed);
        mainFlagInfo.setFinished(finished);
        // The same occurrence object is passed as both arguments of the update.
        model.updateMainFlagInfo(mainFlagInfo, mainFlagInfo);
        // The finished count grows on every call with finished set, so finishing the same
        // occurrence twice counts it twice.
        if (finished) {
            flagInfo.setFinishedCount(flagInfo.getFinishedCount() + 1);
            model.updateFlagFinishedCount(flagInfo, flagInfo.getFinishedCount());
        }
    }

    /** Starts the app and taps the drawer header, as a user opens the page. */
    private UserActivity openUserPage() throws Exception {
        // Each call launches a new main screen and replaces main with it.
        main = AppRunner.launch().get();
        main.findViewById(R.id.iv_header_bg).performClick();
        return AppRunner.<UserActivity>next(main).activity;
    }

    private static View row(UserActivity user, int position) {
        RecyclerView list = (RecyclerView) user.findViewById(R.id.rv_base_info);
        // Scrolling alone does not lay out rows in the test, so an exact measure and layout at the
        // current bounds follow, and the row at position is attached before it is looked up.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(UserActivity user, int position, int id) {
        return ((TextView) row(user, position).findViewById(id)).getText().toString();
    }

    private static List<String> drawnTexts(View view) {
        // Width and height are at least 1, because createBitmap rejects a zero size when the view
        // has not been laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        // The shadow canvas keeps a record of each drawText call, so the list holds the drawn
        // strings in drawing order.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }
}
