/*
 * Feeds PieChartView one slice per distinct FlagInfo type. setData collects the types in
 * first-seen order, counts how many flags have each, and gives each a random colour; the getters
 * then read these arrays by slice position.
 */
package com.example.xf.flag.adapter;

import android.graphics.Color;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.widget.PieChartView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PieChartAdapter extends PieChartView.PieChartAdapter {
    private List<String> typeList;
    private int[] typeCount;
    private int[] colors;
    private int allCount;

    public void setData(List<FlagInfo> flagInfoList) {
        // A null list keeps the previous data and sends no notification.
        if (flagInfoList != null) {
            typeList=new ArrayList<>();
            int size = flagInfoList.size();
            for (int i = 0; i < size; i++) {
                FlagInfo flagInfo = flagInfoList.get(i);
                if (!typeList.contains(flagInfo.getType()))
                    typeList.add(flagInfo.getType());
            }

            typeCount=new int[typeList.size()];
            for(int i=0;i<size;i++){
                FlagInfo flagInfo = flagInfoList.get(i);
                int typeIndex = typeList.indexOf(flagInfo.getType());
                typeCount[typeIndex]++;
            }

            colors=new int[typeCount.length];
            Random random=new Random();
            allCount=0;
            for (int i=0;i<typeCount.length;i++){
                allCount+=typeCount[i];

                // Colours are drawn anew on each setData call, so slices change colour whenever
                // data is set again; each channel lies in 0 to 254.
                colors[i]=Color.rgb(random.nextInt(255),random.nextInt(255),random.nextInt(255));
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return typeList==null?0:typeList.size();
    }

    @Override
    public float getPercent(int position) {
        // Share of all flags for this type: 3 flags out of 12 gives 0.25.
        return typeCount[position]*1.0f/allCount;
    }

    @Override
    public int getColor(int position) {
        return colors[position];
    }

    @Override
    public String getDescriptionText(int position) {
        return typeList.get(position);
    }

}
