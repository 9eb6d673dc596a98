/*
 * Gives the ChartView a bar chart of flags per calendar month, with two bars per month. One bar
 * counts all flags that started that month, the other those whose finished count equals their
 * repeat count. setData tallies both into 12-slot arrays, then sets maxCount and floorCount, which
 * getFraction and getFloorText divide by, and notifies the chart. The other overrides return fixed
 * labels and colors for the two bars.
 */
package com.example.xf.flag.adapter;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.widget.ChartView;

import java.util.Date;
import java.util.List;

public class BarGraphChartAdapter extends ChartView.ChartAdapter {
    int[] monthFlagCount;
    int[] monthFinishedCount;
    private int maxCount, floorCount;

    public void setData(List<FlagInfo> flagInfoList) {
        if (flagInfoList == null) {
            return;
        }
        int length = flagInfoList.size();
        // Indexed by Date.getMonth(), where 0 is January; getBottomText shows position plus one.
        monthFlagCount = new int[12];
        monthFinishedCount = new int[12];
        FlagInfo info;
        Date date = new Date();

        for (int i = 0; i < length; i++) {
            info = flagInfoList.get(i);
            date.setTime(info.getStartTime());
            monthFlagCount[date.getMonth()]++;
            if (info.getFinishedCount() == info.getRepeatCount()) {
                monthFinishedCount[date.getMonth()]++;
            }
        }

        maxCount = 0;
        for (int i = 0; i < monthFlagCount.length; i++) {
            if (maxCount < monthFlagCount[i]) {
                maxCount = monthFlagCount[i];
            }
        }

        // Up to six, there is one floor per flag. Above six there are six floors and maxCount
        // grows to the next multiple of six, so 13 becomes 18 with floors labeled 3, 6 … 18.
        if (maxCount != 0) {
            if (maxCount <= 6) {
                floorCount = maxCount;
            } else {
                // round the maximum up to a multiple of six floors
                floorCount = 6;
                int multi = 1;
                while (floorCount * multi < maxCount) {
                    multi++;
                }
                maxCount = floorCount * multi;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return monthFlagCount == null ? 0 : monthFlagCount.length;
    }

    @Override
    public String getBottomText(int position) {
        return (position + 1) + "月";
    }

    @Override
    public String getTopText(int groupPosition, int itemPosition) {
        // Item 0 is the total bar and item 1 the finished bar; getFraction, getColor and
        // getDescriptionText use the same order.
        if (itemPosition == 0) {
            return monthFlagCount[groupPosition] + "";
        } else {
            return monthFinishedCount[groupPosition] + "";
        }
    }

    @Override
    public float getFraction(int groupPosition, int itemPosition) {
        if (itemPosition == 0) {
            return monthFlagCount[groupPosition] * 1f / maxCount;
        } else {
            return monthFinishedCount[groupPosition] * 1f / maxCount;
        }
    }

    @Override
    public int getFloorCount() {
        return floorCount;
    }

    @Override
    public String getFloorText(int position) {
        // Each label is one step of maxCount/floorCount; with maxCount 4 the labels run 1 to 4.
        return ((position + 1) * (maxCount / floorCount)) + "";
    }

    @Override
    public int getColor(int position) {
        if (position == 0) {
            return 0xFF30AB51;
        } else {
            return 0xFF4386F7;
        }
    }

    @Override
    public String getDescriptionText(int position) {
        if (position == 0) {
            return "总共";
        } else {
            return "完成";
        }
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    @Override
    public String getXAxisText() {
        return "月份";
    }

    @Override
    public String getYAxisText() {
        return "目标数";
    }
}
