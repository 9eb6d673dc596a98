/*
 * Main screen of the flag app: it shows a side drawer with the user's profile, a card for the
 * nearest upcoming item, a time-axis list of scheduled items and a list of flags grouped by type.
 * The work is split with IMainPresenter: the activity forwards user actions to the presenter (add,
 * update, remove, re-init), and the presenter calls back through the IMainView methods
 * (showFlagInfos, showMainFlagInfos, showLatestFlagInfo, setAlarm and others) to fill the views.
 * Shared settings such as the selected year, time unit, password and wallpaper path live in
 * preferences read through CommonUtils. Other screens ask for refreshes by sending local
 * broadcasts to MyReceiver. Editors and the gesture-password screen are started for a result, and
 * onActivityResult dispatches on the request code.
 */
package com.example.xf.flag.activity;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.example.xf.flag.R;
import com.example.xf.flag.adapter.FlagInfoListAdapter;
import com.example.xf.flag.adapter.MainFlagInfoListAdapter;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.presenter.IMainPresenter;
import com.example.xf.flag.presenter.MainPresenterImp;
import com.example.xf.flag.service.AlarmService;
import com.example.xf.flag.service.AutoBackupService;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.DateUtil;
import com.example.xf.flag.util.ToastUtil;
import com.example.xf.flag.view.IMainView;
import com.example.xf.flag.widget.CircleImageView;
import com.example.xf.flag.widget.HorizontalProgressView;
import com.example.xf.flag.widget.ToastTextDrawable;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Flag事项主界面
 */
public class MainActivity extends ThemeActivity implements IMainView, MainFlagInfoListAdapter.OnItemStateChangeListener, View.OnClickListener, FlagInfoListAdapter.OnFlagItemAdapterListener, SearchView.OnQueryTextListener {

    private Toolbar toolbar;
    /**
     * Item shown on the top card, set by showLatestFlagInfo; it is null until the presenter
     * reports one, and the card click, onSecretModeChange and onResume all check it first.
     */
    private MainFlagInfo latestMainFlagInfo;
    private DrawerLayout drawer;

    private RecyclerView rvMainFlagInfo;
    private RecyclerView rvFlagInfo;

    private TextView tvProgress;
    private TextView tvTitle;
    private TextView tvNote;
    private TextView tvCount;
    private TextView tvOffsetTime;
    private CardView cvLatestMainFlagInfo;
    private LinearLayout llLatestMainFlagInfo;
    private TextView tvAccount;
    private TextView tvPersonalitySignature;
    private TextView tvFlagCount;
    private CircleImageView ivHeader;
    private ImageView ivHeaderBg;
    private ImageView ivMainPaper;
    private FloatingActionButton btnAddFlag;
    private HorizontalProgressView hpvProgress;

    private MainFlagInfoListAdapter mainFlagInfoListAdapter;
    private FlagInfoListAdapter flagInfoListAdapter;
    /**
     * Background of the latest-item card, built on tvProgress; setProgressText animates it, and
     * setTextViewState changes its alpha depending on whether a wallpaper is shown.
     */
    private ToastTextDrawable toastTextDrawable;

    private IMainPresenter mainPresenter;
    private MyReceiver receiver;
    private SearchView searchView;
    /**
     * Time of the last click seen by onClick, in milliseconds, used to drop repeated taps.
     */
    private long lastTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The window is laid out fullscreen behind a transparent status bar, and initInfo makes up
        // for that by growing the toolbar.
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // The saved scaledDensity replaces the display's value before setContentView, so every sp
        // text size in the inflated layout uses the user's chosen scale; the application's own
        // value is the fallback.
        getResources().getDisplayMetrics().scaledDensity = (float) CommonUtils.getPreference("changed_scaled_density", "Float", MyApplication.getApplication().getScaleDensity());
        setContentView(R.layout.activity_main);
        // The order matters: initView fills the fields that initEvent and initInfo use. The
        // presenter is built last, so its first callbacks find the adapters ready.
        initView();
        initEvent();
        initInfo();
        mainPresenter = new MainPresenterImp(MyApplication.getApplication(), this);
        mainPresenter.init(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        final MenuItem menuItem = menu.findItem(R.id.search);
        //使用MenuItemCompat中的getActionView方法来获取ActionView
        searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        // Search filtering happens as the user types (onQueryTextChange), so the submit button
        // only closes the keyboard path and onQueryTextSubmit just consumes it.
        searchView.setSubmitButtonEnabled(true);
        //为该SearchView组件设置事件监听器
        searchView.setOnQueryTextListener(this);
        //获得搜索按钮
        AppCompatImageView searchButton = (AppCompatImageView) searchView.findViewById(R.id.search_button);
        //设置搜索按钮的图标
        searchButton.setImageResource(R.drawable.search);
        return true;
    }

