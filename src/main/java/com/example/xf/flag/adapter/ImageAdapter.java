/*
 * Shows a list of image paths loaded with Glide, using one of two row kinds chosen for the whole
 * adapter by the constructor's type. Type 0 inflates an editable-image row whose inner ImageView
 * takes the clicks. Any other type fills the row with a ScaleImageView, which takes clicks itself
 * and can ask the host RecyclerView to stop intercepting touches. Both kinds report the tapped
 * row's path to the OnImageClickListener.
 */
package com.example.xf.flag.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.example.xf.flag.R;
import com.example.xf.flag.widget.ScaleImageView;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private Context context;
    private RecyclerView recyclerView;
    private List<String> imagePathList;
    private OnImageClickListener listener;
    /**
     * Returned as the view type for every position, so all rows use the same kind of holder.
     */
    private int type;

    public ImageAdapter(int type, Context context, RecyclerView recyclerView, List<String> imagePathList, OnImageClickListener listener) {
        this.type = type;
        this.context = context;
        this.recyclerView = recyclerView;
        this.imagePathList = imagePathList;
        this.listener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0)
            return new FlagInfoEditImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_layout, parent, false));
        else {
            ScaleImageView imageView = new ScaleImageView(context);
            // Built in code and sized to match its parent, so each row fills the RecyclerView.
            imageView.setScaleType(ScaleImageView.TYPE_FULL_CENTER);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new DetailMainFlagInfoImageHolder(imageView);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return imagePathList == null ? 0 : imagePathList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return type;
    }

    public void setData(List<String> imagePathList) {
        this.imagePathList = imagePathList;
        // Replaces the path list and rebinds all rows. getItemCount treats a null list as empty.
        notifyDataSetChanged();
    }

    public interface OnImageClickListener {
        void onImageClick(String path);
    }

    /* **************************************************** 详情页主信息中的相片             GO ****************************************************************/
    public class DetailMainFlagInfoImageHolder extends BaseViewHolder implements View.OnClickListener, ScaleImageView.OnEventInterceptListener {

        public DetailMainFlagInfoImageHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            ((ScaleImageView) itemView).setEventInterceptListener(this);
        }

        @Override
        public void bindView(int position) {
            // The path string is loaded straight into the row view, which is the ScaleImageView
            // itself.
            Glide.with(context).load(imagePathList.get(position)).into(((ImageView) itemView));
        }

        @Override
        public void onClick(View v) {
            // Ignores clicks while the row has no adapter position, for example during a removal
            // or before layout.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onImageClick(imagePathList.get(getAdapterPosition()));
            }
        }

        @Override
        public void requestInterceptEvent() {
            // Stops the RecyclerView and its parents from intercepting the current touch gesture,
            // so the ScaleImageView receives it when it asks through its OnEventInterceptListener.
            recyclerView.requestDisallowInterceptTouchEvent(true);
            Log.i("xf", "------------------------requestInterceptEvent");
        }
    }
    /* **************************************************** /详情页主信息中的相片             END ****************************************************************/


    /* **************************************************** 添加flag的相片       GO ****************************************************************/
    public class FlagInfoEditImageHolder extends BaseViewHolder implements View.OnClickListener {

        public ImageView imageView;

        public FlagInfoEditImageHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            imageView.setOnClickListener(this);
        }

        @Override
        public void bindView(int position) {
            Glide.with(context).load(imagePathList.get(position)).into(imageView);
        }

        @Override
        public void onClick(View v) {
            // Same guard as in the detail holder. The path is looked up by the current adapter
            // position.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onImageClick(imagePathList.get(getAdapterPosition()));
            }
        }
    }
    /* **************************************************** /添加flag的相片       END ****************************************************************/
}
