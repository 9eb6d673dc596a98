package com.example.xf.flag.view;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;

import java.util.List;

public interface IUserInfoView extends BaseView {

    /**
     * The flags, their occurrences, and the occurrences finished, finished ahead, not finished and
     * not confirmed, all six in a single call.
     */
    void showData(List<FlagInfo> flagInfoList,
                           List<MainFlagInfo> mainFlagInfoList,
                           List<MainFlagInfo> finishedMainFlagInfoList,
                           List<MainFlagInfo> aheadFinishedMainFlagInfoList,
                           List<MainFlagInfo> noFinishedMainFlagInfoList,
                           List<MainFlagInfo> noConfirmedMainFlagInfoList);

    /**
     * Lets the presenter compute per-year figures for the year the screen shows.
     */
    int getCurrentYear();
}