    /**
     * @return 时间轴的初始时间
     */
    @Override
    public long getStartTime() {
        // Date.setYear takes years since 1900, so getCurrentYear's full year is turned back into
        // that form. The time unit then decides where the axis starts inside that year.
        Date date = new Date();
        date.setYear(getCurrentYear() - 1900);
        return DateUtil.getStartTimeByUnit(date, getTimeUnit());
    }

    /**
     * @return 时间轴的时间单位
     */
    @Override
    public int getTimeUnit() {
        // The default unit is 1; unit 3 is treated by onClick as a time-of-day scale, because it
        // opens a time picker instead of a date picker.
        return (int) CommonUtils.getPreference("selected_time_unit", "Int", 1);
    }

    @Override
    public int getCurrentYear() {
        // The preference stores the year as years since 1900, the same form Date.getYear returns,
        // and its default is the current year. Adding 1900 gives the full year, so a stored value
        // y is shown as y + 1900.
        return (int) CommonUtils.getPreference("current_year", "Int", new Date().getYear()) + 1900;
    }

    /**
     * 初始化视图
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        rvMainFlagInfo = (RecyclerView) findViewById(R.id.rv_main_flaginfo);
        rvMainFlagInfo.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed as the item-state listener and the click listener, so clicks,
        // long clicks and secret-mode changes from the time-axis list come back to the methods
        // below.
        mainFlagInfoListAdapter = new MainFlagInfoListAdapter(this, this, this, rvMainFlagInfo);
        rvMainFlagInfo.setAdapter(mainFlagInfoListAdapter);

        rvFlagInfo = (RecyclerView) findViewById(R.id.rv_flaginfo);
        flagInfoListAdapter = new FlagInfoListAdapter(this, rvFlagInfo);
        rvFlagInfo.setLayoutManager(new LinearLayoutManager(this));
        rvFlagInfo.setAdapter(flagInfoListAdapter);

        btnAddFlag = (FloatingActionButton) findViewById(R.id.btn_add_flag);

        tvProgress = (TextView) findViewById(R.id.tv_progress);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvNote = (TextView) findViewById(R.id.tv_note);
        tvCount = (TextView) findViewById(R.id.tv_count);
        tvOffsetTime = (TextView) findViewById(R.id.tv_offset_time);
        cvLatestMainFlagInfo = (CardView) findViewById(R.id.cv_latest_main_flaginfo);
        llLatestMainFlagInfo = (LinearLayout) findViewById(R.id.ll_latest_main_flaginfo);
        toastTextDrawable = new ToastTextDrawable(tvProgress);
        ivMainPaper = (ImageView) findViewById(R.id.iv_main_paper);

        tvAccount = (TextView) findViewById(R.id.tv_account);
        tvPersonalitySignature = (TextView) findViewById(R.id.tv_personality_signature);
        tvFlagCount = (TextView) findViewById(R.id.tv_flag_count);
        ivHeader = (CircleImageView) findViewById(R.id.iv_header);
        ivHeaderBg = (ImageView) findViewById(R.id.iv_header_bg);
        hpvProgress = (HorizontalProgressView) findViewById(R.id.hpv_progress);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        receiver = new MyReceiver();
        // The receiver is registered with the application context's LocalBroadcastManager, and
        // onDestroy unregisters it with the same instance. Only the update_data action reaches
        // MyReceiver.
        LocalBroadcastManager.getInstance(MyApplication.getApplication()).registerReceiver(receiver, new IntentFilter("com.example.xf.flag.update_data"));
    }

    /**
     * 初始化请求/事件
     */
    private void initEvent() {
        btnAddFlag.setOnClickListener(this);
        ivHeaderBg.setOnClickListener(this);
        cvLatestMainFlagInfo.setOnClickListener(this);
    }

