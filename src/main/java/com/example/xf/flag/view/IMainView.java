/*
 * Main screen contract: the screen supplies the current year, a time unit and a start time, and
 * receives flag lists grouped by string key, occurrence lists, the latest flag, a count, alarm set
 * and cancel requests, and removals by position.
 */
package com.example.xf.flag.view;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;

import java.util.List;
import java.util.Map;

public interface IMainView extends BaseView {
    void loadFlagInfoListSucceed();

    void loadFlagInfoListFailed(String message);

    void loadFlagInfoListIng();

    void cancleAlarm(MainFlagInfo mainFlagInfo);

    void setAlarm(MainFlagInfo mainFlagInfo);

    void flagInfoRemoved(int position);

    void mainFlagInfoRemoved(int position);

    void updateOrder();

    int getCurrentYear();

    void showLatestFlagInfo(FlagInfo flagInfo, MainFlagInfo mainFlagInfo);

    void showFlagInfos(Map<String, List<FlagInfo>> flagInfoMap);

    /**
     * The elements of mainFlagInfos are typed Object, so an implementation must check each
     * element's type before using it.
     */
    void showMainFlagInfos(Map<Long, FlagInfo> flagInfoById,
                                        List<Object> mainFlagInfos);

    void showFlagCount(int count);

    int getTimeUnit();

    long getStartTime();
}
