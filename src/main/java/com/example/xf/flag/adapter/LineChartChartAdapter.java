/*
 * Feeds ChartView one value per month: the share of flags started in that month that are finished,
 * built from a flag list by setData. Each group has one item, and the group count is the number of
 * months, which is 0 until data is set.
 */
package com.example.xf.flag.adapter;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.widget.ChartView;

import java.util.Date;
import java.util.List;

public class LineChartChartAdapter extends ChartView.ChartAdapter {

    private int[] monthFinishedCount;
    private int[] monthFlagCount;

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getGroupCount() {
        return monthFlagCount == null ? 0 : monthFlagCount.length;
    }

    @Override
    public int getFloorCount() {
        return 5;
    }

    @Override
    public String getXAxisText() {
        return "月份";
    }

    @Override
    public String getBottomText(int groupPostion) {
        return groupPostion + 1 + "月";
    }

    @Override
    public String getYAxisText() {
        return "完成率";
    }

    @Override
    public String getTopText(int groupPostion, int itemPositon) {
        return (int) (monthFinishedCount[groupPostion] * 100.0f / (monthFlagCount[groupPostion] == 0 ? 1 : monthFlagCount[groupPostion])) + "%";
    }

    @Override
    public float getFraction(int groupPostion, int itemPosition) {
        // Finished flags divided by flags started that month, using a divisor of 1 for empty
        // months. 3 of 4 gives 0.75, and 0 of 0 gives 0. getTopText shows the same ratio as a
        // truncated percentage, such as 75%.
        return monthFinishedCount[groupPostion] * 1.0f / (monthFlagCount[groupPostion] == 0 ? 1 : monthFlagCount[groupPostion]);
    }

    @Override
    public String getDescriptionText(int itemPosition) {
        return "";
    }

    @Override
    public String getFloorText(int position) {
        // Five floors, labeled 20% through 100%.
        return (position + 1) * 20 + "%";
    }

    @Override
    public int getColor(int itemPosition) {
        return 0XFF4386F7;
    }

    public void setData(List<FlagInfo> flagInfoList) {
        if (flagInfoList != null) {
            int len = flagInfoList.size();
            monthFlagCount = new int[12];
            monthFinishedCount = new int[12];
            Date date = new Date();
            for (int i = 0; i < len; i++) {
                FlagInfo flagInfo = flagInfoList.get(i);
                date.setTime(flagInfo.getStartTime());
                // Date.getMonth is zero-based and uses the default time zone, so a flag started in
                // January counts in slot 0, and getBottomText adds 1 for the label.
                monthFlagCount[date.getMonth()]++;
                // A flag counts as finished only when its finished count equals its repeat count.
                if (flagInfo.getFinishedCount() == flagInfo.getRepeatCount()) {
                    monthFinishedCount[date.getMonth()]++;
                }
            }
            notifyDataSetChanged();
        }
    }
}
