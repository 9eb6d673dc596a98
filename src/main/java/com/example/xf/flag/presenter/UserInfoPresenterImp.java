/*
 * Loads one year's flags and their dated occurrences through the flag model, then sorts the
 * occurrences into finished, unfinished, finished-ahead and unconfirmed lists for the user info
 * view. init asks the model for that year's time range, and the model answers through
 * MyResuleListener. The listener does the sorting in a MyThreadExecuter task and then hands all
 * the lists to the view through doInUIThread. The lists live in fields shared by that task and the
 * getters, and they stay null until a load that has data arrives. onDestory drops the model and
 * the view, and after that late results are not shown.
 */
package com.example.xf.flag.presenter;

import android.content.Context;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.model.FlagInfoModelImp;
import com.example.xf.flag.model.IFlagInfoModel;
import com.example.xf.flag.util.MyThreadExecuter;
import com.example.xf.flag.view.IUserInfoView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

public class UserInfoPresenterImp implements IUserInfoPresenter {

    private IUserInfoView userInfoView;
    private IFlagInfoModel flagInfoModel;
    /**
     * Holds the last non-empty result from the model. It is assigned inside the executor task, so
     * the getters return null until that task has run.
     */
    private List<FlagInfo> flagInfoList;
    private List<MainFlagInfo> mainFlagInfoList;
    /**
     * Each category list below is created on its first entry. A list that no occurrence falls into
     * stays null and is passed to the view as null.
     */
    private List<MainFlagInfo> finishedMainFlagInfoList;//已完成的标记
    private List<MainFlagInfo> noFinishedMainFlagInfoList;//未完成的标记
    private List<MainFlagInfo> aheadFinishedMainFlagInfoList;//提前完成的标记
    private List<MainFlagInfo> noConfirmedMainFlagInfoList;//未确认的标记

    public UserInfoPresenterImp(Context context, IUserInfoView userInfoView) {
        this.userInfoView = userInfoView;
        // The model reports back to the inner listener, which reads and writes this presenter's
        // fields directly.
        flagInfoModel = new FlagInfoModelImp(context, new MyResuleListener());
    }

    @Override
    public void init() {
        // The view supplies a plain calendar year. The deprecated Date constructor counts years
        // from 1900, so a year Y is passed as Y - 1900.
        int year =  userInfoView.getCurrentYear();
        Date date = new Date(year-1900,0,1,0,0);
        long startTime =  date.getTime();
        // Advancing the same Date by one year gives midnight on the first of January of the next
        // year. The range therefore spans exactly one calendar year in local time.
        date.setYear(date.getYear()+1);
        // The calendar year is passed along with the millisecond bounds, and the answer comes to
        // MyResuleListener rather than as a return value.
        flagInfoModel.getLocalFlagInfoList(year, startTime, date.getTime());
    }

    @Override
    public List<FlagInfo> getFlagInfoList() {
        return flagInfoList;
    }

    @Override
    public List<MainFlagInfo> getMainFlagInfoList() {
        return mainFlagInfoList;
    }

    @Override
    public List<MainFlagInfo> getFinishedMainFlagInfoList() {
        return finishedMainFlagInfoList;
    }

    @Override
    public List<MainFlagInfo> getAheadFinishedMainFlagInfoList() {
        return aheadFinishedMainFlagInfoList;
    }

    @Override
    public List<MainFlagInfo> getNoFinishedMainFlagInfoList() {
        return noFinishedMainFlagInfoList;
    }

