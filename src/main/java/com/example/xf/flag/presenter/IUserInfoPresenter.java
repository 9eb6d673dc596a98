/*
 * Presenter contract with an init step and getters that return lists of main-goal records, either
 * whole or split by finish state, plus the goal records.
 */
package com.example.xf.flag.presenter;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;

import java.util.List;

public interface IUserInfoPresenter extends BasePresenter{
    void init();
    List<MainFlagInfo> getMainFlagInfoList();
    List<MainFlagInfo> getNoFinishedMainFlagInfoList();
    List<MainFlagInfo> getFinishedMainFlagInfoList();
    List<MainFlagInfo> getAheadFinishedMainFlagInfoList();
    List<MainFlagInfo> getNoConfirmedMainFlagInfoList();
    List<FlagInfo> getFlagInfoList();
}
