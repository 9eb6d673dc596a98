/*
 * Builds a fixed seven-row profile screen: user header, flag totals, main-flag counts by state,
 * completion rate, then pie, line and bar charts. getItemViewType returns each row's layout
 * resource id as its view type, and onCreateViewHolder inflates that id and picks the matching
 * holder, so each layout stays tied to one position. Holders read counts straight from the
 * adapter's fields. setData and setUserHeader update those fields and then notify only the rows
 * that show them. The three chart adapters come in ready-made and are only attached here; this
 * class never fills them with data.
 */
package com.example.xf.flag.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.widget.ChartView;
import com.example.xf.flag.widget.CircleImageView;
import com.example.xf.flag.widget.CircleProgressView;
import com.example.xf.flag.widget.PieChartView;

import java.util.List;

public class BaseInfoAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private String userHeaderPath;
    /**
     * allFlagCount counts flags, while finishedFlagCount sums finished counts, so one flag can add
     * more than one.
     */
    private int allFlagCount, finishedFlagCount;
    /**
     * Main-flag counts are passed in ready-made by setData, unlike the two totals above, which are
     * derived from the list.
     */
    private int allMainFlagCount, finishedMainFlagCount, aheadFinishedMainFlagCount, noFinishedMainFlagCount;
    private int noConfirmedMainFlagCount;
    /**
     * Used only as the Glide load context for the header image.
     */
    private Context context;
    private PieChartView.PieChartAdapter pieChartAdapter;
    private BarGraphChartAdapter barGraphAdapter;
    private LineChartChartAdapter lineChartAdapter;
    private View.OnClickListener listener;

    public BaseInfoAdapter(Context context, PieChartView.PieChartAdapter pieChartAdapter, BarGraphChartAdapter barGraphAdapter, LineChartChartAdapter lineChartAdapter, View.OnClickListener listener) {
        this.context = context;
        this.pieChartAdapter = pieChartAdapter;
        this.barGraphAdapter = barGraphAdapter;
        this.lineChartAdapter = lineChartAdapter;
        this.listener = listener;
    }

    public void setData(List<FlagInfo> flagInfoList, int allMainFlagCount, int finishedMainFlagCount, int aheadFinishedMainFlagCount, int noFinishedMainFlagCount, int noConfirmedMainFlagCount) {
        // A null list keeps the previous flag totals, while the main-flag counts are still
        // replaced.
        if (flagInfoList != null) {
            allFlagCount = flagInfoList.size();
            finishedFlagCount = 0;
            for (int i = 0, length = flagInfoList.size(); i < length; i++) {
                finishedFlagCount += flagInfoList.get(i).getFinishedCount();
            }
        }
        this.allMainFlagCount = allMainFlagCount;
        this.finishedMainFlagCount = finishedMainFlagCount;
        this.aheadFinishedMainFlagCount = aheadFinishedMainFlagCount;
        this.noFinishedMainFlagCount = noFinishedMainFlagCount;
        this.noConfirmedMainFlagCount = noConfirmedMainFlagCount;

        // Rebinds only rows 1 to 3 (overview, description and completion rate); the header and
        // chart rows are not rebound by this call.
        notifyItemRangeChanged(1, 3);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout id, so it can be inflated directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        if (viewType == R.layout.user_header_layout) {
            return new UserHeaderHolder(view);
        } else if (viewType == R.layout.user_data_overview_layout) {
            return new DataOverviewHolder(view);
        } else if (viewType == R.layout.user_data_description_layout) {
            return new DataDescriptionHolder(view);
        } else if (viewType == R.layout.user_complete_rate_layout) {
            return new CompleteRateHolder(view);
        } else if (viewType == R.layout.user_pie_chart_layout) {
            return new PieChartHolder(view);
        } else if (viewType == R.layout.user_line_chart_layout) {
            return new LineChartHolder(view);
        } else {
            return new BarGraphHolder(view);

        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindView(position);
    }

    public void setUserHeader(String userHeaderPath) {
        this.userHeaderPath = userHeaderPath;
        // Row 0 is the header, the only row that shows this path.
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        // The row count is fixed, and getItemViewType must map every position below it.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return R.layout.user_header_layout;
            case 1:
                return R.layout.user_data_overview_layout;
            case 2:
                return R.layout.user_data_description_layout;
            case 3:
                return R.layout.user_complete_rate_layout;
            case 4:
                return R.layout.user_pie_chart_layout;
            case 5:
                return R.layout.user_line_chart_layout;
            case 6:
                return R.layout.user_bar_graph_layout;
        }
        // Not reached for positions 0 to 6.
        return 0;
    }

    class UserHeaderHolder extends BaseViewHolder {
        public CircleImageView ivHeader;
        public TextView tvAccount, tvPersonalitySignature;

        public UserHeaderHolder(View view) {
            super(view);
            ivHeader = (CircleImageView) view.findViewById(R.id.iv_header);
            tvAccount = (TextView) view.findViewById(R.id.tv_account);
            tvPersonalitySignature = (TextView) view.findViewById(R.id.tv_personality_signature);
        }

        @Override
        public void bindView(int position) {
            // Shows the default header drawable when the load fails.
            Glide.with(context).load(userHeaderPath).error(R.mipmap.default_header).into(ivHeader);
            // Shows a not-logged-in text when the application has no user account.
            tvAccount.setText(MyApplication.getApplication().getUserAccount() == null ? "还未登陆" : MyApplication.getApplication().getUserAccount().getAccount());
            // Reads the signature from preferences, with a fixed default when none is stored.
            tvPersonalitySignature.setText((String) CommonUtils.getPreference("personality_signature", "String", "有志者,事竟成"));

        }
    }

    class DataOverviewHolder extends BaseViewHolder {
        public TextView tvAllCount, tvFinishedCount;

        public DataOverviewHolder(View view) {
            super(view);
            tvAllCount = (TextView) view.findViewById(R.id.tv_all_count);
            tvFinishedCount = (TextView) view.findViewById(R.id.tv_finished_count);
        }

        @Override
        public void bindView(int position) {
            tvAllCount.setText(allFlagCount + "");
            tvFinishedCount.setText(finishedFlagCount + "");
        }
    }

    class DataDescriptionHolder extends BaseViewHolder {
        public LinearLayout llAllMainFlagInfo, llFinishedMainFlagInfo, llAheadFinishedMainFlagInfo, llNoFinishedMainFlagInfo;
        public TextView tvAllMainFlagInfoCount, tvFinishedMainFlagInfoCount, tvAheadFinishedMainFlagInfoCount, tvNoFinishedMainFlagInfoCount;
        public LinearLayout llNoConfirmedMainFlagInfo;
        public TextView tvNoConfirmedMainFlagInfo;

        public DataDescriptionHolder(View view) {
            super(view);
            llAllMainFlagInfo = (LinearLayout) view.findViewById(R.id.ll_all_main_flaginfo);
            llFinishedMainFlagInfo = (LinearLayout) view.findViewById(R.id.ll_finished_main_flaginfo);
            llAheadFinishedMainFlagInfo = (LinearLayout) view.findViewById(R.id.ll_ahead_finished_main_flaginfo);
            llNoFinishedMainFlagInfo = (LinearLayout) view.findViewById(R.id.ll_no_finished_main_flaginfo);
            llNoConfirmedMainFlagInfo=(LinearLayout) view.findViewById(R.id.ll_no_confirmed_main_flaginfo);

            tvAllMainFlagInfoCount = (TextView) view.findViewById(R.id.tv_all_main_flaginfo_count);
            tvFinishedMainFlagInfoCount = (TextView) view.findViewById(R.id.tv_finished_main_flaginfo_count);
            tvAheadFinishedMainFlagInfoCount = (TextView) view.findViewById(R.id.tv_ahead_finished_main_flaginfo_count);
            tvNoFinishedMainFlagInfoCount = (TextView) view.findViewById(R.id.tv_no_finished_main_flaginfo_count);
            tvNoConfirmedMainFlagInfo = (TextView) view.findViewById(R.id.tv_no_confirmed_main_flaginfo_count);
        }

        @Override
        public void bindView(int position) {
            // One listener serves all five rows and receives the clicked row's view, so it must
            // tell the rows apart by that view.
            llAllMainFlagInfo.setOnClickListener(listener);
            llFinishedMainFlagInfo.setOnClickListener(listener);
            llAheadFinishedMainFlagInfo.setOnClickListener(listener);
            llNoFinishedMainFlagInfo.setOnClickListener(listener);
            llNoConfirmedMainFlagInfo.setOnClickListener(listener);

            tvAllMainFlagInfoCount.setText(allMainFlagCount + "件");
            tvFinishedMainFlagInfoCount.setText(finishedMainFlagCount + "件");
            tvAheadFinishedMainFlagInfoCount.setText(aheadFinishedMainFlagCount + "件");
            tvNoFinishedMainFlagInfoCount.setText(noFinishedMainFlagCount + "件");
            tvNoConfirmedMainFlagInfo.setText(noConfirmedMainFlagCount+"件");
        }
    }

    class CompleteRateHolder extends BaseViewHolder {
        public CircleProgressView processView;
        private TextView tvAvalutate;
        private ImageView ivExpression;

        public CompleteRateHolder(View view) {
            super(view);
            processView = (CircleProgressView) view.findViewById(R.id.progressView);
            tvAvalutate = (TextView) view.findViewById(R.id.tv_evaluate);
            ivExpression = (ImageView) view.findViewById(R.id.iv_expression);
        }

        @Override
        public void bindView(int position) {
            // Zero main flags give 0 instead of dividing by zero; 3 finished of 10 gives 0.3.
            float fraction = allMainFlagCount == 0 ? 0 : (finishedMainFlagCount * 1.0f / allMainFlagCount);

            processView.setFraction(fraction);
            processView.startAnimation(1000);
            // The tiers are exactly 0, below 0.5, below 0.7, and 0.7 or above. So 0.3 falls in the
            // second tier and 7 of 10 in the top one. The first two tiers share a drawable but
            // differ in text.
            if (fraction == 0) {
                tvAvalutate.setText("毫无进展呢");
                ivExpression.setImageResource(R.drawable.do_worse);
            } else if (fraction < 0.5f) {
                tvAvalutate.setText("表现不太好哦");
                ivExpression.setImageResource(R.drawable.do_worse);
            } else if (fraction < 0.7f) {
                tvAvalutate.setText("表现一般般咯");
                ivExpression.setImageResource(R.drawable.do_default);
            } else {
                tvAvalutate.setText("哇哦，干的不错，再接再厉");
                ivExpression.setImageResource(R.drawable.do_good);
            }

        }
    }

    class PieChartHolder extends BaseViewHolder {
        public PieChartView pieChartView;

        public PieChartHolder(View view) {
            super(view);
            pieChartView = (PieChartView) view.findViewById(R.id.pie_chart);
        }

        @Override
        public void bindView(int position) {
            // Attaches the same adapter instance on every bind and restarts the animation each
            // time the row is bound.
            pieChartView.setAdapter(pieChartAdapter);
            pieChartView.startAnimation(2000);
        }
    }

    class LineChartHolder extends BaseViewHolder {
        public ChartView lineChart;

        public LineChartHolder(View view) {
            super(view);
            lineChart = (ChartView) view.findViewById(R.id.line_chart);
        }

        @Override
        public void bindView(int position) {
            // Like the pie row, this reattaches the shared line-chart adapter and restarts its
            // animation on every bind.
            lineChart.setAdapter(lineChartAdapter);
            lineChart.startAnimation(1500);
        }
    }

    class BarGraphHolder extends BaseViewHolder {
        public ChartView barGraph;

        public BarGraphHolder(View view) {
            super(view);
            barGraph = (ChartView) view.findViewById(R.id.bar_graph);
        }

        @Override
        public void bindView(int position) {
            // Reattaches the bar graph adapter and restarts its animation whenever this row is
            // bound.
            barGraph.setAdapter(barGraphAdapter);
            barGraph.startAnimation(1500);
        }
    }
}
