/*
 * Shows a RecyclerView list of flag entries awaiting confirmation, each row giving the title, the
 * formatted start time and how long ago that time was. The adapter keeps the list it was given and
 * one shared date formatter. onCreateViewHolder inflates alarm_layout into an AlarmViewHolder, and
 * onBindViewHolder hands the position to that holder, which reads the entry at that position from
 * the adapter's list.
 */
package com.example.xf.flag.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.xf.flag.R;
import com.example.xf.flag.bean.MainFlagInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AlarmAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private List<MainFlagInfo> mainFlagInfosToBeConfirmed;
    /**
     * Minute-precision pattern, shared by every holder of this adapter.
     */
    private SimpleDateFormat format;

    public AlarmAdapter(List<MainFlagInfo> mainFlagInfosToBeConfirmed) {
        this.mainFlagInfosToBeConfirmed = mainFlagInfosToBeConfirmed;
        format=new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlarmViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of failing.
        return mainFlagInfosToBeConfirmed == null ? 0 : mainFlagInfosToBeConfirmed.size();
    }

    class AlarmViewHolder extends BaseViewHolder {
        public TextView tvFlagInfoTitle, tvStartTime, tvOffsetTime;

        public AlarmViewHolder(View view) {
            super(view);
            tvFlagInfoTitle = (TextView) view.findViewById(R.id.tv_flaginfo_title);
            tvStartTime = (TextView) view.findViewById(R.id.tv_start_time);
            tvOffsetTime = (TextView) view.findViewById(R.id.tv_offset_time);
        }

        @Override
        public void bindView(int position) {
            MainFlagInfo mainFlagInfo = mainFlagInfosToBeConfirmed.get(position);
            tvFlagInfoTitle.setText(mainFlagInfo.getTitle());
            tvStartTime.setText(format.format(new Date(mainFlagInfo.getTime())));
            // Any difference under one minute shows as 刚刚 instead of a breakdown. This includes
            // negative differences, from a start time still in the future.
            if (System.currentTimeMillis() - mainFlagInfo.getTime() < 1000 * 60) {
                tvOffsetTime.setText("刚刚");
            } else {
                long millis = System.currentTimeMillis() - mainFlagInfo.getTime();
                int offsetYear = 0, offsetMonth = 0, offsetDay = 0, offsetHour = 0, offsetMinute = 0;
                // Takes off whole units from largest to smallest, using 365-day years and 31-day
                // months, so each smaller count holds only the remainder. For 90,060,000 ms this
                // gives 1 day, then 1 hour from the remaining 3,660,000, then 1 minute.
                if(millis>=1000*60*60*24*365L){
                    offsetYear=(int)(millis/(1000*60*60*24*365L));
                    millis-=(offsetYear*1000L*60*60*24*365);
                }
                if(millis>=1000*60*60*24*31L){
                    offsetMonth=(int)(millis/(1000*60*60*24*31L));
                    millis-=(offsetMonth*1000*60*60*24*31L);
                }
                if(millis>=1000*60*60*24){
                    offsetDay=(int)(millis/(1000*60*60*24));
                    millis-=(offsetDay*1000L*60*60*24);
                }
                if(millis>=1000*60*60){
                    offsetHour=(int)(millis/(1000*60*60));
                    millis-=(offsetHour*1000*60*60);
                }
                if(millis>=1000*60){
                    offsetMinute=(int)(millis/(1000*60));
                }
                // Zero units are left out except minutes, which always appear. Exactly two hours
                // reads 2小时0分钟前, and the traced example above reads 1天1小时1分钟前.
                StringBuilder text=new StringBuilder();
                text.append(offsetYear==0?"":offsetYear+"年");
                text.append(offsetMonth==0?"":offsetMonth+"月");
                text.append(offsetDay==0?"":offsetDay+"天");
                text.append(offsetHour==0?"":offsetHour+"小时");
                text.append(offsetMinute+"分钟前");

                tvOffsetTime.setText(text.toString());
            }

        }
    }
}