    @Override
    public List<MainFlagInfo> getNoConfirmedMainFlagInfoList() {
        return noConfirmedMainFlagInfoList;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestory() {
        // Clearing the view lets the listener's null checks skip both the toast and showData for
        // results that come back after destruction.
        flagInfoModel = null;
        userInfoView = null;
    }

    class MyResuleListener extends FlagInfoModelImp.OnResultListenerAdapter{
        @Override
        public void onGetFlagInfoListFinished(int result_code, final List<FlagInfo> flagInfoList, final List<MainFlagInfo> mainFlagInfoList) {
            // Only a successful result is processed, and the sorting runs inside a
            // MyThreadExecuter task.
            if (result_code == FlagInfoModelImp.RESULT_SUCCEED){
                MyThreadExecuter.MyThreadExecuterAdapter task = new MyThreadExecuter.MyThreadExecuterAdapter(){
                    @Override
                    public Runnable getTask(final Semaphore semaphore) {
                        return new Runnable() {
                            @Override
                            public void run() {
                                // A missing or empty list on either side leaves all the fields
                                // untouched and shows nothing.
                                if (flagInfoList == null || flagInfoList.size() <= 0 || mainFlagInfoList == null || mainFlagInfoList.size() <= 0){
                                    semaphore.release();
                                    return;
                                }
                                int length = mainFlagInfoList.size();
                                // The parameters of run share their names with the fields, so the
                                // outer instance has to be named to store them.
                                UserInfoPresenterImp.this.flagInfoList = flagInfoList;
                                UserInfoPresenterImp.this.mainFlagInfoList = mainFlagInfoList;
                                for (int i = 0; i < length; i++){
                                    MainFlagInfo m = mainFlagInfoList.get(i);
                                    // Worked case: an occurrence already due that is confirmed but
                                    // not finished goes to the unfinished list. One already due
                                    // that is unconfirmed goes to the unconfirmed list whatever
                                    // its finished flag says.
                                    if (m.getTime() <= System.currentTimeMillis()){//事件已经到了开始时间
                                        if (m.isConfirmed()){//已进行，加入已完成列表或未完成列表
                                            if (m.isFinished()){
                                                if (finishedMainFlagInfoList == null){
                                                    finishedMainFlagInfoList = new ArrayList<MainFlagInfo>();
                                                }
                                                finishedMainFlagInfoList.add(m);
                                            }else{
                                                if (noFinishedMainFlagInfoList == null) {
                                                    noFinishedMainFlagInfoList = new ArrayList<MainFlagInfo>();
                                                }
                                                noFinishedMainFlagInfoList.add(m);
                                            }
                                        }else {//未确认，加入未确认列表
                                            if (noConfirmedMainFlagInfoList == null) {
                                                noConfirmedMainFlagInfoList = new ArrayList<MainFlagInfo>();
                                            }
                                            noConfirmedMainFlagInfoList.add(m);
                                        }
                                    }else {//事件未到开始时间
                                        // A future occurrence that is finished counts in both the
                                        // ahead list and the finished list. A future occurrence
                                        // that is not finished appears in no category list.
                                        if (m.isFinished()){//只处理已提前完成的事件
                                            if (aheadFinishedMainFlagInfoList == null) {
                                                aheadFinishedMainFlagInfoList = new ArrayList<MainFlagInfo>();
                                            }
                                            if (finishedMainFlagInfoList == null) {
                                                finishedMainFlagInfoList = new ArrayList<MainFlagInfo>();
                                            }
                                            aheadFinishedMainFlagInfoList.add(m);
                                            finishedMainFlagInfoList.add(m);
                                        }
                                    }
                                }
                                // The view is checked before posting, so nothing is queued once
                                // onDestory has run.
                                if (userInfoView != null) {
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // This runs on the UI thread after the lists are
                                            // filled; the view is read again here, as it may have
                                            // become null between the check and this call.
                                            if (userInfoView != null)
                                                userInfoView.showData(flagInfoList, mainFlagInfoList, finishedMainFlagInfoList, aheadFinishedMainFlagInfoList, noFinishedMainFlagInfoList, noConfirmedMainFlagInfoList);
                                        }
                                    };
                                    doInUIThread(runnable);
                                }
                                semaphore.release();
                            }
                        };
                    }
                };
                MyThreadExecuter.getInstance().addTask(task);
            }else {
                // On failure the toast is shown straight from the callback, without going through
                // the executor.
                if (userInfoView != null) {
                    userInfoView.toastMessage("加载失败");
                }
            }
        }
    }
}
