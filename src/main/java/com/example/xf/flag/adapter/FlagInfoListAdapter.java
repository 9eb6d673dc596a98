/*
 * Shows flags grouped by type as an expandable list, with a placeholder row when there is nothing
 * to show. typeMap holds each type's flags, and dataToShow is the flat list actually displayed: a
 * String entry is a type header, and a FlagInfo entry is a child row under the header above it.
 * Opening or closing a header inserts or removes its children in dataToShow and sends matching
 * range notifications. drawerState records which headers are open so that setData can rebuild the
 * same layout. The "私密" type is added last and stays locked while secretMode is true, and only a
 * call to openSecret opens it.
 */
package com.example.xf.flag.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.xf.flag.R;
import com.example.xf.flag.bean.FlagInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FlagInfoListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * View type for the placeholder row. The other view types are the layout resource ids
     * themselves, which onCreateViewHolder inflates directly.
     */
    private final int TYPE_NO_DATA = 0;
    private OnFlagItemAdapterListener flagItemClickListener;
    /**
     * 字典是基本的字典，用于保存keyset和values
     */
    private Map<String, List<FlagInfo>> typeMap;
    /**
     * 用于保存当前显示的数据
     */
    private List<Object> dataToShow;
    /**
     * True while the "私密" group is locked. Its header then shows the lock icon, and a tap asks the
     * listener to unlock instead of opening the group.
     */
    private boolean secretMode = true;
    /**
     * Open state for each type key, where a missing key counts as closed. It is kept across
     * setData calls, so reloading data keeps open groups open.
     */
    private Map<String, Boolean> drawerState;

    public FlagInfoListAdapter(OnFlagItemAdapterListener flagItemClickListener, RecyclerView recyclerView) {
        this.flagItemClickListener = flagItemClickListener;
        drawerState = new HashMap<>();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
        BaseViewHolder holder = null;
        if (layoutId == R.layout.flag_type_layout) {
            holder = new ViewHolderParent(LayoutInflater.from(parent.getContext()).inflate(R.layout.flag_type_layout, parent, false));
        } else if (layoutId == R.layout.flag_item_layout) {
            holder = new ViewHolderChild(LayoutInflater.from(parent.getContext()).inflate(R.layout.flag_item_layout, parent, false));
        } else {
            holder = new ViewHolderNoData(new TextView(parent.getContext()));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        // With no data, one row is still reported so that the placeholder is displayed.
        return dataToShow == null || dataToShow.size() == 0 ? 1 : dataToShow.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checked first because getItemCount reports one row for empty data, and dataToShow has no
        // entry at that position.
        if (dataToShow == null || dataToShow.size() == 0) {
            return TYPE_NO_DATA;
        }
        if (dataToShow.get(position) instanceof String) {
            return R.layout.flag_type_layout;
        }
        return R.layout.flag_item_layout;
    }

    public void removeItem(int position) {
        dataToShow.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed position onward, since child rows pick their top and
        // bottom dividers from their neighbors.
        notifyItemRangeChanged(position, getItemCount());
    }

    public void setData(Map<String, List<FlagInfo>> typeMap) {
        this.typeMap = typeMap;
        dataToShow = null;
        // Rebuilds dataToShow from scratch: every other type in the map's key order, then "私密" if
        // present. While its group is closed, that header is the last entry.
        if (typeMap != null && typeMap.size() > 0) {//先添加非"私密"的条目
            dataToShow = new LinkedList<>();
            boolean needAddSecret = false;
            for (String key : typeMap.keySet()) {
                if (!"私密".equals(key)) {
                    addSubElement(key);
                } else {
                    needAddSecret = true;
                }
            }
            if (needAddSecret) {
                addSubElement("私密");
            }
        }
        notifyDataSetChanged();
    }

    private void addSubElement(String key) {
        dataToShow.add(key);
        // A header is followed by its children only when drawerState marks it open.
        if (drawerState.get(key) != null && drawerState.get(key)) {
            List<FlagInfo> list = typeMap.get(key);
            // Appends from the end of the list backward, giving the same reversed order that
            // opening by tap produces. For flags [A, B, C] the rows become header, C, B, A.
            for (int i = list.size() - 1; i >= 0; i--) {
                dataToShow.add(list.get(i));
            }
        }
    }

    public void openSecret() {
        secretMode = false;
        // Passes the index of the last row, where setData placed the "私密" header while its group
        // is closed.
        addSecretFlag(getItemCount() - 1);
        flagItemClickListener.onSecretModeChange(false);
    }

    private void addSecretFlag(int position) {
        // Marks the group open, so a later tap on the header removes these rows and setData keeps
        // them shown.
        drawerState.put("私密", true);
        List<FlagInfo> list = typeMap.get("私密");
        int len = list.size();
        for (int i = 0; i < len; i++) {
            // Each flag is inserted just below the header, so the flags end in reverse order, as
            // when opening by tap.
            dataToShow.add(position + 1, list.get(i));
        }
        notifyItemRangeInserted(position + 1, len);
        // Rebinds the header so that its icon switches to unlock, since secretMode is now false.
        notifyItemChanged(position);
    }

    class ViewHolderParent extends BaseViewHolder {
        public TextView tvType;
        public ImageView ivDirection;

        public ViewHolderParent(View itemView) {
            super(itemView);
            tvType = (TextView) itemView.findViewById(R.id.tv_type);
            ivDirection = (ImageView) itemView.findViewById(R.id.iv_direction);
        }

        @Override
        public void bindView(int position) {
            // The "私密" header shows a lock or unlock icon with no rotation. Other headers show an
            // arrow, turned 180 degrees when the group is open.
            if ("私密".equals(dataToShow.get(position))) {
                ivDirection.setRotation(0);
                ivDirection.setImageResource(secretMode ? R.drawable.lock : R.drawable.unlock);
            } else {
                ivDirection.setImageResource(R.drawable.down_black);
                Boolean needRotation = drawerState.get(dataToShow.get(position));
                needRotation = needRotation == null ? false : needRotation;
                ivDirection.setRotation(needRotation ? 180 : 0);
            }
            tvType.setText((String) dataToShow.get(position));
            // The listener is set on every bind and reads the position at click time, since rows
            // above it may have been added or removed after binding.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    String key = (String) dataToShow.get(position);
                    boolean permitClick = true;
                    if ("私密".equals(key)) {
                        if (secretMode) {
                            permitClick = false;
                            if (flagItemClickListener != null) {
                                flagItemClickListener.onRequestOpenSecret();
                            }
                        } else {
                            permitClick = true;
                        }
                    }
                    if (permitClick) {
                        if (drawerState.get(key) == null) {
                            drawerState.put(key, false);
                        }
                        List<FlagInfo> list = typeMap.get(key);
                        int length = list.size();
                        // For a closed group, its flags are inserted below the header. For an open
                        // group, that many rows below the header are removed, which relies on the
                        // shown rows matching the size of the list in typeMap.
                        if (!drawerState.get(key)) {
                            // each item is inserted directly below the header, so the list ends up reversed
                            for (int i = 0; i < length; i++) {
                                dataToShow.add(position + 1, list.get(i));
                            }
                            notifyItemRangeInserted(position + 1, length);
                            if (!"私密".equals(key)) {
                                ivDirection.setRotation(180);
                            }
                        } else {
                            if ("私密".equals(key)) {
                                // Closing the "私密" group locks it again and tells the listener.
                                secretMode = true;
                                flagItemClickListener.onSecretModeChange(true);
                            }
                            for (int i = 0; i < length; i++) {
                                dataToShow.remove(position + 1);
                            }
                            notifyItemRangeRemoved(position + 1, length);
                            ivDirection.setRotation(0);
                        }
                        if ("私密".equals(key)) {
                            ivDirection.setImageResource(secretMode ? R.drawable.lock : R.drawable.unlock);
                        }
                        drawerState.put(key, !drawerState.get(key));
                    }
                }
            });
        }
    }

    class ViewHolderChild extends BaseViewHolder {
        public TextView tvFlag;
        private TextView tvCount;
        private View viewTop;
        private View viewBottom;

        public ViewHolderChild(View itemView) {
            super(itemView);
            tvFlag = (TextView) itemView.findViewById(R.id.tv_flag);
            tvCount = (TextView) itemView.findViewById(R.id.tv_count);
            viewTop = itemView.findViewById(R.id.view_top);
            viewBottom = itemView.findViewById(R.id.view_bottom);
        }

        @Override
        public void bindView(int position) {
            FlagInfo info = (FlagInfo) dataToShow.get(position);
            tvFlag.setText(info.getTitle());
            tvCount.setText(info.getFinishedCount() + "/" + info.getRepeatCount());
            boolean isSpecial = false;
            int pos = getAdapterPosition();
            isSpecial = dataToShow.get(pos) instanceof String;
            // A child right below a header shows the top divider. The last child of a group,
            // whether at the end of the list or followed by a header, shows the bottom divider.
            // For header, c1, c2, header, c1 gets the top divider and c2 the bottom one.
            viewTop.setVisibility(dataToShow.get(pos-1) instanceof String ? View.VISIBLE : View.GONE);
            viewBottom.setVisibility(pos == getItemCount()-1 ? View.VISIBLE : ((dataToShow.get(pos+1) instanceof FlagInfo) ? View.GONE : View.VISIBLE));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (flagItemClickListener != null) {
                        flagItemClickListener.onFlagItemClick((FlagInfo) dataToShow.get(getAdapterPosition()));
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (flagItemClickListener != null) {
                        // Passes the current position, since rows inserted or removed above
                        // without a rebind make the bind-time one out of date.
                        flagItemClickListener.onFlagItemDelete(getAdapterPosition(), (FlagInfo) dataToShow.get(getAdapterPosition()));
                    }
                    return true;
                }
            });
        }
    }

    class ViewHolderNoData extends BaseViewHolder {
        public ViewHolderNoData(View itemView) {
            super(itemView);
        }

        @Override
        public void bindView(int position) {
            // The placeholder is a bare TextView created in onCreateViewHolder, so it is styled
            // here to fill the list and center its text.
            TextView textView = (TextView) itemView;
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
            textView.setGravity(Gravity.CENTER);
            textView.setText("空空如也");
            textView.setTextSize(20f);
        }
    }

    public interface OnFlagItemAdapterListener {
        void onRequestOpenSecret();

        void onFlagItemClick(FlagInfo flagInfo);

        void onFlagItemDelete(int position, FlagInfo flagInfo);

        void onSecretModeChange(boolean secretMode);
    }

}
