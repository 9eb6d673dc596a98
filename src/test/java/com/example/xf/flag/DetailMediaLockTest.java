/*
 * Robolectric tests that drive the app's screens end to end: adding flags through the edit form,
 * opening the detail screen, attaching images and voice clips, and setting then checking a gesture
 * password. AppRunner launches the main screen and follows each started activity; the private
 * helpers below click, swipe, draw frames and run the main looper. Tests share the files under
 * Constants.APP_FILE_PATH, the flag.db database, preferences and the toast history. A flag must be
 * saved and its row found (save) before a test taps it, and openDetail must run the detail
 * screen's frames and animation before its views are checked.
 */
package com.example.xf.flag;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.xf.flag.activity.DetailMainFlagInfoActicity;
import com.example.xf.flag.activity.FlagItemEditActivity;
import com.example.xf.flag.activity.GesturePasswordActivity;
import com.example.xf.flag.activity.ImageDisplayActivity;
import com.example.xf.flag.activity.RecordActivity;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailMediaLockTest {

    @Before
    public void grant() {
        // Grants storage and microphone permissions on the shadow application before each test, so
        // the app's checks for them pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Registers DeviceMediaProvider under the media authority, so resolver calls on media
        // Uris, such as the camera's output Uri that dataOf resolves, reach it.
        Robolectric.setupContentProvider(DeviceMediaProvider.class, MediaStore.AUTHORITY);
        // APP_FILE_PATH is fixed once per sandbox, so other tests' files would still be there.
        FileUtils.deleteDir(Constants.APP_FILE_PATH);
    }

    /** Opening an occurrence from an axis row, its detail screen, and closing it with back. */
    @Test
    public void axisRowOpensDetailWhichClosesOnBack() throws Exception {
        Activity main = AppRunner.launch().get();
        AppRunner.Next<FlagItemEditActivity> edit = AppRunner.openAddForm(main, "跑步");
        save(edit, "跑步");

        // The tap goes to the row's inner clickable layout that row returns, not to the recycler
        // child itself.
        row(main, "跑步").performClick();
        Activity d = openDetail(main);
        assertEquals("跑步", text(d, R.id.tv_flaginfo_title));
        assertEquals("默认", text(d, R.id.tv_flaginfo_type));
        assertEquals("没有备注信息", text(d, R.id.tv_flaginfo_note));
        // A flag saved without a start time shows a start a number of minutes ahead, and its start
        // in the form year-month-day hour:minute.
        assertTrue(text(d, R.id.tv_offset_time).endsWith("分钟后"));
        assertTrue(text(d, R.id.tv_start_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("未开始", text(d, R.id.tv_state));
        assertEquals(ContextCompat.getColor(d, R.color.color_light_gray), stateColor(d));
        assertEquals("未设置提醒", text(d, R.id.tv_if_alarm));
        // The counter reads current image over image count, so a flag with no images shows 1/0,
        // and one with three shows 1/3.
        assertEquals("1/0", text(d, R.id.tv_count));
        // Full opacity here means openDetail's idle let the enter animation finish.
        assertEquals(1f, d.findViewById(R.id.fl_detail_main_flaginfo).getAlpha(), 0f);

        d.onBackPressed();
        // The exit runs as an animation, so the looper is advanced a second before the activity
        // reports finishing.
        idleFor(1000);
        assertTrue(d.isFinishing());
    }

    /** Opening the detail from the top card, and sharing its screenshot (refused while the progress bar animates). */
    @Test
    public void topCardOpensDetailWhoseScreenshotIsShared() throws Exception {
        final Activity main = AppRunner.launch().get();
        // Taken before the add tap so the wait below measures from that tap.
        final long addTapped = System.currentTimeMillis();
        AppRunner.Next<FlagItemEditActivity> edit = AppRunner.openAddForm(main, "读书");
        ((EditText) edit.activity.findViewById(R.id.et_flag_note_edit)).setText("每天二十页");
        save(edit, "读书");
        // MainActivity drops a tap that comes within a second of the one before it.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 1100 ms leaves a margin over the one-second window, so the card tap is not
                // dropped.
                return System.currentTimeMillis() - addTapped > 1100;
            }
        });

        main.findViewById(R.id.cv_latest_main_flaginfo).performClick();
        AppRunner.Next<DetailMainFlagInfoActicity> next = AppRunner.next(main);
        // The card starts the detail without a width extra.
        assertFalse(next.intent.hasExtra("width"));
        final Activity d = next.activity;
        // The first frame starts the progress animation; after one second it is still running, so
        // sharing is refused with a toast.
        frame(d);
        idleFor(1000);
        assertEquals("每天二十页", text(d, R.id.tv_flaginfo_note));
        shadowOf(d).clickMenuItem(R.id.share);
        assertEquals("还在加载动画呢", ShadowToast.getTextOfLatestToast());

        // Another frame is drawn before sharing again, and this time the share goes ahead.
        frame(d);
        shadowOf(d).clickMenuItem(R.id.share);
        final File shot = new File(Constants.APP_FILE_PATH + "/images/share2.jpeg");
        // The screenshot is saved off the immediate click, so the test polls for the toast that
        // names the saved path.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ("截图已保存到" + shot.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(shot.length() > 0);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a file-provider Uri whose path under the flag root matches the file
        // written under APP_FILE_PATH/images.
        assertEquals(Uri.parse("content://com.example.xf.flag.fileprovider/flag/images/share2.jpeg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Attaching images (photo, cancelled photo, picked images without duplicates, swipe away), viewing one, and the detail's image pager. */
    @Test
    public void imagesAreAddedViewedSavedAndShownInDetail() throws Exception {
        Activity main = AppRunner.launch().get();
        AppRunner.Next<FlagItemEditActivity> edit = AppRunner.openAddForm(main, "看海");
        Activity form = edit.activity;

        File photo = takePhoto(form, Activity.RESULT_OK);
        // A cancelled capture leaves the strip unchanged, even though a camera Uri was handed out.
        takePhoto(form, Activity.RESULT_CANCELED);
        File sea = writeBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/sea.jpg"));
        File sky = writeBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/sky.jpg"));
        File rock = writeBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/rock.jpg"));
        // The taken photo is picked again along with three new files; the duplicate is dropped, so
        // 1 photo plus 4 picked minus 1 repeat gives 4 items.
        pickImages(form, photo, sea, sky, rock);
        RecyclerView strip = form.findViewById(R.id.rv_image);
        idle();
        assertEquals(4, strip.getAdapter().getItemCount());

        // Dragging the second item (sea) up by the strip's full height removes it, leaving photo,
        // sky, rock.
        swipe(strip, strip.getChildAt(1), 0, -strip.getHeight());
        idle();
        assertEquals(3, strip.getAdapter().getItemCount());

        // After the removal, position 1 holds sky, which the viewer must receive as its path.
        strip.getChildAt(1).findViewById(R.id.iv_image).performClick();
        AppRunner.Next<ImageDisplayActivity> viewer = AppRunner.next(form);
        assertEquals(sky.getPath(), viewer.intent.getStringExtra("image_path"));
        viewer.activity.findViewById(R.id.iv_content).performClick();
        assertTrue(viewer.activity.isFinishing());

        save(edit, "看海");
        // Saved paths keep the strip's order once the swiped image is removed.
        assertEquals(Arrays.asList(photo.getPath(), sky.getPath(), rock.getPath()), column("select path from image_path"));

        row(main, "看海").performClick();
        Activity d = openDetail(main);
        assertEquals("1/3", text(d, R.id.tv_count));
        RecyclerView pages = d.findViewById(R.id.rv_image);
        View panel = d.findViewById(R.id.ll_detail_main_flaginfo);
        // A tap on a page hides the info panel; a second tap, after the animation time, shows it
        // again at full opacity.
        pages.getChildAt(0).performClick();
        idleFor(1000);
        assertEquals(View.GONE, panel.getVisibility());
        pages.getChildAt(0).performClick();
        idleFor(1000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(1f, panel.getAlpha(), 0f);
    }

    /** Recording, playing and returning voice notes to the edit screen, and playing them from the detail. */
    @Test
    public void voiceNoteIsRecordedPlayedAndSavedWithFlag() throws Exception {
        Activity main = AppRunner.launch().get();
        AppRunner.Next<FlagItemEditActivity> edit = AppRunner.openAddForm(main, "背单词");
        shadowOf(edit.activity).clickMenuItem(R.id.record);
        AppRunner.Next<RecordActivity> rec = AppRunner.next(edit.activity);
        // The edit screen starts the recorder with request code 9.
        assertEquals(9, rec.requestCode);
        Activity r = rec.activity;

        assertEquals("保存成功", nameClip(record(r), "晨读"));
        String saved = Constants.APP_FILE_PATH + "/records/晨读.mp3";
        assertTrue(new File(saved).length() > 0);
        // Naming a clip moves it out of the tmp folder, leaving it empty.
        assertEquals(0, new File(Constants.APP_FILE_PATH + "/tmp").list().length);
        RecyclerView list = r.findViewById(R.id.rv_records);
        idle();
        View item = list.getChildAt(0);
        assertEquals("晨读.mp3", ((TextView) item.findViewById(R.id.tv_name)).getText().toString());
        // The length comes from the 3000 ms duration nameClip registers for this path, shown as 3
        // seconds.
        assertEquals("3秒", ((TextView) item.findViewById(R.id.tv_length)).getText().toString());

        // the player checks its states as a device's does; the second tap comes while it prepares
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        item.performClick();
        // The second tap arrives while the player is still preparing; with EMULATE set it must not
        // reach an illegal player state.
        item.performClick();
        // 4000 ms passes the clip's 3000 ms length, so playback completes and the finish toast
        // shows.
        idleFor(4000);
        assertEquals("播放完毕", ShadowToast.getTextOfLatestToast());

        shadowOf(r).clickMenuItem(R.id.finish);
        assertTrue(r.isFinishing());
        // Hands the recorder's result back to the edit screen before saving, so the clip's path is
        // stored with the flag.
        rec.returnResult();
        save(edit, "背单词");
        assertEquals(Arrays.asList(saved), column("select path from record_path"));

        row(main, "背单词").performClick();
        Activity d = openDetail(main);
        shadowOf(d).clickMenuItem(R.id.record);
        AppRunner.Next<RecordActivity> play = AppRunner.next(d);
        // From the detail screen the recorder opens in play mode, hiding the record button and
        // listing the flag's one clip.
        assertEquals("play", play.intent.getStringExtra("action"));
        assertEquals(View.GONE, play.activity.findViewById(R.id.btn_record).getVisibility());
        idle();
        assertEquals(1, ((RecyclerView) play.activity.findViewById(R.id.rv_records)).getChildCount());
    }

    /** The recording name's refusals, a clip saved after the screen was left and resumed, and deleting a clip. */
    @Test
    public void recordingNamesAreCheckedAndClipsDeleteBySwipe() throws Exception {
        Activity main = AppRunner.launch().get();
        AppRunner.Next<FlagItemEditActivity> edit = AppRunner.openAddForm(main, "练琴");
        shadowOf(edit.activity).clickMenuItem(R.id.record);
        AppRunner.Next<RecordActivity> rec = AppRunner.next(edit.activity);
        Activity r = rec.activity;

        AlertDialog naming = record(r);
        // Empty names and names with a slash are refused with a toast, and the same dialog is
        // reused for the next try.
        assertEquals("不能为空", nameClip(naming, ""));
        assertEquals("名称里不能包含\"/\"", nameClip(naming, "a/b"));
        assertEquals("保存成功", nameClip(naming, "音阶"));
        // the screen is left and come back to; its list still binds new clips
        rec.controller.pause().stop().restart().resume();
        naming = record(r);
        assertEquals("存在同名文件", nameClip(naming, "音阶"));
        // A name already in use is refused and the dialog stays open, so another name can be tried
        // in it.
        assertTrue(naming.isShowing());
        assertEquals("保存成功", nameClip(naming, "练习曲"));

        RecyclerView list = r.findViewById(R.id.rv_records);
        idle();
        // The clip named first sits at position 1, below the clip named after it.
        View first = list.getChildAt(1);
        assertEquals("音阶.mp3", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        // A swipe right across the list's full width deletes the clip file and its row.
        swipe(list, first, list.getWidth(), 0);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Constants.APP_FILE_PATH + "/records/音阶.mp3").exists());
        assertEquals(1, list.getAdapter().getItemCount());

        // Finish while recording stops it as the button does; the next tap records again.
        r.findViewById(R.id.btn_record).performClick();
        shadowOf(r).clickMenuItem(R.id.finish);
        // Finishing while recording resets the tip to its idle text, as stopping with the button
        // does.
        assertEquals("点击说话", text(r, R.id.tv_tip));
        assertEquals("保存成功", nameClip(record(r), "和弦"));
    }

    /** Unlocking private flags from the drawer header and from a masked row: setting a gesture (a mismatch is refused) and verifying it (a wrong pattern is refused). */
    @Test
    public void gestureIsSetThenVerifiedToShowPrivateFlags() throws Exception {
        Activity main = AppRunner.launch().get();
        AppRunner.Next<FlagItemEditActivity> edit = AppRunner.openAddForm(main, "日记");
        // The visible menu item makes the flag private, so its axis row shows the masked title
        // that save waits for.
        shadowOf(edit.activity).clickMenuItem(R.id.visible);
        save(edit, "**");

        drawerRow(main, "私密").performClick();
        AppRunner.Next<GesturePasswordActivity> set = AppRunner.next(main);
        // Setting a gesture uses request code 7; verifying one below uses 8.
        assertEquals(7, set.requestCode);
        View lock = set.activity.findViewById(R.id.gesture_lock);
        TextView tip = set.activity.findViewById(R.id.tv_tip);
        // a gesture taken over by the screen (cancelled) leaves nothing in the next route: touching
        // the centre again draws only the line from it to the finger
        float x = lock.getWidth() / 2f, y = lock.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, x, y, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(lock.getWidth(), lock.getHeight(), Bitmap.Config.ARGB_8888));
        lock.draw(canvas);
        // Only one line was drawn, so the cancelled gesture left no earlier point in the route.
        assertEquals(1, shadowOf(canvas).getLinePaintHistoryCount());
        lock.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
        // Points are numbered 0 to 8 on the lock's three-by-three grid; the first drawing asks for
        // a repeat.
        AppRunner.drawPattern(lock, 0, 1, 2, 5, 8);
        assertEquals("请再次输入", tip.getText().toString());
        AppRunner.drawPattern(lock, 0, 3, 6, 7, 8);
        assertEquals("图案不一致，请重新输入", tip.getText().toString());
        // After a mismatch the pattern is drawn twice more, as a first entry and its repeat.
        AppRunner.drawPattern(lock, 0, 1, 2, 5, 8);
        AppRunner.drawPattern(lock, 0, 1, 2, 5, 8);
        assertTrue(set.activity.isFinishing());
        set.returnResult();
        assertEquals("已设置密码", ShadowToast.getTextOfLatestToast());
        // The pattern is stored as the MD5 of its point numbers joined in order, here 01258.
        assertEquals(CommonUtils.makeMD5("01258"), CommonUtils.getPreference("setted_password", "String", null));
        idle();
        // Once unlocked, both the axis row and the drawer list show the real title; row and
        // drawerRow assert they are found.
        row(main, "日记");
        drawerRow(main, "日记");

        // Tapping the private entry again hides private flags, so the axis row shows the masked
        // title once more.
        drawerRow(main, "私密").performClick();
        idle();
        row(main, "**").performClick();
        AppRunner.Next<GesturePasswordActivity> verify = AppRunner.next(main);
        assertEquals(8, verify.requestCode);
        lock = verify.activity.findViewById(R.id.gesture_lock);
        AppRunner.drawPattern(lock, 0, 3, 6, 7, 8);
        assertEquals("密码错误，请重新输入", ((TextView) verify.activity.findViewById(R.id.tv_tip)).getText().toString());
        // A wrong pattern keeps the verify screen open with an error tip; the right one finishes
        // it.
        assertFalse(verify.activity.isFinishing());
        AppRunner.drawPattern(lock, 0, 1, 2, 5, 8);
        assertTrue(verify.activity.isFinishing());
        verify.returnResult();
        idle();
        row(main, "日记");
    }

    // ---- steps through the app ----

    /** Saves the form, hands its result to MainActivity and waits for the axis row showing {@code shown}. */
    private static void save(AppRunner.Next<FlagItemEditActivity> edit, final String shown) throws Exception {
        // The finish menu item ends the form; returnResult then delivers its result to the screen
        // that started it.
        shadowOf(edit.activity).clickMenuItem(R.id.finish);
        edit.returnResult();
        final Activity main = edit.from;
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Running the looper inside the poll lets the main screen process the result and
                // rebind its list between checks.
                idle();
                return find(main.findViewById(R.id.rv_main_flaginfo), R.id.tv_flaginfo_title, shown) != null;
            }
        });
    }

    /** Runs the detail screen that {@code main} started through its first frame and enter animation. */
    private static Activity openDetail(Activity main) throws Exception {
        // frame starts the enter animation, idleFor lets it run, and the second frame draws the
        // finished state.
        Activity d = AppRunner.next(main).activity;
        frame(d);
        idleFor(1000);
        frame(d);
        return d;
    }

    /**
     * Picks the take-photo option and answers the camera request with resultCode; the file is only
     * written for RESULT_OK.
     */
    private static File takePhoto(Activity form, int resultCode) throws Exception {
        shadowOf(form).clickMenuItem(R.id.add_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's output Uri is a media content Uri; dataOf asks DeviceMediaProvider for the
        // file path it was given.
        File photo = new File(dataOf(form, (Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        if (resultCode == Activity.RESULT_OK) {
            writeBytes(photo);
        }
        // No result intent is sent; the app relies on the output Uri it chose itself.
        shadowOf(form).receiveResult(camera.intent, resultCode, null);
        return photo;
    }

    /**
     * Picks the choose-images option and returns all files as one ClipData, the first through
     * newRawUri and the rest as added items.
     */
    private static void pickImages(Activity form, File... files) {
        shadowOf(form).clickMenuItem(R.id.add_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pick_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Picking uses request code 1.
        assertEquals(1, picker.requestCode);
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    /**
     * Taps record, then stop; the clip the microphone wrote to Flag/tmp is the file the naming
     * dialog offers.
     */
    private static AlertDialog record(Activity r) throws Exception {
        r.findViewById(R.id.btn_record).performClick();
        // After the first tap the tip reads the stop prompt, showing recording is under way.
        assertEquals("点击停止", text(r, R.id.tv_tip));
        r.findViewById(R.id.btn_record).performClick();
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        String tmpName = ((EditText) naming.findViewById(R.id.et_input)).getText().toString();
        // Four bytes are written to the tmp file the dialog names, so the clip it saves has
        // content.
        writeBytes(new File(Constants.APP_FILE_PATH + "/tmp/" + tmpName));
        return naming;
    }

    /** Types a name and confirms; returns the toast that answered. */
    private static String nameClip(AlertDialog naming, String name) {
        // Registers a 3000 ms clip for the path this name will be saved to, so the shadow player
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.APP_FILE_PATH + "/records/" + name + ".mp3"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ((EditText) naming.findViewById(R.id.et_input)).setText(name);
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The latest toast is read after idling, so a toast posted by the confirm click is the one
        // returned.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    // ---- touch ----

    /** Drags a finger from the centre of {@code item} by (dx, dy) inside {@code parent}, then lets go. */
    private static void swipe(ViewGroup parent, View item, float dx, float dy) {
        // Coordinates are in the parent's space, starting from the item's centre.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart; with dx 100 the finger is at x+10, x+20, up to x+100, then lifts
        // at 220 ms.
        for (int i = 1; i <= 10; i++) {
            parent.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // One second lets the swipe's animation and any resulting removal settle.
        idleFor(1000);
    }

    // ---- looking ----

    /** The display draws a frame of the window (TranslationDrawable starts its animation on a draw). */
    private static void frame(Activity a) {
        View decor = a.getWindow().getDecorView();
        // Draws into a bitmap the size of the decor view, then runs the looper so work posted by
        // the draw happens.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity main, String shown) {
        View row = find(main.findViewById(R.id.rv_main_flaginfo), R.id.tv_flaginfo_title, shown);
        assertNotNull("no axis row " + shown, row);
        // Returns the row's inner layout, which carries the click listener the tests use.
        return row.findViewById(R.id.ll_flaginfo_item);
    }

    private static View drawerRow(Activity main, String shown) {
        // The private category entry is matched on its type text; flag entries are matched on
        // their flag text.
        View row = find(main.findViewById(R.id.rv_flaginfo), "私密".equals(shown) ? R.id.tv_type : R.id.tv_flag, shown);
        assertNotNull("no drawer row " + shown, row);
        return row;
    }

    private static View find(RecyclerView rv, int textId, String shown) {
        // Only children currently laid out are searched; null means no shown row matches.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(textId);
            if (tv != null && shown.equals(tv.getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    /** The file a content: Uri stands for. */
    private static String dataOf(Activity a, Uri uri) {
        Cursor c = a.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        // Reads the first row's data column, the path the provider recorded for this Uri.
        c.moveToFirst();
        String path = c.getString(0);
        c.close();
        return path;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int stateColor(Activity d) {
        RippleDrawable bg = (RippleDrawable) d.findViewById(R.id.btn_state).getBackground();
        // The state button's colour is the gradient inside layer 0 of its ripple background.
        return ((GradientDrawable) bg.getDrawable(0)).getColor().getDefaultColor();
    }

    private static List<String> column(String sql) {
        // Opens the app's flag.db read-only and returns the first column of each result row in
        // query order.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("flag.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        List<String> values = new ArrayList<>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        db.close();
        return values;
    }

    private static File writeBytes(File file) throws Exception {
        // Creates missing parent folders first; the four bytes make the file's length non-zero.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        return file;
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms, running tasks and animation frames due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
