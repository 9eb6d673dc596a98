/*
 * Robolectric tests that drive the flag app through its screens, starting from a launched
 * MainActivity: adding, editing and deleting flags, managing categories, private flags, search,
 * the year menu, the time-axis unit and shares from other apps. Each test launches MainActivity,
 * then steps into child activities through AppRunner.Next handles, whose returnResult hands each
 * result back to the activity that started it. Tests then check the SQLite tables through rows()
 * and the shown views through the matching and shows helpers. AppRunner.waitUntil and frame() let
 * posted work and list layout finish before asserting. The share tests keep the started
 * FlagInfoAddService in the addService field, so share must run before shareFinish.
 */
package com.example.xf.flag;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.provider.Settings;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.xf.flag.activity.AlarmSettingActivity;
import com.example.xf.flag.activity.CategoryActivity;
import com.example.xf.flag.activity.FlagItemEditActivity;
import com.example.xf.flag.activity.MainActivity;
import com.example.xf.flag.activity.SettingActivity;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.database.FlagDatabaseOpenHelper;
import com.example.xf.flag.service.FlagInfoAddService;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.widget.SerialNumber;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Flags, categories and the time axis, each job run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class FlagJobsTest {

    /**
     * The full add path: title and note, a start time, a new category, and an alarm with 3 repeats
     * 2 minutes apart. The test then checks both tables, the main screen, the drawer and the
     * scheduled alarm.
     */
    @Test
    public void addsFlagThroughPickerCategoryAndAlarmScreens() throws Exception {
        MainActivity main = launchMain();
        AppRunner.Next<FlagItemEditActivity> edit = openEditor(main);
        type(edit.activity, R.id.et_flag_title_edit, "跑步");
        type(edit.activity, R.id.et_flag_note_edit, "五公里");
        // Seconds and milliseconds are zeroed so that t equals the stored start_time and the
        // minute-precision label at the check below.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Eleven minutes ahead keeps every occurrence in the future and gives the offset label a
        // two-digit value.
        start.add(Calendar.MINUTE, 11);
        long t = start.getTimeInMillis();
        AppRunner.pickStartTime(edit.activity, start);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(start.getTime()), text(edit.activity, R.id.tv_flaginfo_start_time));
        addCategory(edit.activity, "运动");
        assertEquals("运动", text(edit.activity, R.id.tv_flaginfo_type));
        AppRunner.Next<AlarmSettingActivity> alarm = openAlarmSetting(edit.activity);
        type(alarm.activity, R.id.et_repeat_count, "3");
        type(alarm.activity, R.id.et_interval, "2");
        // The unit opens a popup list, not a dialog, so the latest popup window is read from the
        // application shadow. Item 0 is shown as 分钟, which the next check asserts.
        alarm.activity.findViewById(R.id.ll_interval_unit).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        assertEquals("分钟", text(alarm.activity, R.id.tv_interval_unit));
        // Toggling this switch is what stores pop_alarm_layout as 1 in the flaginfo row below.
        alarm.activity.findViewById(R.id.sc_pop_alarm_layout).performClick();
        shadowOf(alarm.activity).clickMenuItem(R.id.finish);
        alarm.returnResult();
        finishEditor(main, edit, "添加成功");

        // The generated flag id is read back, because both tables and the alarm preference are
        // keyed by it.
        long id = Long.parseLong(rows("select id from flaginfo").get(0));
        assertEquals(list("跑步|五公里|运动|3|0|2|0|1|" + t), rows("select title,note,type,repeat_count,finished_count,time_interval,time_unit,pop_alarm_layout,start_time from flaginfo"));
        // Occurrences step by interval times unit from the start: 2 minutes is 120000 ms, so the
        // three order_count rows hold t, t+120000 and t+240000.
        assertEquals(list(id + "|0|跑步|" + t, id + "|1|跑步|" + (t + 120000), id + "|2|跑步|" + (t + 240000)),
                rows("select id,order_count,title,time from main_flaginfo order by order_count"));
        assertEquals("即将到来", main.getSupportActionBar().getTitle());
        assertEquals("跑步", text(main, R.id.tv_title));
        assertEquals("五公里", text(main, R.id.tv_note));
        assertEquals("已完成0次, 目标3次", text(main, R.id.tv_count));
        // The pattern accepts 0 to 19 minutes, so the check holds whether 10 or 11 minutes remain
        // by the time the label is drawn.
        assertTrue(text(main, R.id.tv_offset_time).matches("1?\\d分钟后"));
        assertEquals(3, axisOccurrences(main));
        assertFalse(occurrenceRows(main, "跑步").isEmpty());
        assertTrue(shows(main.findViewById(R.id.rv_flaginfo), "运动"));
        assertEquals("共有 1 个目标", text(main, R.id.tv_flag_count));
        // The next alarm fires at the first occurrence t as an RTC_WAKEUP alarm, and the
        // preference records which flag it belongs to.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(main.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
        assertEquals(t, scheduled.getTriggerAtMs());
        assertEquals(id, (long) CommonUtils.getPreference("alarm_main_flaginfo_id", "Long", 0L));
    }

    /**
     * Covers the alarm screen's repeat-count rule and the default title for an empty one.
     */
    @Test
    public void emptyTitleSavesAsUntitledAndZeroRepeatsAreRefused() throws Exception {
        MainActivity main = launchMain();
        AppRunner.Next<FlagItemEditActivity> edit = openEditor(main);
        AppRunner.Next<AlarmSettingActivity> alarm = openAlarmSetting(edit.activity);
        // Zero is refused as soon as it is typed: a toast shows, the field clears, and the
        // interval stays disabled until a valid count is entered.
        type(alarm.activity, R.id.et_repeat_count, "0");
        assertEquals("至少为1次!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(alarm.activity, R.id.et_repeat_count));
        assertFalse(alarm.activity.findViewById(R.id.et_interval).isEnabled());
        type(alarm.activity, R.id.et_repeat_count, "2");
        assertTrue(alarm.activity.findViewById(R.id.et_interval).isEnabled());
        shadowOf(alarm.activity).clickMenuItem(R.id.finish);
        alarm.returnResult();
        finishEditor(main, edit, "添加成功");

        // No title was typed, so 无标题 is stored. A count of 2 yields two occurrence rows, even
        // though no interval was entered.
        assertEquals(list("无标题|2"), rows("select title,repeat_count from flaginfo"));
        assertEquals(2, rows("select * from main_flaginfo").size());
        assertEquals("无标题", text(main, R.id.tv_title));
    }

    /**
     * Editing a flag opened from its drawer row. Finishing with no changes cancels, while a
     * changed title asks for confirmation and saves.
     */
    @Test
    public void editsFlagFromDrawerRow() throws Exception {
        MainActivity main = launchMain();
        addFlag(main, "读书");
        String oldId = rows("select id from flaginfo").get(0);
        // Flag rows exist only while their category group is expanded, so 默认 is opened before the
        // row is looked up.
        expandGroup(main, "默认");
        flagRow(main, "读书").performClick();
        AppRunner.Next<FlagItemEditActivity> unchanged = AppRunner.next(main);
        shadowOf(unchanged.activity).clickMenuItem(R.id.finish);
        assertTrue(unchanged.activity.isFinishing());
        // With nothing changed, the editor closes with RESULT_CANCELED, so MainActivity has
        // nothing to save.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged.activity).getResultCode());

        flagRow(main, "读书").performClick();
        AppRunner.Next<FlagItemEditActivity> edit = AppRunner.next(main);
        // An action extra of 1 marks the editor as editing an existing flag; openEditor's add path
        // instead uses request code 0.
        assertEquals(1, edit.intent.getIntExtra("action", -1));
        assertEquals("读书", text(edit.activity, R.id.et_flag_title_edit));
        type(edit.activity, R.id.et_flag_title_edit, "读两本书");
        shadowOf(edit.activity).clickMenuItem(R.id.finish);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm button's work is posted, so the looper is drained before the result goes
        // back to MainActivity.
        idle();
        edit.returnResult();
        AppRunner.waitUntil(() -> shows(main, "更新成功"));

        List<String> flags = rows("select id,title from flaginfo");
        assertEquals(1, flags.size());
        assertTrue(flags.get(0).endsWith("|读两本书"));
        // The updated flag carries a new id, not the old one, and main_flaginfo must follow that
        // new id.
        assertFalse(flags.get(0).startsWith(oldId + "|"));
        assertEquals(list(flags.get(0).split("\\|")[0] + "|读两本书"), rows("select id,title from main_flaginfo"));
        assertEquals(1, occurrenceRows(main, "读两本书").size());
        assertEquals(1, axisOccurrences(main));
        assertNotNull(flagRow(main, "读两本书"));
        assertEquals("读两本书", text(main, R.id.tv_title));
        assertEquals("共有 1 个目标", text(main, R.id.tv_flag_count));
    }

    /**
     * Deleting from a drawer row removes the flag, its occurrences and its image and recording
     * rows, clears alarms and shows the empty placeholders.
     */
    @Test
    public void deletesFlagFromDrawerAfterConfirming() throws Exception {
        MainActivity main = launchMain();
        addFlag(main, "读书");
        expandGroup(main, "默认");
        flagRow(main, "读书").performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));

        // The table name is the assertion message, so a failure says which table kept rows.
        for (String table : new String[]{"flaginfo", "main_flaginfo", "image_path", "record_path"}) {
            assertEquals(table, 0, rows("select * from " + table).size());
        }
        // The list is laid out again after the delete before the axis and placeholders are read.
        frame();
        assertEquals(0, axisOccurrences(main));
        assertTrue(shows(main.findViewById(R.id.rv_flaginfo), "空空如也"));
        assertEquals("共有 0 个目标", text(main, R.id.tv_flag_count));
        assertEquals("快去立个Flag吧~", text(main, R.id.tv_title));
        assertTrue(shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    /**
     * With two category groups expanded, the row positions in the drawer shift. Deleting 读书 must
     * still remove that flag and leave 俯卧撑.
     */
    @Test
    public void drawerDeleteAfterAGroupAboveOpensRemovesThatFlag() throws Exception {
        MainActivity main = launchMain();
        // Taken before the first add taps the button; the wait below measures from this point.
        long tapped = System.currentTimeMillis();
        addFlag(main, "读书");
        // the add button drops a tap that comes within a second of the last one (a wall-clock second)
        AppRunner.waitUntil(() -> System.currentTimeMillis() - tapped > 1100);
        AppRunner.Next<FlagItemEditActivity> edit = openEditor(main);
        type(edit.activity, R.id.et_flag_title_edit, "俯卧撑");
        addCategory(edit.activity, "运动");
        finishEditor(main, edit, "添加成功");
        // the drawer lists 运动 above 默认
        expandGroup(main, "默认");
        expandGroup(main, "运动");
        // 读书 sits under 默认, below the opened 运动 group, so its adapter position differs from its
        // position within its own group.
        flagRow(main, "读书").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        frame();
        assertEquals(null, flagRow(main, "读书"));
        // The emptied 默认 group disappears from the drawer along with its only flag.
        assertEquals(null, groupRow(main, "默认"));
        assertNotNull(flagRow(main, "俯卧撑"));
    }

    /**
     * The long-press list on an axis occurrence has options by position: 0 deletes that one
     * occurrence, 1 copies the title, and 2 opens the editor.
     */
    @Test
    public void occurrenceLongPressDeletesOneCopiesTitleAndOpensEditor() throws Exception {
        MainActivity main = launchMain();
        AppRunner.Next<FlagItemEditActivity> edit = openEditor(main);
        type(edit.activity, R.id.et_flag_title_edit, "喝水");
        AppRunner.Next<AlarmSettingActivity> alarm = openAlarmSetting(edit.activity);
        type(alarm.activity, R.id.et_repeat_count, "3");
        type(alarm.activity, R.id.et_interval, "1");
        shadowOf(alarm.activity).clickMenuItem(R.id.finish);
        alarm.returnResult();
        finishEditor(main, edit, "添加成功");
        // Kept to check that the edit option passes this same flag to the editor.
        long id = Long.parseLong(rows("select id from flaginfo").get(0));

        occurrenceOption(main, "喝水", 1);
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        // The copy option puts the title on the clipboard as the first item of the primary clip.
        assertEquals("喝水", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shows(main, "已复制"));

        occurrenceOption(main, "喝水", 0);
        AppRunner.waitUntil(() -> shows(main, "删除成功"));
        // Deleting occurrence 0 leaves order counts 1 and 2, not renumbered, and lowers the flag's
        // repeat_count from 3 to 2.
        assertEquals(list("1", "2"), rows("select order_count from main_flaginfo order by order_count"));
        assertEquals(list("2"), rows("select repeat_count from flaginfo"));
        assertEquals(2, axisOccurrences(main));
        expandGroup(main, "默认");
        // The drawer row shows finished/target, now 0/2 after one occurrence was removed.
        assertEquals("0/2", ((TextView) flagRow(main, "喝水").findViewById(R.id.tv_count)).getText().toString());

        occurrenceOption(main, "喝水", 2);
        // The edit option starts the editor for a result rather than via AppRunner, so the started
        // intent is read directly.
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FlagItemEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("action", -1));
        assertEquals(id, ((com.example.xf.flag.bean.FlagInfo) editor.getSerializableExtra("flaginfo")).getId());
    }

    /**
     * Search on a long axis: a match that is not laid out is scrolled to and highlighted, and back
     * clears the filter and the highlight.
     */
    @Test
    public void searchScrollsToFirstMatchAndBackClearsFilter() throws Exception {
        // Saved before launch so the axis starts in unit 0, which spans the whole year (see
        // rowsByUnit in the axis-unit test).
        CommonUtils.savePreference("selected_time_unit", "Int", 0);
        MainActivity main = launchMain();
        Calendar far = Calendar.getInstance();
        // Picks a day of the current year far from today: the last day of December in the first
        // half of the year, otherwise the first of January. The occurrence is then off screen at
        // first.
        far.set(far.get(Calendar.YEAR), far.get(Calendar.MONTH) < 6 ? 11 : 0, far.get(Calendar.MONTH) < 6 ? 31 : 1, 8, 0, 0);
        AppRunner.Next<FlagItemEditActivity> edit = openEditor(main);
        type(edit.activity, R.id.et_flag_title_edit, "体检");
        AppRunner.pickStartTime(edit.activity, far);
        finishEditor(main, edit, "添加成功");
        frame();
        // Not laid out yet, since a RecyclerView only holds views for visible positions.
        assertEquals(0, occurrenceRows(main, "体检").size());

        SearchView search = find(main.findViewById(R.id.toolbar), SearchView.class);
        search.setIconified(false);
        // Passing false sets the query without submitting it; the filter works from the query text
        // alone.
        search.setQuery("体", false);
        frame();
        List<TextView> found = occurrenceRows(main, "体检");
        assertEquals(1, found.size());
        // The match is the title's first character, so a span over 0..1 must exist; it is opaque
        // red.
        ForegroundColorSpan[] red = ((Spanned) found.get(0).getText()).getSpans(0, 1, ForegroundColorSpan.class);
        assertEquals(0xffff0000, red[0].getForegroundColor());

        main.onBackPressed();
        frame();
        assertTrue(search.isIconified());
        // After back, the title is plain text again rather than a Spanned with highlight spans.
        assertFalse(occurrenceRows(main, "体检").get(0).getText() instanceof Spanned);
    }

    /**
     * The year menu lists years by position; picking the next year moves the axis there, and
     * picking the current year brings the flag back.
     */
    @Test
    public void yearMenuShowsThatYear() throws Exception {
        MainActivity main = launchMain();
        addFlag(main, "读书");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        shadowOf(main).clickMenuItem(R.id.year);
        AlertDialog years = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 25 is next year, so the list starts 24 years before the current one and
        // position 24 is the current year.
        assertEquals((year + 1) + "年", years.getListView().getAdapter().getItem(25));
        years.getListView().performItemClick(null, 25, 25);
        AppRunner.waitUntil(() -> "最近没事儿了".equals(main.getSupportActionBar().getTitle()));
        // The year is stored as an offset from 1900: for example, a next year of 2001 would be
        // stored as 101.
        assertEquals(year + 1 - 1900, (int) CommonUtils.getPreference("current_year", "Int", 0));
        Calendar first = Calendar.getInstance();
        first.set(year + 1, first.get(Calendar.MONTH), 1, 0, 0, 0);
        first.set(Calendar.MILLISECOND, 0);
        // The axis begins at midnight on the first day of the current month in the chosen year.
        assertEquals(first.getTimeInMillis(), axisTime(main, 0));
        // With no flags that year, the axis holds only one label row per day of that month.
        assertEquals(first.getActualMaximum(Calendar.DAY_OF_MONTH), axisCount(main));
        assertEquals(0, axisOccurrences(main));

        shadowOf(main).clickMenuItem(R.id.year);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 24, 24);
        AppRunner.waitUntil(() -> "即将到来".equals(main.getSupportActionBar().getTitle()));
        frame();
        assertEquals(1, occurrenceRows(main, "读书").size());
        assertEquals("读书", text(main, R.id.tv_title));
    }

    /**
     * Switches the saved axis unit four times from one settings screen and checks the axis row
     * count for each. It also checks that reloads leave no cursor open from createFlagInfo.
     */
    @Test
    public void axisUnitFromSettingsSpansYearMonthWeekAndDay() throws Exception {
        // CloseGuard is on, so cursors that are never closed are reported with the stack where
        // they were opened.
        CloseGuard.setEnabled(true); // open cursors keep where they were opened
        // the device's default alarm tone, which the settings screen names
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ALARM_ALERT, "content://media/internal/audio/media/7");
        MainActivity main = launchMain();
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        AppRunner.Next<FlagItemEditActivity> edit = openEditor(main);
        type(edit.activity, R.id.et_flag_title_edit, "午饭");
        AppRunner.pickStartTime(edit.activity, noon);
        finishEditor(main, edit, "添加成功");
        // Days in the current year and month: 365 or 366, and 28 to 31.
        int daysInYear = noon.getActualMaximum(Calendar.DAY_OF_YEAR);
        int daysInMonth = noon.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Indexed by unit: year is 12 month labels, one per day and the occurrence (378 in a
        // 365-day year); month is one per day plus 1 (32 for a 31-day month); week and day are 8
        // each.
        int[] rowsByUnit = {12 + daysInYear + 1, daysInMonth + 1, 7 + 1, 7 + 1};
        // one settings screen: each choice is compared with the unit saved now; day and week both
        // show 8 rows, so they are not chosen one after the other (each wait sees the new axis)
        shadowOf(main).clickMenuItem(R.id.setting);
        AppRunner.Next<SettingActivity> setting = AppRunner.next(main);
        for (int unit : new int[]{3, 0, 2, 1}) {
            setting.activity.findViewById(R.id.ll_set_time_axis).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, unit, unit);
            // The choice is saved at once, before the axis reload the wait below looks for.
            assertEquals(unit, (int) CommonUtils.getPreference("selected_time_unit", "Int", -1));
            // The label comes from the same string array, indexed by the unit's position.
            assertEquals(main.getResources().getStringArray(R.array.time_axis_units)[unit], text(setting.activity, R.id.tv_set_time_axis));
            final int expected = rowsByUnit[unit];
            AppRunner.waitUntil(() -> axisCount(main) == expected);
            assertEquals(1, axisOccurrences(main));
        }
        // each reload reads the flag's images and recordings, none stored, and closes both cursors
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            // A stack containing createFlagInfo would mean a cursor opened while building a flag
            // was never closed.
            assertFalse(Arrays.toString(open.getStackTrace()).contains("createFlagInfo"));
        }
        // Switched back off so later tests do not collect errors.
        CloseGuard.setEnabled(false);
    }

    /**
     * A day label on the axis opens a date picker set to that label's date.
     */
    @Test
    public void axisLabelTapOpensPickerAtItsDate() throws Exception {
        MainActivity main = launchMain();
        RecyclerView axis = main.findViewById(R.id.rv_main_flaginfo);
        View label = find(axis, SerialNumber.class);
        label.performClick();
        Calendar date = Calendar.getInstance();
        // The label's tag holds its day as epoch milliseconds.
        date.setTimeInMillis((long) label.getTag());
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(date.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
        assertEquals(date.get(Calendar.MONTH), picker.getMonth());
    }

    /**
     * A category header toggles its group and turns its arrow 180 degrees while expanded.
     */
    @Test
    public void categoryGroupExpandsAndCollapses() throws Exception {
        MainActivity main = launchMain();
        addFlag(main, "读书");
        View header = groupRow(main, "默认");
        assertEquals(0, header.findViewById(R.id.iv_direction).getRotation(), 0);
        header.performClick();
        frame();
        assertNotNull(flagRow(main, "读书"));
        assertEquals(180, header.findViewById(R.id.iv_direction).getRotation(), 0);
        groupRow(main, "默认").performClick();
        frame();
        assertEquals(null, flagRow(main, "读书"));
        assertEquals(0, groupRow(main, "默认").findViewById(R.id.iv_direction).getRotation(), 0);
    }

    /**
     * Category names must be non-empty and unique, both when added and when renamed, and the
     * default category offers no long-press options.
     */
    @Test
    public void categoryRefusesEmptyAndTakenNamesAndKeepsDefault() throws Exception {
        MainActivity main = launchMain();
        AppRunner.Next<CategoryActivity> category = openCategories(openEditor(main).activity);
        category.activity.findViewById(R.id.btn_add_category).performClick();
        // An empty name adds nothing, so the list keeps only the default card.
        input("");
        assertEquals(1, ((RecyclerView) category.activity.findViewById(R.id.rv_category)).getAdapter().getItemCount());
        category.activity.findViewById(R.id.btn_add_category).performClick();
        input("默认");
        assertEquals("已存在该类型", ShadowToast.getTextOfLatestToast());
        category.activity.findViewById(R.id.btn_add_category).performClick();
        input("运动");
        frame();

        Dialog shown = ShadowDialog.getLatestDialog();
        categoryCard(category.activity, "#默认#").performLongClick();
        // Long-pressing 默认 shows no dialog, so the latest dialog is still the one from before.
        assertSame(shown, ShadowDialog.getLatestDialog());
        categoryCard(category.activity, "#运动#").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        input("默认");
        // The rename check uses its own message, which ends with a full-width mark, unlike the add
        // check above.
        assertEquals("已存在该类型！", ShadowToast.getTextOfLatestToast());
        // Refused adds and renames leave just the two categories, ordered by creation.
        assertEquals(list("默认", "运动"), rows("select category_name from category order by create_time"));
    }

    /**
     * The visible menu item toggles privacy. A private flag is typed 私密, cannot pick a category,
     * and is masked on the axis and in the title, even from search.
     */
    @Test
    public void privateFlagHidesItsTypeAndTitle() throws Exception {
        MainActivity main = launchMain();
        AppRunner.Next<FlagItemEditActivity> edit = openEditor(main);
        type(edit.activity, R.id.et_flag_title_edit, "日记");
        shadowOf(edit.activity).clickMenuItem(R.id.visible);
        assertEquals("已设置加密", ShadowToast.getTextOfLatestToast());
        assertEquals("私密", text(edit.activity, R.id.tv_flaginfo_type));
        edit.activity.findViewById(R.id.ll_type).performClick();
        // While private, tapping the type row starts no category screen.
        assertEquals(null, shadowOf(edit.activity).getNextStartedActivityForResult());
        shadowOf(edit.activity).clickMenuItem(R.id.visible);
        assertEquals("已解除加密", ShadowToast.getTextOfLatestToast());
        assertEquals("默认", text(edit.activity, R.id.tv_flaginfo_type));
        // A third toggle makes the flag private again before saving, so it is stored with visible
        // 0.
        shadowOf(edit.activity).clickMenuItem(R.id.visible);
        finishEditor(main, edit, "添加成功");

        assertEquals(list("日记|私密|0"), rows("select title,type,visible from flaginfo"));
        // The axis shows the private title as ** rather than its text.
        assertEquals(1, matching(main.findViewById(R.id.rv_main_flaginfo), R.id.tv_flaginfo_title, "**").size());
        assertEquals("******", text(main, R.id.tv_title));
        assertTrue(shows(main.findViewById(R.id.rv_flaginfo), "私密"));

        SearchView search = find(main.findViewById(R.id.toolbar), SearchView.class);
        search.setIconified(false);
        search.setQuery("日", false);
        frame();
        // Searching for part of the hidden title matches nothing, and the masked row stays as it
        // was.
        assertEquals(0, occurrenceRows(main, "日记").size());
        assertEquals(1, matching(main.findViewById(R.id.rv_main_flaginfo), R.id.tv_flaginfo_title, "**").size());
    }

    /**
     * Renaming a category updates the type of its flags and keeps its place in creation order.
     */
    @Test
    public void categoryRenameCarriesItsFlags() throws Exception {
        MainActivity main = launchMain();
        AppRunner.Next<CategoryActivity> category = longPressCategoryOfNewFlag(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        input("健身");
        AppRunner.waitUntil(() -> shows(category.activity, "更新成功"));
        assertTrue(shows(category.activity, "#健身#"));
        assertTrue(shows(category.activity, "共有1个Flag"));
        // The rename keeps the row's create_time, so 健身 stays where 运动 was.
        assertEquals(list("默认", "健身"), rows("select category_name from category order by create_time"));
        assertEquals(list("健身"), rows("select type from flaginfo"));
        // The drawer reloads asynchronously, so the new name is waited for.
        AppRunner.waitUntil(() -> shows(main.findViewById(R.id.rv_flaginfo), "健身"));
    }

    /**
     * Deleting a category deletes its flags and their occurrences. An editor that still shows the
     * deleted name falls back to 默认.
     */
    @Test
    public void categoryDeleteTakesItsFlags() throws Exception {
        MainActivity main = launchMain();
        AppRunner.Next<CategoryActivity> category = longPressCategoryOfNewFlag(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitUntil(() -> shows(category.activity, "删除成功"));
        assertFalse(shows(category.activity, "#运动#"));
        assertEquals(list("默认"), rows("select category_name from category"));
        assertEquals(0, rows("select * from flaginfo").size());
        assertEquals(0, rows("select * from main_flaginfo").size());
        AppRunner.waitUntil(() -> shows(main.findViewById(R.id.rv_flaginfo), "空空如也"));
        assertEquals(0, axisOccurrences(main));

        // Back in the editor, which still shows the deleted category, the picker falls back to 默认.
        shadowOf(category.activity).clickMenuItem(android.R.id.home);
        AppRunner.Next<CategoryActivity> again = openCategories(category.from);
        // Finishing without choosing returns to the editor, which must then show 默认.
        shadowOf(again.activity).clickMenuItem(R.id.finish);
        again.returnResult();
        assertEquals("默认", text(category.from, R.id.tv_flaginfo_type));
    }

    /**
     * Shares of text and of an image open the editor, and FlagInfoAddService saves each as a flag.
     */
    @Test
    public void sharedTextAndImageBecomeFlagsThroughAddService() throws Exception {
        MainActivity main = launchMain();
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "买牛奶");
        FlagItemEditActivity edit = share(text);
        assertEquals("买牛奶", text(edit, R.id.et_flag_title_edit));
        shareFinish(edit);
        // A shared flag gets one repeat and one occurrence.
        assertEquals(list("买牛奶|1"), rows("select title,repeat_count from flaginfo"));
        assertEquals(list("买牛奶"), rows("select title from main_flaginfo"));
        AppRunner.waitUntil(() -> "买牛奶".equals(text(main, R.id.tv_title)));

        Uri image = Uri.parse("content://com.example.gallery/images/photo42");
        // The resolver serves this byte stream for the image URI, so the app can copy it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image,
                new ByteArrayInputStream(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0)));
        edit = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image));
        shareFinish(edit);
        String path = Constants.APP_FILE_PATH + "/images/photo42";
        // The image is copied under the app's images folder, named after the URI's last path
        // segment, and linked to the flag by id.
        assertEquals(list("无标题|" + path), rows("select title,path from flaginfo join image_path using(id)"));
        assertTrue(new File(path).length() > 0);
    }

    /**
     * Monthly and yearly repeats are counted from the start date, so a start on a month's last
     * possible day lands on the last day of shorter months.
     */
    @Test
    public void monthlyAndYearlyRepeatsKeepToTheMonthsLastDay() throws Exception {
        MainActivity main = launchMain();
        Calendar start = Calendar.getInstance();
        // January 31 of next year at 8:00: monthly steps land on the last day of February, then on
        // March 31.
        start.set(start.get(Calendar.YEAR) + 1, Calendar.JANUARY, 31, 8, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        AppRunner.Next<FlagItemEditActivity> edit = openEditor(main);
        type(edit.activity, R.id.et_flag_title_edit, "还款");
        AppRunner.pickStartTime(edit.activity, start);
        repeatThreeTimes(edit.activity, 4);
        finishEditor(main, edit, "添加成功");
        assertEquals(steps(start, Calendar.MONTH), rows("select time from main_flaginfo where title='还款' order by order_count"));

        FlagItemEditActivity shared = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "纪念日"));
        // A leap day, keeping 8:00 from before; yearly steps land on February 28 in the following
        // non-leap years.
        start.set(2028, Calendar.FEBRUARY, 29);
        AppRunner.pickStartTime(shared, start);
        repeatThreeTimes(shared, 5);
        shareFinish(shared);
        assertEquals(steps(start, Calendar.YEAR), rows("select time from main_flaginfo where title='纪念日' order by order_count"));
    }

    // ---- steps through the app

    private static MainActivity launchMain() throws Exception {
        // The launch returns a controller whose get() is the launcher activity.
        final MainActivity main = (MainActivity) AppRunner.launch().get();
        // An empty title means the first load has not finished, so every test waits for a title
        // first.
        AppRunner.waitUntil(() -> !TextUtils.isEmpty(main.getSupportActionBar().getTitle()));
        return main;
    }

    private static AppRunner.Next<FlagItemEditActivity> openEditor(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_add_flag).performClick();
        AppRunner.Next<FlagItemEditActivity> edit = AppRunner.next(main);
        // Request code 0 is used for adding a new flag.
        assertEquals(0, edit.requestCode);
        return edit;
    }

    /** Menu finish on the editor, its result handed back to MainActivity, until the snackbar shows. */
    private static void finishEditor(final MainActivity main, AppRunner.Next<FlagItemEditActivity> edit, final String snack) throws Exception {
        // The editor's finish sets its result, and returnResult delivers it to MainActivity, which
        // saves and then shows the snackbar.
        shadowOf(edit.activity).clickMenuItem(R.id.finish);
        edit.returnResult();
        AppRunner.waitUntil(() -> shows(main, snack));
        // One more frame lets the lists lay out the new rows before callers read them.
        frame();
    }

    private static void addFlag(MainActivity main, String title) throws Exception {
        AppRunner.Next<FlagItemEditActivity> edit = openEditor(main);
        type(edit.activity, R.id.et_flag_title_edit, title);
        finishEditor(main, edit, "添加成功");
    }

    private static AppRunner.Next<CategoryActivity> openCategories(Activity edit) throws Exception {
        edit.findViewById(R.id.ll_type).performClick();
        final AppRunner.Next<CategoryActivity> category = AppRunner.next(edit);
        // Request code 4 is the category screen; the wait for the default card means the list has
        // loaded.
        assertEquals(4, category.requestCode);
        AppRunner.waitUntil(() -> shows(category.activity, "#默认#"));
        return category;
    }

    /** Adds a category in CategoryActivity (it becomes the selected one) and returns it to the editor. */
    private static void addCategory(Activity edit, String name) throws Exception {
        AppRunner.Next<CategoryActivity> category = openCategories(edit);
        category.activity.findViewById(R.id.btn_add_category).performClick();
        input(name);
        frame();
        // Both the new card and the 添加成功 message must show before the screen is finished.
        assertTrue(shows(category.activity, "#" + name + "#"));
        assertTrue(shows(category.activity, "添加成功"));
        shadowOf(category.activity).clickMenuItem(R.id.finish);
        category.returnResult();
    }

    /**
     * Adds the flag 俯卧撑 in a new category 运动, opens CategoryActivity from the flag's drawer row
     * and long-presses the card of 运动.
     */
    private static AppRunner.Next<CategoryActivity> longPressCategoryOfNewFlag(MainActivity main) throws Exception {
        AppRunner.Next<FlagItemEditActivity> edit = openEditor(main);
        type(edit.activity, R.id.et_flag_title_edit, "俯卧撑");
        addCategory(edit.activity, "运动");
        finishEditor(main, edit, "添加成功");
        expandGroup(main, "运动");
        flagRow(main, "俯卧撑").performClick();
        // Clicking the drawer row opens the editor, and the editor's type row opens the category
        // screen.
        AppRunner.Next<CategoryActivity> category = openCategories(AppRunner.next(main).activity);
        categoryCard(category.activity, "#运动#").performLongClick();
        return category;
    }

    private static AppRunner.Next<AlarmSettingActivity> openAlarmSetting(Activity edit) throws Exception {
        shadowOf(edit).clickMenuItem(R.id.alarm);
        AppRunner.Next<AlarmSettingActivity> alarm = AppRunner.next(edit);
        // Request code 5 is the alarm screen.
        assertEquals(5, alarm.requestCode);
        return alarm;
    }

    /** Sets three repeats, one unit apart, with this unit (4 month, 5 year) in the editor's alarm screen. */
    private static void repeatThreeTimes(Activity edit, int unit) throws Exception {
        AppRunner.Next<AlarmSettingActivity> alarm = openAlarmSetting(edit);
        type(alarm.activity, R.id.et_repeat_count, "3");
        type(alarm.activity, R.id.et_interval, "1");
        alarm.activity.findViewById(R.id.ll_interval_unit).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, unit, unit);
        shadowOf(alarm.activity).clickMenuItem(R.id.finish);
        alarm.returnResult();
    }

    /** Start and two more occurrences, each counted from the start (Calendar keeps the 31st or 29 February on the month's last day). */
    private static List<String> steps(Calendar start, int field) {
        // Each time is start plus i steps, counted from the start and not chained, so a clamped
        // month does not carry forward.
        List<String> times = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Calendar c = (Calendar) start.clone();
            // Calendar.add clamps an overflowing day to the month's last, and leaves hour and
            // minute unchanged.
            c.add(field, i);
            times.add(String.valueOf(c.getTimeInMillis()));
        }
        return times;
    }

    /** Long-presses the first shown occurrence with this title and picks an option of its list. */
    private static void occurrenceOption(MainActivity main, String title, int option) {
        View row = occurrenceRows(main, title).get(0);
        ((View) row.getParent()).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // The chosen option's work is posted, so the looper is drained.
        idle();
    }

    private static void expandGroup(MainActivity main, String type) {
        // The same click collapses an expanded group, so callers expand each group once.
        groupRow(main, type).performClick();
        frame();
    }

    /**
     * Set by share and used by shareFinish to check and then destroy the service it started.
     */
    private ServiceController<FlagInfoAddService> addService;

    /** A share from another app, resolved through the manifest; the editor starts FlagInfoAddService. */
    private FlagItemEditActivity share(Intent intent) {
        // Resolving through the package manager checks that the manifest routes this share to the
        // editor.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(FlagItemEditActivity.class.getName(), info.activityInfo.name);
        FlagItemEditActivity edit = Robolectric.buildActivity(FlagItemEditActivity.class,
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FlagInfoAddService.class.getName(), service.getComponent().getClassName());
        // The service is created and given its start command, so it is running before finish is
        // pressed.
        addService = Robolectric.buildService(FlagInfoAddService.class, service).create().startCommand(0, 1);
        return edit;
    }

    /** Menu finish on a shared-in editor: the service saves, says so and stops itself. */
    private void shareFinish(FlagItemEditActivity edit) throws Exception {
        // Clears earlier toasts, so a 保存成功 left by a previous share cannot satisfy the wait.
        ShadowToast.reset();
        shadowOf(edit).clickMenuItem(R.id.finish);
        AppRunner.waitUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The service must stop itself after saving; destroy then ends its lifecycle in the test.
        assertTrue(shadowOf(addService.get()).isStoppedBySelf());
        addService.destroy();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types into the app's input dialog (CommonUtils.showInputDialog) and confirms it. */
    private static void input(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work the confirm button triggered.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a frame pass, so lists lay out what they were told about. */
    private static void frame() {
        // Advancing the main looper clock by 100 ms lets frame callbacks run, so RecyclerViews lay
        // out pending changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // ---- what the screen shows

    private static String text(Activity activity, int id) {
        // Throws a ClassCastException if the id does not name a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** Whether a shown TextView under view has exactly this text. */
    private static boolean shows(View view, String text) {
        // Id 0 accepts a TextView with any id.
        return !matching(view, 0, text).isEmpty();
    }

    /** Shown TextViews under view with this text, with this id (0: any). */
    private static List<TextView> matching(View view, int id, String text) {
        List<TextView> found = new ArrayList<>();
        // A view that is not VISIBLE is skipped along with its whole subtree, so a collapsed or
        // gone row never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        // The text must equal the string exactly; a span-styled title still matches through its
        // toString.
        if (view instanceof TextView && (id == 0 || view.getId() == id) && text.equals(((TextView) view).getText().toString())) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, so the results follow the view tree's drawing order.
                found.addAll(matching(((ViewGroup) view).getChildAt(i), id, text));
            }
        }
        return found;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Returns the first match depth-first, or null when none exists.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Title views of the occurrence rows the axis shows with this title. */
    private static List<TextView> occurrenceRows(MainActivity main, String title) {
        return matching(main.findViewById(R.id.rv_main_flaginfo), R.id.tv_flaginfo_title, title);
    }

    /** How many occurrence rows (not labels) the axis holds. */
    private static int axisOccurrences(MainActivity main) {
        RecyclerView.Adapter adapter = ((RecyclerView) main.findViewById(R.id.rv_main_flaginfo)).getAdapter();
        int n = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View types 0 and 1 are occurrence rows; any higher type is counted as a label.
            n += adapter.getItemViewType(i) <= 1 ? 1 : 0;
        }
        return n;
    }

    private static int axisCount(MainActivity main) {
        // Counts labels and occurrences together; this is what rowsByUnit predicts.
        return ((RecyclerView) main.findViewById(R.id.rv_main_flaginfo)).getAdapter().getItemCount();
    }

    private static long axisTime(MainActivity main, int position) {
        // The item's time as epoch milliseconds; for position 0 this is the axis start.
        return ((com.example.xf.flag.adapter.MainFlagInfoListAdapter) ((RecyclerView) main.findViewById(R.id.rv_main_flaginfo)).getAdapter()).getItemTime(position);
    }

    /** The drawer's header row of a category. */
    private static View groupRow(MainActivity main, String type) {
        // The match is on the tv_type view, so a flag whose title equals the category name cannot
        // be mistaken for the header.
        return row(matching(main.findViewById(R.id.rv_flaginfo), R.id.tv_type, type));
    }

    /** The drawer's row of a flag, or null while its group is collapsed. */
    private static View flagRow(MainActivity main, String title) {
        // Collapsed groups hide their flag rows, so this returns null until the group is expanded.
        return row(matching(main.findViewById(R.id.rv_flaginfo), R.id.tv_flag, title));
    }

    /** The list row that holds the first of these views, or null. */
    private static View row(List<TextView> found) {
        if (found.isEmpty()) {
            return null;
        }
        View view = found.get(0);
        // Climbs from the text view to the direct child of the RecyclerView, which receives clicks
        // and long presses.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View categoryCard(Activity category, String name) {
        RecyclerView list = category.findViewById(R.id.rv_category);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached children are searched, so the card must be on screen.
            if (shows(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test at once, rather than returning null and failing later on a click.
        throw new AssertionError("no card " + name);
    }

    // ---- the app's database

    /** The rows of a query on the app's database, columns joined with '|'. */
    private static List<String> rows(String sql) {
        // Opens the app's flag.db at version 2 on each call, so every query sees what the app has
        // committed so far.
        Cursor c = new FlagDatabaseOpenHelper(RuntimeEnvironment.getApplication(), "flag.db", null, 2).getReadableDatabase().rawQuery(sql, null);
        List<String> result = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Every column is read as a string; a SQL NULL appears as the text null.
                b.append(i == 0 ? "" : "|").append(c.getString(i));
            }
            result.add(b.toString());
        }
        // Closed here, so the CloseGuard check in the axis-unit test reports only cursors left
        // open by the app.
        c.close();
        return result;
    }

    private static List<String> list(String... items) {
        // Fixed-size list; List.equals compares it element by element with the ArrayList that rows
        // returns.
        return Arrays.asList(items);
    }
}
