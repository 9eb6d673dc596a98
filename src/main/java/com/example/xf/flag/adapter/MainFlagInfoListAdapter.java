/*
 * Feeds a RecyclerView timeline that mixes time-marker rows, held as String entries, with flag
 * rows, held as MainFlagInfo entries, in one datas list. getItemViewType picks a marker type from
 * the string's letters, or for flags the simple or detailed layout from the stored show mode. Each
 * holder then binds itself from datas and from flagInfoMap, which supplies the FlagInfo (type,
 * images, note) for a flag's id. Search text, secret mode and show mode are adapter-wide state,
 * and each setter calls notifyDataSetChanged so every visible row rebinds with the new value.
 * setDatas must run before any method that reads datas, and the scroll helpers need a
 * LinearLayoutManager on the given RecyclerView.
 */
package com.example.xf.flag.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.xf.flag.R;
import com.example.xf.flag.activity.MyApplication;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.widget.FlagItemLine;
import com.example.xf.flag.widget.SerialNumber;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MainFlagInfoListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * View types: 0 and 1 are the two flag layouts chosen by showMode, and 2 to 5 are time-marker
     * rows, all bound by SerialNumberViewHolder.
     */
    final int TYPE_SIMPLE_MAIN_FLAG_ITEM = 0;
    final int TYPE_DETAIL_MAIN_FLAG_ITEM = 1;
    final int TYPE_HOUR = 2;
    final int TYPE_DAY = 3;
    final int TYPE_WEEK = 4;
    final int TYPE_MONTH = 5;
    private Context context;
    private OnItemStateChangeListener mainFlagInfoClicklistener;
    /**
     * Rows in display order; each entry is either a marker String, made of a millisecond timestamp
     * followed by four trailing characters, or a MainFlagInfo.
     */
    private List<Object> datas;
    /**
     * Looked up by MainFlagInfo id while binding a flag row; every flag row's id needs an entry,
     * since binding reads the FlagInfo's type without a check.
     */
    private Map<Long, FlagInfo> flagInfoMap;
    /**
     * Gives only hour and minute for the timeline label of each flag row.
     */
    private SimpleDateFormat format;
    private View.OnClickListener onClickListener;
    /**
     * True whenever queryText is non-empty, which makes flag rows highlight matches while binding.
     */
    private boolean isQuerying;
    private String queryText;
    private RecyclerView recyclerView;
    private int showMode;
    /**
     * Starts true, so private titles are masked until setSecretMode(false) is called.
     */
    private boolean secretMode = true;

    public MainFlagInfoListAdapter(Context context, OnItemStateChangeListener mainFlagInfoClicklistener, View.OnClickListener onClickListener, RecyclerView recyclerView) {
        this.context = context;
        this.mainFlagInfoClicklistener = mainFlagInfoClicklistener;
        this.onClickListener = onClickListener;
        this.recyclerView = recyclerView;
        format = new SimpleDateFormat("HH:mm");

        //显示模式 0简略 1详细
        showMode = (int) CommonUtils.getPreference("flag_card_show_mode", "Int", 0);
    }

    @Override
    public int getItemViewType(int position) {
        Object data = datas.get(position);
        if (data instanceof String) {
            String str = (String) data;
            // The checks run in order, so a marker containing both H and d becomes an hour row,
            // and a string with none of H, d or w becomes a month row; for example "1000 12H"
            // gives TYPE_HOUR.
            if (str.contains("H"))
                return TYPE_HOUR;
            if (str.contains("d"))
                return TYPE_DAY;
            if (str.contains("w"))
                return TYPE_WEEK;
            return TYPE_MONTH;
        } else {
            return showMode == 1 ? TYPE_DETAIL_MAIN_FLAG_ITEM : TYPE_SIMPLE_MAIN_FLAG_ITEM;
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder;
        if (viewType == TYPE_SIMPLE_MAIN_FLAG_ITEM) {
            viewHolder = new MainFlagItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_main_flag_item_layout, parent, false));
        } else if (viewType == TYPE_DETAIL_MAIN_FLAG_ITEM) {
            viewHolder = new DetailMainFlagItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_main_flag_item_layout, parent, false));
        } else {
            // Every marker type (hour, day, week, month) shares one layout; the holder reads the
            // view type back to pick the text size.
            viewHolder = new SerialNumberViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.serial_number_layout, parent, false));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    public void setDatas(Map<Long, FlagInfo> flagInfoMap, List<Object> datas) {
        this.flagInfoMap = flagInfoMap;
        this.datas = datas;
        notifyDataSetChanged();
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
        isQuerying = !TextUtils.isEmpty(queryText);
        // The rebind comes first so visible rows pick up the highlight; then the first flag whose
        // title matches is scrolled to the middle, and the list does not move if no title matches.
        notifyDataSetChanged();
        if (isQuerying) {
            int firstPosition = getFirstQueryPosition(0, queryText);
            if (firstPosition != -1)
                scrollItemToCenter(firstPosition);
        }

    }

    /**
     * Scans from start for the first MainFlagInfo whose title contains s, comparing
     * case-sensitively and skipping marker strings; returns -1 when none matches.
     */
    private int getFirstQueryPosition(int start, String s) {
        int size = datas.size();
        for (int i = start; i < size; i++) {
            if (!(datas.get(i) instanceof MainFlagInfo)) continue;
            MainFlagInfo mainFlagInfo = (MainFlagInfo) datas.get(i);
            String title = mainFlagInfo.getTitle();
            if (title.contains(s))
                return i;
        }
        return -1;
    }

    public void updateShowMode() {
        showMode = (int) CommonUtils.getPreference("flag_card_show_mode", "Int", 0);
        notifyDataSetChanged();
    }

    /**
     * Centres the first row, marker or flag, whose time is still in the future, so the list opens
     * at the current point of the timeline.
     */
    public void updateTimeAxis() {
        int position = datas.size();
        for (int i = 0; i < position; i++) {
            long itemTime = getItemTime(i);
            if (itemTime > System.currentTimeMillis()) {
                position = i;
                break;
            }
        }
        // The loop found no future row, so the last index is used instead.
        if (position == datas.size())
            position--;
        scrollItemToCenter(position);
    }

    private void scrollItemToCenter(int position) {
        // The offset is half the RecyclerView's height, so the row's top edge lands at its
        // vertical middle; a list 1000 px tall gives an offset of 500.
        int parentTop = recyclerView.getTop();
        int offset = (recyclerView.getBottom() - parentTop) / 2;
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, offset);
    }

    /**
     * Marker strings carry their time before the last four characters, so "1000 12H" parses to
     * 1000; flag rows return MainFlagInfo.getTime().
     */
    public long getItemTime(int i) {
        Object item = datas.get(i);
        long time;
        if (item instanceof String) {
            String timeStr = (String) item;
            time = Long.valueOf(timeStr.substring(0, timeStr.length() - 4));
        } else {
            time = ((MainFlagInfo) item).getTime();
        }
        return time;
    }

    /**
     * Rebinds every row so private titles are masked or shown at once.
     */
    public void setSecretMode(boolean secretMode) {
        this.secretMode = secretMode;
        notifyDataSetChanged();
    }

    public boolean isSecretMode() {
        return secretMode;
    }

    /**
     * Binds a flag row in the simple layout; the detailed holder extends it and restyles the same
     * background afterwards.
     */
    class MainFlagItemViewHolder extends BaseViewHolder {
        public TextView tvFlagInfoTitle;
        public FlagItemLine flagItemLine;
        public LinearLayout llFlagItem;
        /**
         * mainFlagInfo and flagInfo are replaced on each bind, so the click listeners set once in
         * the constructor report the flag currently shown.
         */
        public MainFlagInfo mainFlagInfo;
        public FlagInfo flagInfo;
        public ImageView ivLock;
        /**
         * Status colour from the last bind, reused for the lock tint and for the detailed holder's
         * stroke.
         */
        public int color;

        public MainFlagItemViewHolder(View itemView) {
            super(itemView);
            tvFlagInfoTitle = itemView.findViewById(R.id.tv_flaginfo_title);
            flagItemLine = itemView.findViewById(R.id.flag_item_line);
            llFlagItem = itemView.findViewById(R.id.ll_flaginfo_item);
            ivLock = itemView.findViewById(R.id.iv_lock);
            llFlagItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mainFlagInfoClicklistener != null) {
                        mainFlagInfoClicklistener.onItemClick(view, mainFlagInfo);
                    }
                }
            });
            llFlagItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mainFlagInfoClicklistener != null) {
                        mainFlagInfoClicklistener.onItemLongClick(mainFlagInfo);
                    }
                    // Returning true consumes the long press so no click follows it.
                    return true;
                }
            });
        }


        public void bindView(int position) {
            mainFlagInfo = (MainFlagInfo) datas.get(position);
            flagInfo = flagInfoMap.get(mainFlagInfo.getId());
            // A past flag that is not confirmed gets the no-confirmed colour, and a confirmed one
            // gets the primary colour if finished, else the no-finished colour; a future flag gets
            // the primary colour if finished, else the not-come colour.
            if (getItemTime(position) <= System.currentTimeMillis()) {
                if (!mainFlagInfo.isConfirmed()) {
                    color = MyApplication.getApplication().getResources().getColor(R.color.color_no_confirmed);
                } else
                    color = mainFlagInfo.isFinished() ? ColorUtils.getColorPrimary() : ContextCompat.getColor(context, R.color.color_no_finished);
            } else {
                color = mainFlagInfo.isFinished() ? ColorUtils.getColorPrimary() : MyApplication.getApplication().getResources().getColor(R.color.color_no_come);
            }

            // The item background must be a RippleDrawable whose first layer is a
            // GradientDrawable, or these casts fail. It is mutated so rows do not share one colour.
            RippleDrawable rippleDrawable = (RippleDrawable) llFlagItem.getBackground().mutate();
            GradientDrawable gradientDrawable = (GradientDrawable) rippleDrawable.getDrawable(0);
            gradientDrawable.setColor(color);

            final String title = mainFlagInfo.getTitle();
            tvFlagInfoTitle.setText(title);

            // A FlagInfo of type "私密" is private: the lock icon shows, and in secret mode the
            // title becomes one asterisk per character, so a five-character title shows as *****.
            if ("私密".equals(flagInfo.getType())) {
                ivLock.setVisibility(View.VISIBLE);
                if (secretMode) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < title.length(); i++) {
                        builder.append("*");
                    }
                    tvFlagInfoTitle.setText(builder);
                    ivLock.setImageResource(R.drawable.lock_white);
                } else {
                    ivLock.setImageResource(R.drawable.unlock_white);
                }
                // The icon drawable is mutated before tinting so other rows using the same image
                // resource keep their own tint.
                ivLock.getDrawable().mutate().setTint(color);
            } else
                ivLock.setVisibility(View.GONE);

            // Highlighting runs after masking and skips a masked private title, so secret mode keeps
            // it hidden. Only the first occurrence is coloured. The title is escaped before it is
            // put into HTML.
            if (isQuerying && !("私密".equals(flagInfo.getType()) && secretMode)) {
                //判断是否存在该关键字
                if (title.contains(queryText))
                    tvFlagInfoTitle.setText(Html.fromHtml(TextUtils.htmlEncode(title.substring(0, title.indexOf(queryText))) + "<font color='#ff0000'>" + TextUtils.htmlEncode(queryText) + "</font>" + TextUtils.htmlEncode(title.substring(title.indexOf(queryText) + queryText.length(), title.length()))));
            }
            // Shows the flag's HH:mm time on the timeline line and marks it as previous once that
            // time has passed.
            flagItemLine.setTimeText(format.format(new Date(((MainFlagInfo) datas.get(position)).getTime()))).setPrevious(getItemTime(position) <= System.currentTimeMillis());
        }
    }

    /**
     * Detailed layout: same binding, then a white fill with a 2.5 dp stroke in the status colour
     * replaces the filled background, and the first image and the note are added.
     */
    class DetailMainFlagItemViewHolder extends MainFlagItemViewHolder {
        public ImageView ivFirstImage;
        public TextView tvFlagInfoNote;

        public DetailMainFlagItemViewHolder(View itemView) {
            super(itemView);
            ivFirstImage = itemView.findViewById(R.id.iv_first_image);
            tvFlagInfoNote = itemView.findViewById(R.id.tv_flaginfo_note);
        }

        @Override
        public void bindView(int position) {
            super.bindView(position);

            RippleDrawable rippleDrawable = (RippleDrawable) llFlagItem.getBackground();
            GradientDrawable gradientDrawable = (GradientDrawable) rippleDrawable.getDrawable(0);
            gradientDrawable.setColor(ContextCompat.getColor(context, R.color.color_foreground_white));
            gradientDrawable.setStroke((int) CommonUtils.dpToPixel(2.5f), color);

            // Secret mode hides the image and note of a private flag as well as its title.
            if ("私密".equals(flagInfo.getType()) && secretMode) {
                ivFirstImage.setVisibility(View.GONE);
                tvFlagInfoNote.setVisibility(View.GONE);
            } else {
                List<String> imagePathList = flagInfo.getImagePathList();
                if (imagePathList != null && imagePathList.size() > 0) {
                    String path = null;
                    // Only the first path whose file still exists is loaded; if no file exists the
                    // image view is hidden.
                    for (int i = 0; i < imagePathList.size(); i++) {
                        File file = new File(imagePathList.get(i));
                        if (file.exists()) {
                            path = imagePathList.get(i);
                            break;
                        }
                    }
                    if (path != null) {
                        ivFirstImage.setVisibility(View.VISIBLE);
                        Glide.with(context).load(path).into(ivFirstImage);
                    } else {
                        ivFirstImage.setVisibility(View.GONE);
                    }
                } else {
                    ivFirstImage.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(flagInfo.getNote())) {
                    tvFlagInfoNote.setVisibility(View.VISIBLE);
                    tvFlagInfoNote.setText(flagInfo.getNote());
                } else
                    tvFlagInfoNote.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds time-marker rows; the shared onClickListener is attached once, when the holder is
     * created.
     */
    class SerialNumberViewHolder extends BaseViewHolder {

        public SerialNumberViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(onClickListener);
        }

        @Override
        public void bindView(int position) {
            String str = (String) datas.get(position);
            SerialNumber serialNumber = (SerialNumber) itemView;
            if (getItemViewType() == TYPE_MONTH) {
                // The label is the three characters before the final one, trimmed, so "1000 12H"
                // shows "12"; month markers use text size 19, the others 14.
                serialNumber.setText(str.substring(str.length() - 4, str.length() - 1).trim()).setTextSize(19).setPrevious(getItemTime(position) <= System.currentTimeMillis());
            } else {
                serialNumber.setText(str.substring(str.length() - 4, str.length() - 1).trim()).setTextSize(14).setPrevious(getItemTime(position) <= System.currentTimeMillis());
            }
            // The tag holds the marker's time so the shared click listener can tell which marker
            // was tapped.
            itemView.setTag(getItemTime(position));
        }
    }

    /**
     * Receives clicks and long presses on flag rows together with the bound MainFlagInfo.
     */
    public interface OnItemStateChangeListener {
        void onItemClick(View v, MainFlagInfo mainFlagInfo);

        void onItemLongClick(MainFlagInfo mainFlagInfo);
    }

}
