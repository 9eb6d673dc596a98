/*
 * Lists MainFlagInfo entries in reverse: bindView reads the list from its end, so position 0 shows
 * the last element. setData builds typeMap from each FlagInfo's id to its type, which supplies the
 * type label and decides whether the title is masked.
 */
package com.example.xf.flag.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.xf.flag.R;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverviewMainFlagInfoAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private List<MainFlagInfo> mainFlagInfoList;
    /**
     * Keyed by FlagInfo id; a later FlagInfo with the same id overwrites the earlier type.
     */
    private Map<Long,String> typeMap;
    private SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd E HH:mm");

    public void setData(List<FlagInfo> flagInfoList, List<MainFlagInfo> mainFlagInfoList) {
        typeMap=new HashMap<>();
        for (int i=0;i<flagInfoList.size();i++){
            FlagInfo flagInfo = flagInfoList.get(i);
            typeMap.put(flagInfo.getId(),flagInfo.getType());
        }
        this.mainFlagInfoList = mainFlagInfoList;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.overview_main_flaginfo_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return mainFlagInfoList == null ? 0 : mainFlagInfoList.size();
    }

    class MyViewHolder extends BaseViewHolder {
        public TextView tvTitle;
        public TextView tvTime;
        public TextView tvType;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvType = itemView.findViewById(R.id.tv_type);
        }

        @Override
        public void bindView(int position) {
            // Reverses the order: with 5 items, position 0 reads index 4 and position 4 reads
            // index 0.
            MainFlagInfo mainFlagInfo = mainFlagInfoList.get(getItemCount() - position - 1);
            String type = typeMap.get(mainFlagInfo.getId());
            // A private title is shown as six asterisks, whatever its length.
            tvTitle.setText("私密".equals(type)?"******":mainFlagInfo.getTitle());
            // The pattern puts E, the day-of-week name, between the date and the time.
            tvTime.setText(formater.format(new Date(mainFlagInfo.getTime())));
            tvType.setText(type);
        }
    }
}
