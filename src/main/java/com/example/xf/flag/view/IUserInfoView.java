package com.example.xf.flag.view;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;

import java.util.List;

public interface IUserInfoView extends BaseView {

    /**
     * Each list feeds one ranking; all six arrive in a single call.
     */
    void showData(List<FlagInfo> interestFlagInfos,
                           List<MainFlagInfo> timeFlagInfos,
                           List<MainFlagInfo> totalFlagInfos,
                           List<MainFlagInfo> yearRateFlagInfos,
                           List<MainFlagInfo> monthRateFlagInfos,
                           List<MainFlagInfo> weekRateFlagInfos);

    /**
     * Lets the presenter compute per-year figures for the year the screen shows.
     */
    int getCurrentYear();
}
