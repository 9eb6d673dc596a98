/*
 * Shows categories as a list of colored cards and tracks one selected row. Each row is bound from
 * categoryInfoList, gets a gradient picked from the color table by its position, and shows its
 * check image only when it sits at currentPosition. A tap moves the selection directly: it hides
 * the image remembered in ivLastSelect and shows its own, so the list is not rebound.
 * setCurrentPosition instead rebinds every row. Taps and long presses reach the
 * OnItemClickListener with the adapter position.
 */
package com.example.xf.flag.adapter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.xf.flag.R;
import com.example.xf.flag.bean.CategoryInfo;
import com.example.xf.flag.util.ColorUtils;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private List<CategoryInfo> categoryInfoList;
    /**
     * Index of the selected row. It can be set from outside through the constructor or
     * setCurrentPosition, and taps update it.
     */
    private int currentPosition = 0;
    private OnItemClickListener listener;
    /**
     * Check image of the row last shown as selected, kept so that a tap can hide it without a
     * rebind. It is set both by a tap and when bindView binds the selected row.
     */
    private ImageView ivLastSelect;

    /**
     * Row backgrounds cycle through these nine colors by position, so row 9 reuses the first color
     * and row 10 the second.
     */
    private int[] colors = new int[]{
            0XFF2196F3,
            0XFF4CAF50,
            0XFFFF5722,
            0XFF795548,
            0XFF607D8B,
            0XFFF44336,
            0XFF673AB7,
            0XFF3F51B5,
            0XFF009688
    };

    public CategoryAdapter(List<CategoryInfo> categoryInfoList, OnItemClickListener listener, int currentPosition) {
        this.categoryInfoList = categoryInfoList;
        this.listener = listener;
        this.currentPosition = currentPosition;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindView(position);
    }

    private Drawable getItemBg(int color) {
        // Builds a linear gradient from top left to bottom right between two variants of the
        // color, shifted by -50 and +50 through ColorUtils. Each row gets a new drawable.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                ColorUtils.changeColorBrightness(color, -50), ColorUtils.changeColorBrightness(color, 50)
        });
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        return drawable;
    }

    @Override
    public int getItemCount() {
        return categoryInfoList == null ? 0 : categoryInfoList.size();
    }

    public void setData(List<CategoryInfo> categoryInfoList) {
        this.categoryInfoList = categoryInfoList;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
        // Rebinds all rows so that bindView moves the check image and refreshes ivLastSelect.
        notifyDataSetChanged();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    class CategoryHolder extends BaseViewHolder {

        public LinearLayout llCategoryItem;
        public TextView tvCategoryName;
        public TextView tvFlagCount;
        public ImageView ivSelect;

        public CategoryHolder(View itemView) {
            super(itemView);
            llCategoryItem = (LinearLayout) itemView.findViewById(R.id.ll_category_item);
            tvCategoryName = (TextView) itemView.findViewById(R.id.tv_category_name);
            tvFlagCount = (TextView) itemView.findViewById(R.id.tv_flag_count);
            ivSelect = (ImageView) itemView.findViewById(R.id.iv_select);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because the index from bind time can be
                    // out of date after changes.
                    int position = getAdapterPosition();
                    if (currentPosition != position) {  //如果当前项没被选中
                        if (ivLastSelect != null) {   //如果当前视图引用不为空，则将其隐藏
                            ivLastSelect.setVisibility(View.INVISIBLE);
                        }
                        ivSelect.setVisibility(View.VISIBLE);   //将当前选中的条目显示出来
                        ivLastSelect = ivSelect;                //将当前选中的条目设为上一个被选中的项,方便下次点击时操作
                        currentPosition = position;

                    }
                    // The listener is told on every tap, including a tap on the row that is
                    // already selected.
                    if (listener != null) {
                        listener.onItemSelected(position);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });
        }

        @Override
        public void bindView(int position) {
            CategoryInfo categoryInfo = categoryInfoList.get(position);
            llCategoryItem.setBackground(getItemBg(colors[position % colors.length]));
            tvCategoryName.setText("#" + categoryInfo.getCategoryName() + "#");
            tvFlagCount.setText("共有" + categoryInfo.getFlagCount() + "个Flag");
            // Visibility is set in both cases because holders are reused, and a recycled view that
            // showed the check must have it hidden.
            ivSelect.setVisibility(currentPosition == position ? View.VISIBLE : View.INVISIBLE);
            if (currentPosition == position) {
                // Remembers this row's image so that the next tap can hide it.
                ivLastSelect = ivSelect;
            }
        }
    }

    public interface OnItemClickListener {

        void onItemSelected(int position);

        void onItemLongClick(int position);
    }

}