    /**
     * 初始化各种UI信息
     */
    private void initInfo() {
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        // The status-bar height comes from the platform's own dimen resource. Because the layout
        // is drawn under the status bar, the toolbar is made that much taller and padded at the
        // top, so its content sits below the bar instead of under it.
        int statusBarHeight = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
        layoutParams.height += statusBarHeight;
        toolbar.setLayoutParams(layoutParams);
        toolbar.setPadding(0, statusBarHeight, 0, 0);
        setSupportActionBar(toolbar);
        // The home button is used as the drawer toggle, handled in onOptionsItemSelected; the
        // title starts empty until showLatestFlagInfo sets it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        llLatestMainFlagInfo.setBackground(toastTextDrawable);

        // A missing or unloadable header path falls back to the default header image.
        Glide.with(this)
                .load((String) CommonUtils.getPreference("header_image_path", "String", null))
                .error(R.mipmap.default_header)
                .into(ivHeader);
        tvAccount.setText(MyApplication.getApplication().getUserAccount() == null ? "还未登陆" : MyApplication.getApplication().getUserAccount().getAccount());
        tvPersonalitySignature.setText((String) CommonUtils.getPreference("personality_signature", "String", "有志者,事竟成"));

        loadMainPaper((String) CommonUtils.getPreference("main_paper_path", "String", null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. Request codes match the starters: 0 from the add button,
        // 1 from onFlagItemClick, and 7 or 8 from onRequestOpenSecret.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.REQUEST_CODE_ADD_NEW:
                    FlagInfo flagInfo = (FlagInfo) data.getSerializableExtra("flaginfo");
                    mainPresenter.addFlagInfo(flagInfo);
                    break;
                case Constants.REQUEST_CODE_EDIT_OLD_FLAG_INFO:
                    FlagInfo updateflagInfo = (FlagInfo) data.getSerializableExtra("flaginfo");
                    // The edited flag comes back with old_id, the id it had before editing (-1 if
                    // absent), so the presenter can find the entry to replace.
                    mainPresenter.updateFlagInfo(updateflagInfo, data.getLongExtra("old_id", -1));
                    break;
                case Constants.REQUEST_CODE_SET_PASSWORD:
                    // Code 7 means a new gesture password was just drawn. It is stored, and secret
                    // items are unlocked right away, without asking for it again.
                    flagInfoListAdapter.openSecret();
                    CommonUtils.savePreference("setted_password", "String", data.getStringExtra("setted_password"));
                    ToastUtil.toast("已设置密码", Toast.LENGTH_SHORT);
                    break;
                case Constants.REQUSET_CODE_VERIFY_PASSWORD:
                    flagInfoListAdapter.openSecret();
                    break;
            }
        }
    }

    @Override
    public void showFlagInfos(Map<String, List<FlagInfo>> flagInfosByGroup) {
        flagInfoListAdapter.setData(flagInfosByGroup);
    }

    @Override
    public void showMainFlagInfos(Map<Long, FlagInfo> flagInfoById, List<Object> mainFlagInfos) {
        mainFlagInfoListAdapter.setDatas(flagInfoById, mainFlagInfos);
    }

    @Override
    public void showFlagCount(int count) {
        tvFlagCount.setText("共有 " + count + " 个目标");
    }

    @Override
    public void updateOrder() {
        mainFlagInfoListAdapter.updateTimeAxis();
    }

    @Override
    public void toastMessage(String msg) {
        ToastUtil.toast(msg, Toast.LENGTH_SHORT);
    }

