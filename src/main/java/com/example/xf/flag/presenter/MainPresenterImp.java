/*
 * Presenter for the main timeline screen. It expands each FlagInfo into dated MainFlagInfo
 * occurrences and keeps them, mixed with time-axis label strings, in one sorted list, then tells
 * the view what to draw, what to alarm and what changed. init builds the axis for the view's
 * window and asks the model for stored flags. The model reports back through the OnResultListener
 * callbacks, and a loaded list is merged on a worker thread before Handler messages refresh the
 * view. flagInfoMap, typeMap and datasToShow are shared by all callbacks, and an update is an add
 * of the new flag followed, on success, by a delete of the old id.
 */
package com.example.xf.flag.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.model.FlagInfoModelImp;
import com.example.xf.flag.model.IFlagInfoModel;
import com.example.xf.flag.util.DateUtil;
import com.example.xf.flag.util.MyThreadExecuter;
import com.example.xf.flag.view.IMainView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class MainPresenterImp implements IMainPresenter, FlagInfoModelImp.OnResultListener {
    /**
     * Result of one scan in getLatestMainFlagInfo: the next upcoming occurrence to display, and
     * the next upcoming one whose flag wants an alarm layout or notification; either may be null.
     */
    class LatestFlag{
        public MainFlagInfo latestMainFlagToShow;
        public MainFlagInfo latestMainFlagToAlarm;
    }

    private IFlagInfoModel flagInfoModel;
    private IMainView mainView;

    /**
     * Count of FlagInfos, set from the loaded list's size and moved by one on each successful save
     * or delete.
     */
    private int flagCount;
    /**
     * Sorted timeline: String axis labels, each epoch millis followed by a four-character suffix,
     * mixed with MainFlagInfo occurrences inside [minTime, maxTime).
     */
    private List<Object> datasToShow;

    /**
     * Handler message codes posted once a load is merged; the first refreshes the type lists, the
     * second the timeline.
     */
    private final int INITIAL_FLAGINFO_FINISHED = 0, INITIAL_MAIN_FLAGINFO_FINISHED = 1;
    private Map<Long, FlagInfo> flagInfoMap;
    /**
     * Lists here hold the same FlagInfo objects as flagInfoMap, grouped by getType().
     */
    private Map<String, List<FlagInfo>> typeMap;
    private FlagInfo latestFlagInfo;

    /**
     * Bookkeeping for an update in progress: the id to delete once the new flag is saved, and the
     * new FlagInfo, which onSaveFlagInfoFinished compares by identity. -1 marks no update.
     */
    private long lastUpdatedFlagInfoOldId;
    private FlagInfo lastFlagInfoToAddAfterUpdate;
    /**
     * Position in the view's flag list given to removeFlagInfo; -1 means the delete came from an
     * occurrence removal or an update, so the type lists are redrawn instead of a row being
     * removed.
     */
    private int lastFlagInfoPositionToRemove;
    private MainFlagInfo latestMainFlagInfo;
    /**
     * Window bounds in epoch millis, minTime inclusive and maxTime exclusive.
     */
    private long minTime, maxTime;
    /**
     * When true, the view's updateOrder is also called after the initial load.
     */
    private boolean sortOrder;

    public MainPresenterImp(Context context, IMainView mainView) {
        this.mainView = mainView;
        // The model reports every result back to this presenter as its listener.
        flagInfoModel = new FlagInfoModelImp(context, this);
    }

    @Override
    public void init(boolean sortOrder) {
        // Dropping the maps and list makes the load merge and the lazy creation in
        // onSaveFlagInfoFinished start from empty.
        flagInfoMap = null;
        typeMap = null;
        lastFlagInfoPositionToRemove = -1;
        latestMainFlagInfo = null;
        latestFlagInfo = null;
        datasToShow = null;

        this.sortOrder = sortOrder;
        long startTime = mainView.getStartTime();
        int unit = mainView.getTimeUnit();
        // Axis labels go in before the model is asked, so loaded occurrences are merged into a
        // list that already holds them.
        initTimeAxis(startTime, unit);
        Date startDate = new Date(startTime);
        long daysInYear, daysInMonth, dayInWeek, dayInDay;
        // Date.getYear counts from 1900, so 1900 is added before the leap-year test; getMonth is
        // 0-based and indexes DateUtil's month-length table directly.
        daysInYear = (DateUtil.isLeapYear(startDate.getYear() + 1900) ? 366 : 365) * 86400000L;
        daysInMonth = DateUtil.getDays(startDate.getYear() + 1900)[startDate.getMonth()] * 86400000L;
        dayInWeek = 604800000L;
        dayInDay = 86400000L;
        minTime = startTime;
        // The window is [startTime, startTime + span), with span chosen by the view's unit: 0 is a
        // year, 1 the start month, 2 a week, 3 a day. For a non-leap year, unit 0 gives 365 *
        // 86,400,000 = 31,536,000,000 ms.
        maxTime = startTime + new long[] {daysInYear, daysInMonth, dayInWeek, dayInDay}[unit];
        // The answer arrives in onGetFlagInfoListFinished.
        flagInfoModel.getLocalFlagInfoList(mainView.getCurrentYear(), minTime, maxTime);
    }

    /**
     * Each label is startTime in millis, then a padded number or word and a one-letter tag, so the
     * suffix after the millis is always four characters, which sort relies on. For a day starting
     * at 1700000000000 that is the 5th, the label is "1700000000000 5日d".
     */
    private void initTimeAxis(long startTime, int unit) {
        datasToShow = new ArrayList<>();
        Date startDate = new Date(startTime);
        int[] daysInMonth;
        daysInMonth = DateUtil.getDays(startDate.getYear() + 1900);
        // Year: a month label then one label per day, the month label sharing the 1st's timestamp;
        // sorting is stable, so the month label stays first. All 12 months use the table for
        // startDate's year.
        if(unit == 0) {
            for(int i = 0; i < 12; ++i) {
                datasToShow.add(startTime + ((i+1 < 10) ? " " : "") + (i+1) + "月M");
                for(int j = 0; j < daysInMonth[i]; ++j) {
                    datasToShow.add(startTime + ((j+1 < 10) ? " " : "") + (j+1) + "日d");
                    startTime += 86400000L;
                }
            }
        } else if(unit == 1) {
            for(int j = 0; j < daysInMonth[startDate.getMonth()]; ++j) {
                datasToShow.add(startTime + ((j+1 < 10) ? " " : "") + (j+1) + "日d");
                startTime += 86400000L;
            }
        } else if(unit == 2) {
            String[] weekDays = new String[] {" 周一", " 周二", " 周三", " 周四", " 周五", " 周六", " 周日"};
            for(int i = 0; i < 7; ++i) {
                datasToShow.add(startTime + weekDays[i] + "w");
                startTime += 86400000L;
            }
        } else {
            // startTime advances every hour for 24 hours, but labels are added only at hours 0, 6,
            // 8, 12, 13, 18 and 21, giving seven labels for the day.
            for(int i = 0; i < 24; ++i) {
                if(i == 0)
                    datasToShow.add(startTime + " 凌晨" + "H");
                else if(i == 6)
                    datasToShow.add(startTime + " 早上" + "H");
                else if(i == 8)
                    datasToShow.add(startTime + " 上午" + "H");
                else if(i == 12)
                    datasToShow.add(startTime + " 中午" + "H");
                else if(i == 13)
                    datasToShow.add(startTime + " 下午" + "H");
                else if(i == 18)
                    datasToShow.add(startTime + " 晚上" + "H");
                else if(i == 21)
                    datasToShow.add(startTime + " 深夜" + "H");
                startTime += 3600000L;
            }
        }
    }

    /**
     * The view is told only when the chosen occurrence changes by identity, or cleared when
     * nothing upcoming remains; an alarm is set on every call that finds one.
     */
    public void updateLatestFlagInfo() {
        LatestFlag latestFlag = getLatestMainFlagInfo();
        if(latestFlag.latestMainFlagToShow != null) {
            if(latestFlag.latestMainFlagToShow != latestMainFlagInfo) {
                latestMainFlagInfo = latestFlag.latestMainFlagToShow;
                // latestFlagInfo follows the chosen occurrence so the delete callbacks can compare
                // against it.
                latestFlagInfo = flagInfoMap.get(latestMainFlagInfo.getId());
                if(mainView != null)
                    mainView.showLatestFlagInfo(latestFlagInfo, latestMainFlagInfo);
            }
        } else {
            latestMainFlagInfo = null;
            latestFlagInfo = null;
            if(mainView != null)
                mainView.showLatestFlagInfo(null, null);
        }

        if(latestFlag.latestMainFlagToAlarm != null) {
            if(mainView != null)
                mainView.setAlarm(latestFlag.latestMainFlagToAlarm);
        }
    }

    @Override
    public void addFlagInfo(FlagInfo flagInfo) {
        int repeat = flagInfo.getRepeatCount();
        List<MainFlagInfo> mainFlagInfos = new ArrayList<>();
        int unit = flagInfo.getTimeUnit();
        long startTime = flagInfo.getStartTime();
        int timeInterval = flagInfo.getTimeInterval();
        if(unit == 0 || unit == 1 || unit == 2 || unit == 3) {
            // minute, hour, day and week in milliseconds
            long baseInterval = new long[] {6L, 360L, 8640L, 60480L}[unit] * 10000L;
            // With unit 2 and timeInterval 3, interval is 259,200,000 ms, so occurrence 2 lands
            // six days after startTime.
            long interval = baseInterval * timeInterval;
            for(int i = 0; i < repeat; ++i) {
                MainFlagInfo mainFlagInfo = new MainFlagInfo();
                mainFlagInfo.setId(flagInfo.getId());
                mainFlagInfo.setOrder(i);
                mainFlagInfo.setTime(startTime + i * interval);
                mainFlagInfo.setTitle(flagInfo.getTitle());
                mainFlagInfos.add(mainFlagInfo);
            }
        } else {
            // Months and years vary in length, so Date fields are stepped instead, and Date rolls
            // a month past 11 into the next year. Unit 4 advances timeInterval months and unit 5
            // timeInterval years, each counted from the start; a day like the 31st that rolls into
            // the next month goes back to that month's last day. Any other unit leaves every
            // occurrence at startTime.
            Date date = new Date(startTime);
            for(int i = 0; i < repeat; ++i) {
                MainFlagInfo mainFlagInfo = new MainFlagInfo();
                mainFlagInfo.setId(flagInfo.getId());
                mainFlagInfo.setOrder(i);
                mainFlagInfo.setTime(date.getTime());
                mainFlagInfo.setTitle(flagInfo.getTitle());
                mainFlagInfos.add(mainFlagInfo);
                // Resetting to startTime keeps a clamp from carrying on: monthly from 31 January,
                // pass 0 rolls past February and clamps to its last day, but pass 1 starts again
                // from 31 January and reaches 31 March unclamped.
                date.setTime(startTime);
                date.setYear(date.getYear() + ((unit == 5) ? (i + 1) * timeInterval : 0));
                date.setMonth(date.getMonth() + ((unit == 4) ? (i + 1) * timeInterval : 0));
                if(date.getDate() != new Date(startTime).getDate())
                    date.setDate(0);
            }
        }
        flagInfoModel.saveFlagInfo(flagInfo, mainFlagInfos);
    }

    @Override
    public synchronized void onSaveFlagInfoFinished(int result, FlagInfo flagInfo, List<MainFlagInfo> mainFlagInfos) {
        Log.i("xf", "-------------------------onSaveFlagInfoFinished");
        if(result == FlagInfoModelImp.RESULT_SUCCEED) {
            if(mainView != null) {
                if(flagInfoMap == null)
                    flagInfoMap = new HashMap<>();
                flagInfoMap.put(flagInfo.getId(), flagInfo);

                if(typeMap == null)
                    typeMap = new HashMap<>();
                addToTypeMap(flagInfo);

                // Only occurrences inside the current window join the timeline; the flag itself is
                // always added to both maps.
                for(int i = 0, l = mainFlagInfos.size(); i < l; ++i) {
                    addMainFlagInfoToDatasToShow(mainFlagInfos.get(i));
                }
                sort(datasToShow);
                mainView.showMainFlagInfos(flagInfoMap, datasToShow);
                mainView.showFlagInfos(typeMap);
                mainView.updateOrder();

                updateLatestFlagInfo();
                ++flagCount;
                mainView.showFlagCount(flagCount);
                // Identity with the pending update's new FlagInfo marks this save as the first
                // half of an update; the old flag is then deleted by id with position -1, and
                // onDeleteFlagInfoFinished reports the outcome.
                if(lastFlagInfoToAddAfterUpdate != flagInfo) {
                    mainView.snackMessage("添加成功");
                } else {
                    FlagInfo flagInfoToRemove = new FlagInfo();
                    flagInfoToRemove.setId(lastUpdatedFlagInfoOldId);
                    removeFlagInfo(-1, flagInfoToRemove);
                }
            }
        } else {
            if(mainView != null) {
                if(lastFlagInfoToAddAfterUpdate != flagInfo) {
                    mainView.snackMessage("添加失败");
                } else {
                    mainView.snackMessage("更新失败");
                    // A failed save ends the update and leaves the old flag in place.
                    lastFlagInfoToAddAfterUpdate = null;
                    lastUpdatedFlagInfoOldId = -1;
                }
            }
        }
    }

    @Override
    public void onUpdateFlagInfoFinished(int result, FlagInfo oldFlagInfo, FlagInfo newFlagInfo) {

    }

    @Override
    public void onUpdateMainFlagInfoFinished(int result, MainFlagInfo oldMainFlagInfo, MainFlagInfo newMainFlagInfo) {

    }

    @Override
    public void onDeleteFlagInfoFinished(int result, FlagInfo flagInfo, List<MainFlagInfo> mainFlagInfos) {
        Log.i("xf", "-------------------------onDeleteFlagInfoFinished");
        if(result == FlagInfoModelImp.RESULT_SUCCEED) {
            if(mainView != null) {
                // The type is read from the cached FlagInfo, since an update's delete passes a
                // FlagInfo carrying only the id.
                String type = flagInfoMap.get(flagInfo.getId()).getType();
                typeMap.get(type).remove(flagInfo);
                boolean removeTypeFlag = false;
                // An emptied type group is dropped so showFlagInfos no longer lists it;
                // removeTypeFlag tells the positional path to remove one more row.
                if(typeMap.get(type).size() == 0) {
                    typeMap.remove(type);
                    removeTypeFlag = true;
                }

                flagInfoMap.remove(flagInfo.getId());
                // Walking backwards keeps unvisited indices valid as entries are removed, and each
                // index reported to the view matches the list at that moment.
                for(int i = datasToShow.size() - 1; i >= 0; --i) {
                    Object obj = datasToShow.get(i);
                    if(obj == null || (obj instanceof MainFlagInfo && ((MainFlagInfo)obj).getId() == flagInfo.getId())) {
                        datasToShow.remove(i);
                        mainView.mainFlagInfoRemoved(i);
                    }
                }
                // If the deleted flag owned the displayed upcoming occurrence, its alarm is
                // cancelled before a new one is chosen.
                if(flagInfo.equals(latestFlagInfo)) {
                    mainView.cancleAlarm(latestMainFlagInfo);
                    updateLatestFlagInfo();
                }

                // A known position lets the view remove that row, plus the row before it when the
                // type group emptied; otherwise the whole type map is redrawn.
                if(lastFlagInfoPositionToRemove >= 0) {
                    mainView.flagInfoRemoved(lastFlagInfoPositionToRemove);
                    if(removeTypeFlag) {
                        mainView.flagInfoRemoved(lastFlagInfoPositionToRemove - 1);
                    }
                    mainView.toastMessage("删除成功");
                } else {
                    mainView.showFlagInfos(typeMap);
                    // Matching the pending update's old id means this delete completes an update,
                    // so the update message is shown and the bookkeeping reset.
                    if(lastUpdatedFlagInfoOldId != flagInfo.getId()) {
                        mainView.snackMessage("删除成功");
                    } else {
                        mainView.snackMessage("更新成功");
                        lastFlagInfoToAddAfterUpdate = null;
                        lastUpdatedFlagInfoOldId = -1;
                    }
                }

                --flagCount;
                mainView.showFlagCount(flagCount);
            }
        } else {
            if(mainView != null) {
                if(lastFlagInfoPositionToRemove >= 0) {
                    mainView.toastMessage("删除失败");
                } else {
                    if(lastUpdatedFlagInfoOldId != flagInfo.getId()) {
                        mainView.snackMessage("删除失败");
                    } else {
                        mainView.snackMessage("更新失败");
                        lastFlagInfoToAddAfterUpdate = null;
                        lastUpdatedFlagInfoOldId = -1;
                    }
                }
            }
        }
    }

    @Override
    public void onDeleteMainFlagInfoFinished(int result, MainFlagInfo mainFlagInfo) {
        if(result == FlagInfoModelImp.RESULT_SUCCEED) {
            Log.i("xf", "-------------------------onDeleteMainFlagInfoFinished");
            if(mainView != null) {
                FlagInfo flagInfo = flagInfoMap.get(mainFlagInfo.getId());
                // Counts are lowered through the model; the in-memory FlagInfo changes only when
                // the count callbacks report success.
                if(mainFlagInfo.isFinished()) {
                    flagInfoModel.updateFlagFinishedCount(flagInfo, flagInfo.getFinishedCount() - 1);
                }
                flagInfoModel.updateFlagRepeatCount(flagInfo, flagInfo.getRepeatCount() - 1);
                int position = 0;
                // Removal matches by equals and stops at the first match.
                for (int i = 0, l = datasToShow.size(); i < l; ++i) {
                    Object obj = datasToShow.get(i);
                    if (obj instanceof MainFlagInfo) {
                        if (obj.equals(mainFlagInfo)) {
                            datasToShow.remove(i);
                            position = i;
                            break;
                        }
                    }
                }

                mainView.mainFlagInfoRemoved(position);
                mainView.snackMessage("删除成功");

                // Removing the displayed occurrence cancels its alarm and picks a new one;
                // removing another occurrence of the same flag re-shows the current pair.
                if(latestMainFlagInfo == mainFlagInfo) {
                    mainView.cancleAlarm(latestMainFlagInfo);
                    updateLatestFlagInfo();
                } else if(latestFlagInfo != null && latestFlagInfo.getId() == mainFlagInfo.getId()) {
                    mainView.showLatestFlagInfo(latestFlagInfo, latestMainFlagInfo);
                }
            }
        } else {
            if(mainView != null)
                mainView.snackMessage("删除失败");
        }
    }

    @Override
    public void onDeleteMainFlagInfosFinished(int result, List<MainFlagInfo> mainFlagInfos) {

    }

    @Override
    public void onUpdateFlagFinishedCountFinished(int result, final FlagInfo flagInfo, int finishedCount) {
        Log.i("xf", "-------------------------onUpdateFlagFinishedCountFinished");
        if(result == FlagInfoModelImp.RESULT_SUCCEED) {
            if(mainView != null) {
                // This steps the cached count down by one rather than reading finishedCount,
                // matching the single-step decrement requested in onDeleteMainFlagInfoFinished.
                flagInfo.setFinishedCount(flagInfo.getFinishedCount() - 1);
                mainView.showFlagInfos(typeMap);
            }
        } else {
            if(mainView != null) {
                mainView.snackMessage("数据更新失败");
            }
        }
    }

    @Override
    public void onUpdateFlagRepeatCountFinished(int result, FlagInfo flagInfo, int repeatCount) {
        Log.i("xf", "-------------------------onUpdateFlagRepeatCountFinished");
        if(result == FlagInfoModelImp.RESULT_SUCCEED) {
            if(mainView != null) {
                // The value is the one onDeleteMainFlagInfoFinished requested: one less than
                // before.
                flagInfo.setRepeatCount(repeatCount);
                mainView.showFlagInfos(typeMap);
            }
        } else {
            if(mainView != null) {
                mainView.snackMessage("数据更新失败");
            }
        }
    }

    @Override
    public void onGetFlagInfoListFinished(int result, final List<FlagInfo> flagInfoList, final List<MainFlagInfo> mainFlagInfoList) {
        Log.i("xf", "-------------------------------onGetFlagInfoListFinished");
        if(result == FlagInfoModelImp.RESULT_SUCCEED) {
            if(mainView != null) {
                // With nothing stored, both messages are still posted so the view shows the empty
                // axis and finishes loading before being told there is nothing.
                if(flagInfoList == null || flagInfoList.size() == 0) {
                    handler.sendEmptyMessage(INITIAL_FLAGINFO_FINISHED);
                    handler.sendEmptyMessage(INITIAL_MAIN_FLAGINFO_FINISHED);
                    mainView.loadFlagInfoListFailed("还未创建");
                    return;
                }
                flagCount = flagInfoList.size();
                mainView.showFlagCount(flagCount);
                // The merge runs as a MyThreadExecuter task; the task releases the semaphore
                // handed to getTask after posting both messages.
                MyThreadExecuter.MyThreadExecuterAdapter myThreadExecuterAdapter = new MyThreadExecuter.MyThreadExecuterAdapter() {
                    @Override
                    public Runnable getTask(final Semaphore mSemaphore) {
                        return new Runnable() {
                            @Override
                            public void run() {
                                // Saves on the UI thread (onSaveFlagInfoFinished) change the same maps
                                // and list, so the merge holds the presenter's lock.
                                synchronized (MainPresenterImp.this) {
                                    if (flagInfoMap == null)
                                        flagInfoMap = new HashMap<>();
                                    if (typeMap == null)
                                        typeMap = new HashMap<>();
                                    for (int i = 0; i < flagInfoList.size(); ++i) {
                                        FlagInfo flagInfo = flagInfoList.get(i);
                                        // A flag already present, such as one saved while the load
                                        // ran, is kept and not grouped twice.
                                        if (flagInfoMap.get(flagInfo.getId()) == null) {
                                            flagInfoMap.put(flagInfo.getId(), flagInfo);
                                            addToTypeMap(flagInfo);
                                        }
                                    }
                                    // Loaded occurrences already on the timeline are dropped by
                                    // equals so none is listed twice. The model was queried for
                                    // this window in init, so no range check is applied before
                                    // appending.
                                    for (int i = 0, l = datasToShow.size(); i < l; ++i) {
                                        Object obj = datasToShow.get(i);
                                        if (obj instanceof MainFlagInfo) {
                                            int position = mainFlagInfoList.indexOf(obj);
                                            if(position != -1)
                                                mainFlagInfoList.remove(position);
                                        }
                                    }
                                    datasToShow.addAll(mainFlagInfoList);
                                    sort(datasToShow);
                                }
                                // The view is touched only from handleMessage, on the handler's
                                // thread, not from this worker.
                                handler.sendEmptyMessage(INITIAL_FLAGINFO_FINISHED);
                                handler.sendEmptyMessage(INITIAL_MAIN_FLAGINFO_FINISHED);

                                mSemaphore.release();
                            }
                        };
                    }
                };
                MyThreadExecuter.getInstance().addTask(myThreadExecuterAdapter);
            }
        } else {
            if(mainView != null)
                mainView.snackMessage("数据加载失败");
        }
    }

    /**
     * Scans the sorted timeline: the first occurrence at or after now is the one to show, and the
     * scan goes on to the first upcoming occurrence whose flag has popAlarmLayout or
     * sendNotification set, then stops. At 8:00 with A at 9:00 (no alarm) and B at 10:00
     * (notification), A is shown and B alarmed. Each MainFlagInfo here needs its FlagInfo in
     * flagInfoMap.
     */
    private LatestFlag getLatestMainFlagInfo() {
        LatestFlag latestFlag = new LatestFlag();
        for(int i = 0, l = datasToShow.size(); i < l; ++i) {
            Object obj = datasToShow.get(i);
            if(obj instanceof MainFlagInfo) {
                MainFlagInfo mainFlagInfo = (MainFlagInfo)obj;
                if (mainFlagInfo.getTime() >= System.currentTimeMillis()) {
                    if(latestFlag.latestMainFlagToShow == null) {
                        latestFlag.latestMainFlagToShow = mainFlagInfo;
                    }
                    if(flagInfoMap.get(mainFlagInfo.getId()).isPopAlarmLayout() || flagInfoMap.get(mainFlagInfo.getId()).isSendNotification()) {
                        latestFlag.latestMainFlagToAlarm = mainFlagInfo;
                        break;
                    }
                }
            }
        }
        return latestFlag;
    }

    private void addMainFlagInfoToDatasToShow(MainFlagInfo mainFlagInfo) {
        // An occurrence exactly at maxTime falls outside this window.
        if(mainFlagInfo.getTime() >= minTime && mainFlagInfo.getTime() < maxTime)
            datasToShow.add(mainFlagInfo);
    }

    @Override
    public void removeFlagInfo(int position,  FlagInfo flagInfo) {
        // Kept for onDeleteFlagInfoFinished, which picks a row removal or a full redraw from it.
        lastFlagInfoPositionToRemove = position;
        flagInfoModel.deleteFlagInfo(flagInfo);
    }

    @Override
    public void removeMainFlagInfo(MainFlagInfo mainFlagInfo) {
        FlagInfo flagInfo = flagInfoMap.get(mainFlagInfo.getId());
        // With one occurrence or fewer left, the whole flag is deleted, with position -1, instead
        // of only the occurrence.
        if(flagInfo.getRepeatCount() <= 1) {
            removeFlagInfo(-1, flagInfo);
        } else {
            flagInfoModel.deleteMainFlagInfo(mainFlagInfo);
        }
    }

    @Override
    public FlagInfo getFlagInfoById(long id) {
        return flagInfoMap.get(id);
    }

    @Override
    public void updateFlagInfo(FlagInfo newFlagInfo, long oldFlagInfoId) {
        // The new flag is saved first and the old id deleted only after that save succeeds, so a
        // failed save leaves the old flag untouched.
        lastUpdatedFlagInfoOldId = oldFlagInfoId;
        lastFlagInfoToAddAfterUpdate = newFlagInfo;
        addFlagInfo(newFlagInfo);
    }

    private void addToTypeMap(FlagInfo flagInfo) {
        if (typeMap.get(flagInfo.getType()) == null) {
            List<FlagInfo> flagInfoWithSameType = new ArrayList<>();
            flagInfoWithSameType.add(flagInfo);
            typeMap.put(flagInfo.getType(), flagInfoWithSameType);
        } else {
            typeMap.get(flagInfo.getType()).add(flagInfo);
        }
    }

    private void sort(List<Object> list) {
        // Labels sort by the millis before their suffix, occurrences by time. Ties between two
        // occurrences fall back to order within one flag, else to id; other ties compare equal,
        // and Collections.sort is stable, so those keep their prior relative order.
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                long t1, t2;
                if(o1 instanceof String) {
                    String s = (String) o1;
                    // "1700000000000 5日d" has length 17, so substring(0, 13) gives 1700000000000.
                    t1 = Long.valueOf(s.substring(0, s.length() - 4));
                } else {
                    t1 = ((MainFlagInfo)o1).getTime();
                }

                if(o2 instanceof String) {
                    String s = (String)o2;
                    t2 = Long.valueOf(s.substring(0, s.length() - 4));
                } else {
                    t2 = ((MainFlagInfo)o2).getTime();
                }

                if(t1 == t2) {
                    if(o1 instanceof MainFlagInfo && o2 instanceof MainFlagInfo) {
                        MainFlagInfo mainFlagInfo1 = (MainFlagInfo)o1;
                        MainFlagInfo mainFlagInfo2 = (MainFlagInfo)o2;
                        if(mainFlagInfo1.getId() == mainFlagInfo2.getId()) {
                            t1 = mainFlagInfo1.getOrder();
                            t2 = mainFlagInfo2.getOrder();
                        } else {
                            t1 = mainFlagInfo1.getId();
                            t2 = mainFlagInfo2.getId();
                        }
                    }
                }
                return t1 < t2 ? -1 : ((t1 > t2) ? 1 : 0);
            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the presenter, so
     * messages run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(mainView != null) {
                switch (msg.what) {
                    case INITIAL_FLAGINFO_FINISHED: {
                        mainView.showFlagInfos(typeMap);
                        mainView.loadFlagInfoListSucceed();
                        break;
                    }
                    case INITIAL_MAIN_FLAGINFO_FINISHED: {
                        sort(datasToShow);
                        mainView.showMainFlagInfos(flagInfoMap, datasToShow);
                        // updateOrder runs here only when init was called with sortOrder true.
                        if(sortOrder)
                            mainView.updateOrder();
                        updateLatestFlagInfo();
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        // typeMap is non-null once a load or save has filled data; re-picking the latest
        // occurrence lets ones that passed since the pause leave the upcoming slot.
        if(typeMap != null) {
            mainView.showMainFlagInfos(flagInfoMap, datasToShow);
            updateLatestFlagInfo();
        }
    }

    @Override
    public void onDestory() {
        // The callbacks and handleMessage check mainView, so results arriving after this update no
        // view.
        this.mainView = null;
        flagInfoModel = null;
    }
}
