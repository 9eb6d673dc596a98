/*
 * Lists voice recording files with a name and a duration, using one MediaPlayer that each bind
 * resets and prepares to read the length. A row click stores its adapter position in
 * currentPlayingPosition, tags the view with it and hands it to the external listener.
 * setPlayingAnimation then stops the previous row's animation, starts the clicked one and records
 * it in lastPlayPosition. itemInsert shifts both positions, and bindView runs the animation only
 * on the row whose position matches currentPlayingPosition, so recycled rows do not keep
 * animating.
 */
package com.example.xf.flag.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.xf.flag.R;

import java.io.File;
import java.util.List;

public class RecordListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private View.OnClickListener listener;
    private List<String> recordPathList;
    /**
     * Lets the first bind skip reset on the new player; it turns false once a file that exists is
     * bound.
     */
    private boolean isFirst = true;
    /**
     * Within this class the player only reads durations; it is null after releaseMediaPlayer until
     * the next bind.
     */
    private MediaPlayer mediaPlayer;
    private AnimationDrawable currentAnimation;
    private AnimationDrawable lastAnimation;
    /**
     * Position of the clicked row, or -1 when none; set on click and cleared by
     * setPlayingAnimation(false).
     */
    private int currentPlayingPosition = -1;
    private int lastPlayPosition = -1;

    public RecordListAdapter(View.OnClickListener listener) {
        this.listener = listener;
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Sends no change notification, so the caller must notify after setting the list.
     */
    public void setRecordPathList(List<String> recordPathList) {
        this.recordPathList = recordPathList;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.record_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return recordPathList == null ? 0 : recordPathList.size();
    }

    /**
     * This returns lastPlayPosition, which changes only when an animation actually starts or a row
     * is inserted above it.
     */
    public int getCurrentPlayingPosition() {
        return lastPlayPosition;
    }

    /**
     * Keeps currentPlayingPosition and lastPlayPosition pointing at the same recording when a row
     * is inserted at or above it.
     */
    public void itemInsert(int position) {
        if (position <= currentPlayingPosition)
            currentPlayingPosition++;
        if (position <= lastPlayPosition)
            lastPlayPosition++;
        notifyItemInserted(position);
    }

    /**
     * After this call the next bind creates a new mediaPlayer.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.i("flag", "------------------------MediaPlayer已释放");
    }

    /**
     * Stops the previous item's animation and rewinds it to frame 0, then optionally starts the
     * current one; without a start no row is playing any more. currentAnimation must already be
     * set by a click.
     */
    public void setPlayingAnimation(boolean flag) {
        if (lastAnimation != null && lastAnimation.isRunning()) {
            lastAnimation.stop();
            lastAnimation.selectDrawable(0);
        }
        if (flag) {
            if (!currentAnimation.isRunning()) {
                currentAnimation.start();
                lastPlayPosition = currentPlayingPosition;
            }
        } else
            currentPlayingPosition = -1;
        lastAnimation = currentAnimation;
    }

    class RecordItemHolder extends BaseViewHolder {
        private TextView tvName;
        private TextView tvLength;
        private AnimationDrawable animationDrawable;

        public RecordItemHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvLength = itemView.findViewById(R.id.tv_length);
            animationDrawable = (AnimationDrawable) itemView.findViewById(R.id.view_play_animation).getBackground();
        }

        @Override
        public void bindView(int position) {
            // The holder's current adapter position, not the position argument, picks the path.
            int adapterPosition = getAdapterPosition();
            // The first bind skips reset. Every later bind reuses the player, so it must be reset
            // before setDataSource is called again. A released player is created anew.
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            if (!isFirst)
                mediaPlayer.reset();
            try {
                File file = new File(recordPathList.get(adapterPosition));
                // A missing file gets a fixed name ending in "损坏", which the click handler checks
                // so that such a row is ignored.
                if (!file.exists()) {
                    tvName.setText("文件不存在或已损坏");
                    tvLength.setText("0秒");
                } else {
                    String path = file.getName();
                    // Shows the file name after its first underscore, so "123_memo.amr" becomes
                    // "memo.amr"; with no underscore indexOf gives -1 and the whole name is kept.
                    tvName.setText(path.substring(path.indexOf("_") + 1, path.length()));

                    isFirst = false;
                    mediaPlayer.setDataSource(recordPathList.get(adapterPosition));
                    mediaPlayer.prepare();
                    long duration = mediaPlayer.getDuration();
                    String time;
                    // Under one minute only seconds are shown (42000 ms gives 42秒); otherwise
                    // minutes and remaining seconds (75000 ms gives 1分15秒).
                    if (duration < 60000)
                        time = duration / 1000 + "秒";
                    else
                        time = duration / 60000 + "分" + (duration % 60000) / 1000 + "秒";
                    tvLength.setText(time);
                }
            } catch (Exception e) {
                // A failure while reading the file still leaves the row showing a zero length.
                e.printStackTrace();
                tvLength.setText("0秒");
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tvName.getText().toString().endsWith("损坏"))
                        return;
                    if (listener != null) {
                        // The click stores this row's animation so setPlayingAnimation can start
                        // it, and later stop it as lastAnimation.
                        currentAnimation = animationDrawable;
                        //修改当前播放position
                        currentPlayingPosition = getAdapterPosition();
                        //用tag标记点击的是哪一项
                        view.setTag(currentPlayingPosition);
                        listener.onClick(view);
                    }
                }
            });
            // Without this, a recycled holder would keep the animation of a row it showed earlier.
            if (adapterPosition != currentPlayingPosition) {
                animationDrawable.stop();
            } else {
                animationDrawable.start();
            }
        }
    }
}
