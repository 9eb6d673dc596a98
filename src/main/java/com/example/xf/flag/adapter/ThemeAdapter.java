/*
 * Shows one clickable color card per entry of options, painting each card with the color at the
 * same index of colors and marking only the card whose index equals selectedItem. Every card
 * shares one click listener and carries its position as the view tag, so the listener can tell
 * which theme was tapped.
 */
package com.example.xf.flag.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.xf.flag.R;

/**
 * 主题适配器
 * 根据代码中定义的主题颜色数组进行界面适配
 * 具体见xml布局文件：theme_item.xml
 */
public class ThemeAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private View.OnClickListener listener;
    private int[] options; // 将数组做成选项，根据选项进行布局
    private int selectedItem; // 已经选中的一项
    private int[] colors; // 主题的颜色数组

    public ThemeAdapter(View.OnClickListener listener, int[] options, int[] colors, int selectedItem){
        this.listener = listener;
        this.options = options;
        this.colors = colors;
        this.selectedItem = selectedItem;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThemeItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        // The count comes from options, but bindView indexes colors by the same position, so
        // colors must hold at least options.length entries or binding throws
        // ArrayIndexOutOfBoundsException.
        return options.length;
    }

    class ThemeItemHolder extends BaseViewHolder {

        public CardView cvTheme;
        public ImageView ivSelect;

        public ThemeItemHolder(View view) {
            super(view);
            cvTheme = (CardView) view.findViewById(R.id.cv_theme);
            ivSelect = (ImageView) view.findViewById(R.id.iv_select); // 选中标志
        }

        @Override
        public void bindView(int position) {
            cvTheme.setCardBackgroundColor(colors[position]);
            cvTheme.setTag(position);
            cvTheme.setOnClickListener(listener);
            // Holders are recycled, so the mark is set both ways on every bind; INVISIBLE keeps
            // its space, so all cards keep the same layout.
            ivSelect.setVisibility(position == selectedItem ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