    @Override
    public void snackMessage(String msg) {
        Snackbar.make(btnAddFlag, msg, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(View view, final MainFlagInfo mainFlagInfo) {
        if (mainFlagInfo != null) {
            // Items whose flag type is 私密 stay masked while secret mode is on. Opening one asks
            // for the gesture password instead of showing details.
            FlagInfo flagInfo = mainPresenter.getFlagInfoById(mainFlagInfo.getId());
            if ("私密".equals(flagInfo.getType()) && mainFlagInfoListAdapter.isSecretMode()) {
                onRequestOpenSecret();
            } else {
                Intent intent = new Intent(this, DetailMainFlagInfoActicity.class);
                intent.putExtra("main_flaginfo", mainFlagInfo);
                intent.putExtra("flaginfo", flagInfo);
                // view is null when the call comes from the top card. In that case no position or
                // size extras are sent, and the detail screen gets only the two items.
                if (view != null) {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    intent.putExtra("x", location[0]);
                    intent.putExtra("y", location[1]);
                    intent.putExtra("width", view.getRight() - view.getLeft());
                    intent.putExtra("height", view.getBottom() - view.getTop());
                }
                startActivity(intent);
                // The default transition is turned off after startActivity, so the only animation
                // is whatever the detail screen builds from the passed position.
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    public void onItemLongClick(final MainFlagInfo mainFlagInfo) {
        // The same 私密-plus-secret-mode check as onItemClick, so the option menu is not offered for
        // masked items.
        if ("私密".equals(mainPresenter.getFlagInfoById(mainFlagInfo.getId()).getType()) && mainFlagInfoListAdapter.isSecretMode()) {
            onRequestOpenSecret();
        } else {
            showListDialog(mainFlagInfo);
        }
    }

    private void showListDialog(final MainFlagInfo mainFlagInfo) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setItems(R.array.long_click_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Option indices follow the long_click_options array: 0 removes the
                        // scheduled item, 1 copies its title to the clipboard, and anything else
                        // opens its flag in the editor as an update (request 1).
                        if (which == 0)
                            mainPresenter.removeMainFlagInfo(mainFlagInfo);
                        else if (which == 1) {
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData mClipData = ClipData.newPlainText(null, mainFlagInfo.getTitle());
                            cm.setPrimaryClip(mClipData);
                            snackMessage("已复制");
                        } else {
                            onFlagItemClick(mainPresenter.getFlagInfoById(mainFlagInfo.getId()));
                        }
                        dialog.dismiss();
                    }
                }).show();
        // The width can only be changed once show() has created the window, so it is set
        // afterwards. For example, a 1080 px wide screen gives a 720 px dialog.
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = CommonUtils.getDisplayMetrics().widthPixels * 2 / 3;
        window.setAttributes(attributes);
    }

    @Override
    public void mainFlagInfoRemoved(int position) {
        mainFlagInfoListAdapter.notifyItemRemoved(position);
        // After the removal, every row from the removed position to the end is rebound, so rows
        // that moved up get their new positions.
        mainFlagInfoListAdapter.notifyItemRangeChanged(position, mainFlagInfoListAdapter.getItemCount());
    }

    @Override
    public void flagInfoRemoved(int position) {
        flagInfoListAdapter.removeItem(position);
    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // Taps within 1000 ms of the previous tap are dropped. lastTime moves forward even on
        // dropped taps, so taps at 0, 800 and 1700 ms only act on the first; the next one to act
        // must come at least 1000 ms after the tap before it, for example at 2800 ms.
        if (currentTime - lastTime <= 1000) {
            lastTime = currentTime;
            return;
        }
        lastTime = currentTime;
        switch (v.getId()) {
            case R.id.btn_add_flag:
                //打开添加flag页面
                Intent intent = new Intent(this, FlagItemEditActivity.class);
                intent.putExtra("action", Constants.REQUEST_CODE_ADD_NEW);
                startActivityForResult(intent, Constants.REQUEST_CODE_ADD_NEW);
                break;
            case R.id.cv_latest_main_flaginfo:
                // The top card reuses the list click path with no view; onItemClick does nothing
                // if no latest item has been set.
                onItemClick(null, latestMainFlagInfo);
                break;
            case R.id.iv_header_bg:
                startActivity(new Intent(this, UserActivity.class));
                break;
            case R.id.serial_number:
                // The tag on the serial-number view must hold a Long time in milliseconds, or the
                // cast fails. Unit 3 shows a 24-hour time picker and other units show a date
                // picker, both starting at that time.
                Date date = new Date((long) v.getTag());
                if (getTimeUnit() == 3) {
                    new TimePickerDialog(this, null, date.getHours(), date.getMinutes(), true).show();
                } else {
                    new DatePickerDialog(this, null, date.getYear() + 1900, date.getMonth(), date.getDate()).show();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Pressing home toggles the start drawer: it closes it if open and opens it
                // otherwise.
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(Gravity.START))
                    drawer.closeDrawer(Gravity.START);
                else
                    drawer.openDrawer(Gravity.START);
                break;
            case R.id.setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.year:
                final String[] years = new String[50];
                final Date date = new Date();
                for (int i = 0; i < 50; i++) {
                    // The list covers 50 years, from 24 years before the current year to 25 years
                    // after it, so entry i stands for the year getYear() - 24 + i.
                    years[i] = (date.getYear() + 1900 - 24 + i) + "年";
                }
                final int year = getCurrentYear() - 1900;
                new AlertDialog.Builder(this)
                        .setTitle("当前: " + (year + 1900) + "年")
                        .setSingleChoiceItems(years, year + 24 - date.getYear(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is stored as years since 1900, the same form
                                // getCurrentYear reads. The time axis is rebuilt only when the
                                // year actually changed, and picking the same year just closes the
                                // dialog.
                                if (year != date.getYear() - 24 + which) {
                                    CommonUtils.savePreference("current_year", "Int", date.getYear() - 24 + which);
                                    mainPresenter.init(true);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first. It then collapses an expanded search and clears the list
        // filter, and only after that leaves the activity.
        if (drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START);
        else if (!searchView.isIconified()) {
            searchView.onActionViewCollapsed();
            searchView.setIconified(true);
            mainFlagInfoListAdapter.setQueryText(null);
        } else
            super.onBackPressed();
    }

    @Override
    public void onFlagItemClick(FlagInfo flagInfo) {
        Intent intent = new Intent(this, FlagItemEditActivity.class);
        intent.putExtra("action", Constants.REQUEST_CODE_EDIT_OLD_FLAG_INFO);
        intent.putExtra("flaginfo", flagInfo);
        startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_OLD_FLAG_INFO);
    }

    @Override
    public void onFlagItemDelete(final int position, final FlagInfo flagInfo) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定删除吗？这将无法恢复！")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs only after the confirmation dialog. The presenter later
                        // calls flagInfoRemoved with the position to update the list.
                        mainPresenter.removeFlagInfo(position, flagInfo);
                    }
                })
                .show();
    }

    @Override
    public void loadFlagInfoListIng() {

    }

    @Override
    public void loadFlagInfoListFailed(String msg) {

    }

    @Override
    public void loadFlagInfoListSucceed() {

    }

    @Override
    public void onRequestOpenSecret() {
        String setted = (String) CommonUtils.getPreference("setted_password", "String", null);
        Intent intent = new Intent(this, GesturePasswordActivity.class);
        // With no stored password, the gesture screen is opened to create one (action and request
        // 7). Otherwise it is opened to check against the stored one (action and request 8);
        // onActivityResult unlocks secret items on success in either case.
        if (TextUtils.isEmpty(setted)) {
            intent.putExtra("action", Constants.REQUEST_CODE_SET_PASSWORD);
            startActivityForResult(intent, Constants.REQUEST_CODE_SET_PASSWORD);
        } else {
            intent.putExtra("action", Constants.REQUSET_CODE_VERIFY_PASSWORD);
            intent.putExtra("setted_password", setted);
            startActivityForResult(intent, Constants.REQUSET_CODE_VERIFY_PASSWORD);
        }
    }

    @Override
    public void onSecretModeChange(boolean secretMode) {
        // The top card shares the list's mask state. It is redrawn only when the latest item's
        // flag is 私密, because only then does its title change between the real one and asterisks.
        mainFlagInfoListAdapter.setSecretMode(secretMode);
        if (latestMainFlagInfo != null) {
            FlagInfo flagInfo = mainPresenter.getFlagInfoById(latestMainFlagInfo.getId());
            if (flagInfo != null && "私密".equals(flagInfo.getType())) {
                showLatestFlagInfo(mainPresenter.getFlagInfoById(latestMainFlagInfo.getId()), latestMainFlagInfo);
            }
        }
    }

    @Override
    public void showLatestFlagInfo(FlagInfo latestFlagInfo, MainFlagInfo latestMainFlagInfo) {
        getSupportActionBar().setTitle(latestFlagInfo == null ? "最近没事儿了" : "即将到来");
        this.latestMainFlagInfo = latestMainFlagInfo;
        // A null flag means nothing is scheduled, and every field gets a placeholder. Otherwise
        // the title is masked as asterisks when the flag is 私密 and secret mode is on.
        tvTitle.setText(latestFlagInfo == null ? "快去立个Flag吧~" : ("私密".equals(latestFlagInfo.getType()) && mainFlagInfoListAdapter.isSecretMode()) ? "******" : latestMainFlagInfo.getTitle());
        tvNote.setText(latestFlagInfo == null ? "" : latestFlagInfo.getNote());
        // Progress is finished over target. For example, 3 finished of 4 gives a bar fraction of
        // 0.75 and the text 75, since the int cast drops any fraction of a percent.
        hpvProgress.setFraction(latestFlagInfo == null ? 0 : latestFlagInfo.getFinishedCount() * 1.0f / latestFlagInfo.getRepeatCount());
        setProgressText(latestFlagInfo == null ? 0 : (int) (latestFlagInfo.getFinishedCount() * 100f / latestFlagInfo.getRepeatCount()));
        tvCount.setText("已完成" + (latestFlagInfo == null ? 0 : latestFlagInfo.getFinishedCount()) + "次, 目标" + (latestFlagInfo == null ? 0 : latestFlagInfo.getRepeatCount()) + "次");
        tvOffsetTime.setText(latestFlagInfo == null ? "" : DateUtil.getTimeOffset(latestMainFlagInfo.getTime()));
    }

    private void setProgressText(int progress) {
        String text = progress + "%";
        SpannableString spannableString = new SpannableString(text);
        // Only the last character, the percent sign, is shrunk to a third of the text size in
        // pixels. A 60 px number gets a 20 px percent sign. The card drawable then replays its
        // animation.
        spannableString.setSpan(new AbsoluteSizeSpan((int) (tvProgress.getTextSize() / 3f), false), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvProgress.setText(spannableString);
        toastTextDrawable.startAnimation();
    }

    @Override
    public void setAlarm(MainFlagInfo latestMainFlagInfo) {
        setAlarmManager(latestMainFlagInfo);
    }

    @Override
    public void cancleAlarm(MainFlagInfo latestMainFlagInfo) {
        // The item argument is not used: there is only one alarm, and it is identified by its
        // PendingIntent.
        cancleAlarmManager();
    }

    private void setAlarmManager(MainFlagInfo latestMainFlagInfo) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent serviceIntent = new Intent(this, AlarmService.class);
        // Request code 1 and an identical service intent make this the same PendingIntent that
        // cancleAlarmManager builds. That lets cancel match it, and with FLAG_UPDATE_CURRENT a new
        // alarm replaces the old one.
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP reads the item's time as wall-clock milliseconds and wakes the device when
        // the alarm fires.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, latestMainFlagInfo.getTime(), pendingIntent);
        // The id, time and order of the item the pending alarm belongs to are saved to preferences
        // next to the alarm.
        CommonUtils.savePreference("alarm_main_flaginfo_id", "Long", latestMainFlagInfo.getId());
        CommonUtils.savePreference("alarm_main_flaginfo_time", "Long", latestMainFlagInfo.getTime());
        CommonUtils.savePreference("alarm_main_flaginfo_order", "Int", latestMainFlagInfo.getOrder());
    }

    private void cancleAlarmManager() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent serviceIntent = new Intent(this, AlarmService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The offset text is recomputed on every resume, so the "time until" on the top card stays
        // current even when the data has not changed.
        mainPresenter.onResume();
        if (latestMainFlagInfo != null) {
            tvOffsetTime.setText(DateUtil.getTimeOffset(latestMainFlagInfo.getTime()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainPresenter.onDestory();
        // The unregister matches the registration in initView. If auto backup is enabled in
        // preferences, a backup service is started as the screen goes away.
        LocalBroadcastManager.getInstance(MyApplication.getApplication()).unregisterReceiver(receiver);
        boolean ifAutoBackup = (boolean) CommonUtils.getPreference("if_auto_backup", "Boolean", false);
        if (ifAutoBackup)
            startService(new Intent(this, AutoBackupService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Movement flags allow a right swipe only, with no drag directions, and onMove refuses every
     * move.
     */
    private ItemTouchHelper flagTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(0, ItemTouchHelper.RIGHT); // 允许向右滑动
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    });

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke hands the text to the time-axis adapter as its filter; onBackPressed
        // resets it by passing null.
        mainFlagInfoListAdapter.setQueryText(newText);
        return true;
    }

    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcast extras say what changed. update_show_data re-inits with false, while
            // update_time_axis passes true, like onCreate and the year picker do.
            switch (intent.getStringExtra("action")) {
                case "update_show_data":
                    mainPresenter.init(false);
                    break;
                case "update_time_axis":
                    mainPresenter.init(true);
                    break;
                case "update_show_mode":
                    mainFlagInfoListAdapter.updateShowMode();
                    break;
                case "update_header_image":
                    // The header and signature are reloaded from preferences here in the same way
                    // as in initInfo.
                    Glide.with(MainActivity.this)
                            .load((String) CommonUtils.getPreference("header_image_path", "String", null))
                            .error(R.mipmap.default_header)
                            .into(ivHeader);
                    break;
                case "update_personality_signature":
                    tvPersonalitySignature.setText((String) CommonUtils.getPreference("personality_signature", "String", "有志者,事竟成"));
                    break;
                case "update_main_paper":
                    loadMainPaper((String) CommonUtils.getPreference("main_paper_path", "String", null));
                    break;
                case "login_out":
                    // Logging out cancels the pending alarm through the same PendingIntent
                    // identity used when it was set.
                    cancleAlarmManager();
                    break;
                case "login":
                    // Unlike initInfo, this does not check for a missing account, because the
                    // login broadcast is expected to follow a set account.
                    tvAccount.setText(MyApplication.getApplication().getUserAccount().getAccount());
                    break;
            }
        }
    }

    private void loadMainPaper(String imagePath) {
        Glide.with(this)
                .load((boolean) CommonUtils.getPreference("if_open_main_paper", "Boolean", false) ? imagePath : null)
                .signature(new StringSignature(imagePath == null ? "" : (imagePath.endsWith(".gif") ? imagePath : System.currentTimeMillis() + "")))
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        setTextViewState(false);
                        // Returning true marks the failure as handled, so Glide applies no error
                        // drawable. setTextViewState(false) clears the image itself.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (resource != null) {
                            setTextViewState(true);
                        } else {
                            setTextViewState(false);
                        }
                        // Returning false lets Glide still put the loaded drawable into
                        // ivMainPaper; the listener only switches the text colors to suit it.
                        return false;
                    }
                })
                .into(ivMainPaper);
    }

    private void setTextViewState(boolean opened) {
        if (!opened) {
            // Without a wallpaper the old bitmap is cleared. The card background becomes fully
            // opaque again, and the text goes back to the normal detail color.
            ivMainPaper.setImageBitmap(null);
        }
        // With a wallpaper, the card background is about half transparent (alpha 125 of 255), the
        // text is white, and the unfilled part of the progress bar is half-transparent white so
        // the image shows through.
        toastTextDrawable.setAlpha(opened ? 125 : 255);
        tvTitle.setTextColor(opened ? 0xffffffff : ContextCompat.getColor(this, R.color.color_detail_flaginfo_text));
        tvNote.setTextColor(opened ? 0xffffffff : ContextCompat.getColor(this, R.color.color_detail_flaginfo_text));
        hpvProgress.setRightColor(opened ? ContextCompat.getColor(this, R.color.half_transparent_white) : 0xffdddddd);
        tvCount.setTextColor(opened ? 0xffffffff : ContextCompat.getColor(this, R.color.color_detail_flaginfo_text));
        tvOffsetTime.setTextColor(opened ? 0xffffffff : ContextCompat.getColor(this, R.color.color_detail_flaginfo_text));
    }
}
