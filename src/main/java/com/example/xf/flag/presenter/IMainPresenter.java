/*
 * Presenter contract for goal and main-goal records; only getFlagInfoById returns a result, and
 * updates name the replaced record by its old id.
 */
package com.example.xf.flag.presenter;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;

public interface IMainPresenter extends BasePresenter{
    void init(boolean needNotify);

    void addFlagInfo(FlagInfo flagInfo);

    FlagInfo getFlagInfoById(long id);

    void removeFlagInfo(int adapterPos,FlagInfo flagInfo);

    void removeMainFlagInfo(MainFlagInfo mainFlagInfo);

    void updateFlagInfo(FlagInfo newFlagInfo,long oldFlagInfoId);

}
