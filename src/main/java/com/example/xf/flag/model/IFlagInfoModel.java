/*
 * Declares how goal records (FlagInfo) and their main-goal records (MainFlagInfo) are saved,
 * queried by year and time range, updated and deleted. Most methods return void, so their results
 * cannot come back through the call. Only the two single-record lookups return a record directly.
 */
package com.example.xf.flag.model;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;

import java.util.List;

/*
保存目标信息到本地
获取本地存储的所有目标信息
获取本地存储的某个目标信息
 */

public interface IFlagInfoModel {
    void saveFlagInfo(FlagInfo flagInfo, List<MainFlagInfo> mainFlagInfos);//保存目标信息

    void getLocalFlagInfoList(int year,long startTime,long endTime);//根据年份和时间段获取目标信息

    FlagInfo getFlagInfo(long flagInfoId);//获取一条目标信息

    void updateFlagInfo(FlagInfo oldFlagInfo, FlagInfo newFlagInfo);//修改一条目标信息

    /**
     * Takes the record plus a bare count rather than a whole replacement record, unlike
     * updateFlagInfo.
     */
    void updateFlagRepeatCount(FlagInfo flagInfo,int count);

    void updateFlagFinishedCount(FlagInfo flagInfo,int count);

    void deleteFlagInfo(FlagInfo flagInfo);//删除目标信息

    void deleteMainFlagInfos(List<MainFlagInfo> mainFlagInfos);

    MainFlagInfo getMainFlagInfo(long id,long time,int orderCount);//获取一条主目标信息

    void deleteMainFlagInfo(MainFlagInfo mainFlagInfo);

    void updateMainFlagInfo(MainFlagInfo oldMainFlagInfo,MainFlagInfo newMainFlagInfo);//修改主目标信息
}
