/*
 * Shows one occurrence of a flag (a MainFlagInfo) together with its shared settings (a FlagInfo).
 * Both arrive as serializable intent extras, or are reloaded through the model when the screen is
 * opened from a notification. onCreate prepares a transparent full-screen window, then runs
 * initView, initEvent and initIntent in that order. initIntent sets a TranslationDrawable as the
 * window background, and its enter animation calls onAnimating, which fades the content in and
 * then fills the progress bar. A local broadcast can replace both objects and re-run initInfo;
 * back presses either leave image-viewing mode (toggled by onImageClick) or play the exit
 * animation before finishing.
 */
package com.example.xf.flag.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xf.flag.R;
import com.example.xf.flag.adapter.ImageAdapter;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.model.FlagInfoModelImp;
import com.example.xf.flag.model.IFlagInfoModel;
import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.DateUtil;
import com.example.xf.flag.util.ImageUtils;
import com.example.xf.flag.util.MyThreadExecuter;
import com.example.xf.flag.util.ToastUtil;
import com.example.xf.flag.widget.HorizontalProgressView;
import com.example.xf.flag.widget.TranslationDrawable;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Implements the three listener interfaces itself, so it receives its own view clicks, the
 * background drawable's animation progress and image taps from ImageAdapter.
 */
@SuppressWarnings("all")
public class DetailMainFlagInfoActicity extends BaseActivity implements View.OnClickListener, TranslationDrawable.OnAnimationListener, ImageAdapter.OnImageClickListener
{
    private FrameLayout flDetailMainFlagInfo;
    private ImageButton btnState;
    private RecyclerView rvImage;
    private TextView tvFlagInfoTitle;
    private TextView tvFlagInfoType;
    private TextView tvFlagInfoNote;
    private TextView tvOffsetTime;
    private TextView tvState;
    private TextView tvCount;
    private TextView tvIfAlarm;
    private TextView tvStartTime;
    private BroadcastReceiver resultReceiver;
    private ImageView ivAlarm;
    private LinearLayout llDetailMainFlagInfo;


    private TranslationDrawable translationDrawable;
    /**
     * Set once the exit animation has started, so further back presses do not restart it while the
     * window is closing.
     */
    private boolean exiting;
    private CardView cvDetailMainFlagInfo;
    /**
     * Kept so that a new toggle in onImageClick can cancel a mask animation that is still running.
     */
    private ValueAnimator animator;
    /**
     * True while the info panel is collapsed for looking at images; onImageClick flips it just
     * before each animation starts.
     */
    private boolean lookImageMode;
    /**
     * Its height stays between 0 and half the screen height, and height divided by that half gives
     * the alpha used in onImageClick.
     */
    private View vOverMask;
    /**
     * Comes from flagInfo and may be null; the "n/m" image counter reads its size.
     */
    private List<String> imagePathList;
    private FlagInfo flagInfo;
    private MainFlagInfo mainFlagInfo;
    private HorizontalProgressView hpvProgress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Removes the title and lets the layout extend under a transparent status bar; the toolbar
        // margin below moves the toolbar back down.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.detail_main_flaginfo_layout);
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        // Converts 25 dp to pixels and rounds up, so a density of 2.75 gives ceil(68.75) = 69 px.
        layoutParams.topMargin = (int) Math.ceil(25 * getResources().getDisplayMetrics().density);
        toolbar.setLayoutParams(layoutParams);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initView must run before initIntent, because initIntent calls initInfo, which writes
        // into the views found here.
        initView();
        initEvent();
        initIntent();
    }

    private void initView()
    {
        vOverMask = findViewById(R.id.v_over_mask);
        tvFlagInfoTitle = ((TextView) findViewById(R.id.tv_flaginfo_title));
        tvFlagInfoType = ((TextView) findViewById(R.id.tv_flaginfo_type));
        tvFlagInfoNote = ((TextView) findViewById(R.id.tv_flaginfo_note));
        tvOffsetTime = ((TextView) findViewById(R.id.tv_offset_time));
        tvIfAlarm = ((TextView) findViewById(R.id.tv_if_alarm));
        tvState = ((TextView) findViewById(R.id.tv_state));
        tvStartTime = ((TextView) findViewById(R.id.tv_start_time));
        tvCount = ((TextView) findViewById(R.id.tv_count));
        btnState = ((ImageButton) findViewById(R.id.btn_state));
        rvImage = ((RecyclerView) findViewById(R.id.rv_image));

        cvDetailMainFlagInfo = ((CardView) findViewById(R.id.cv_detail_main_flaginfo));
        llDetailMainFlagInfo = ((LinearLayout) findViewById(R.id.ll_detail_main_flaginfo));
        ivAlarm = ((ImageView) findViewById(R.id.iv_alarm));
        flDetailMainFlagInfo = ((FrameLayout) findViewById(R.id.fl_detail_main_flaginfo));
        hpvProgress = ((HorizontalProgressView) findViewById(R.id.hpv_progress));
        resultReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only broadcasts whose "action" extra is "update_show_data" are handled; other
                // intents on the same filter are ignored.
                if("update_show_data".equals(intent.getStringExtra("action")))
                {
                    mainFlagInfo = ((MainFlagInfo) intent.getSerializableExtra("main_flaginfo"));
                    flagInfo = ((FlagInfo) intent.getSerializableExtra("flaginfo"));
                    // The progress fraction is finished count divided by repeat count, so 3 of 4
                    // gives 0.75.
                    hpvProgress.setFraction(flagInfo.getFinishedCount() * 1f / flagInfo.getRepeatCount());
                    initInfo();
                }
            }
        };
        rvImage.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));
        // Snapping leaves one image settled per page, which keeps the first completely visible
        // position in step with the counter.
        new PagerSnapHelper().attachToRecyclerView(rvImage);
        // Registered on the application-level manager and removed again in onDestroy.
        LocalBroadcastManager.getInstance(MyApplication.getApplication())
                .registerReceiver(resultReceiver,new IntentFilter("com.example.xf.flag.update_data"));
    }

    private void initEvent()
    {
        tvStartTime.setOnClickListener(this);
        btnState.setOnClickListener(this);
        cvDetailMainFlagInfo.setOnClickListener(this);
        vOverMask.setOnClickListener(this);
        rvImage.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                //只有当滑动停止的时候再改值
                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    if(position != RecyclerView.NO_POSITION)
                        tvCount.setText((position + 1) + "/" + imagePathList.size());
                }
            }

        });
    }

    private void initIntent()
    {
        ViewGroup.LayoutParams layoutParams = vOverMask.getLayoutParams();
        // The mask starts at half the screen height, the value that onImageClick treats as full
        // alpha.
        layoutParams.height = CommonUtils.getDisplayMetrics().heightPixels / 2;
        vOverMask.setLayoutParams(layoutParams);

        Intent intent = getIntent();
        mainFlagInfo = ((MainFlagInfo) intent.getSerializableExtra("main_flaginfo"));
        flagInfo = ((FlagInfo) intent.getSerializableExtra("flaginfo"));

        // From a notification, the passed object is used only for its id, time and order, which
        // look up current copies of both objects through the model.
        if("notification".equals(intent.getStringExtra("where_from")))
        {
            IFlagInfoModel flagInfoModel = new FlagInfoModelImp(this,null);
            mainFlagInfo = flagInfoModel.getMainFlagInfo(mainFlagInfo.getId(),mainFlagInfo.getTime(), mainFlagInfo.getOrder());
            flagInfo = flagInfoModel.getFlagInfo(mainFlagInfo.getId());
        }
        getWindow().getDecorView().setBackground(translationDrawable);
        initInfo();

        int width = intent.getIntExtra("width", -1);
        int height = intent.getIntExtra("height", -1);
        // The content stays invisible until the enter animation reaches its end and onAnimating
        // fades it in.
        flDetailMainFlagInfo.setAlpha(0);
        // When the caller passes width and height, the drawable's animation begins from that size
        // at the given x and y; otherwise it begins from zero size at the top centre of the
        // screen.
        if (width != -1 && height != -1)
        {
            int x = intent.getIntExtra("x", 0);
            int y = intent.getIntExtra("y", 0);
            translationDrawable = new TranslationDrawable(this, getColor(), width, height, x, y);
        } else
        {
            translationDrawable = new TranslationDrawable(this, getColor(), 0, 0, CommonUtils.getDisplayMetrics().widthPixels / 2, 0);
        }
        getWindow().getDecorView().setBackground(translationDrawable);

        translationDrawable.setBgColor(getColor());
        // The enter animation runs for 500 ms, and its progress is reported through onAnimating.
        translationDrawable.startEnterAnimation(500);
    }

    /**
     * Four cases: confirmed and finished gives the primary colour; confirmed but not finished
     * gives color_no_finished; unconfirmed with a past time gives color_no_confirmed; a future
     * time gives light gray. initInfo chooses its state text with the same tests.
     */
    private int getColor()
    {
        return mainFlagInfo.isConfirmed()?
                (mainFlagInfo.isFinished()?(ColorUtils.getColorPrimary()):ContextCompat.getColor(this, R.color.color_no_finished))
                :(mainFlagInfo.getTime() < System.currentTimeMillis()?ContextCompat.getColor(this, R.color.color_no_confirmed)
                :ContextCompat.getColor(this, R.color.color_light_gray));
    }

    /**
     * Called once at startup and again on every update broadcast, so each call rewrites all texts
     * and colours and sets a new image adapter.
     */
    private void initInfo()
    {
        imagePathList = flagInfo.getImagePathList();
        tvFlagInfoTitle.setText(mainFlagInfo.getTitle());
        tvFlagInfoType.setText(flagInfo.getType());
        tvFlagInfoNote.setText(TextUtils.isEmpty(flagInfo.getNote())?"没有备注信息":flagInfo.getNote());
        tvOffsetTime.setText(DateUtil.getTimeOffset(mainFlagInfo.getTime()));
        // The start time is shown underlined because it is the view that opens the date picker in
        // onClick.
        tvStartTime.setText(Html.fromHtml("<u>" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(mainFlagInfo.getTime()))  + "</u>"));
        if(mainFlagInfo.isConfirmed())
        {
            tvState.setText(mainFlagInfo.isFinished()?"已完成":"未完成");
        }else if(mainFlagInfo.getTime() < System.currentTimeMillis())
        {
            tvState.setText("未确认");
        }else
        {
            tvState.setText("未开始");
        }
        // Resets the counter to the first image; with no image list it shows "1/0".
        tvCount.setText("1/" + (imagePathList == null? 0: imagePathList.size()));

        int color = getColor();
        // Depends on btnState's background being a RippleDrawable whose layer 0 is a
        // GradientDrawable; only that layer's colour changes, so the ripple effect stays.
        GradientDrawable drawable = (GradientDrawable) ((RippleDrawable) btnState.getBackground()).getDrawable(0);
                drawable.setColor(color);
        // On the first call from initIntent the drawable has not been created yet, so its colour
        // is set after it is created.
        if(translationDrawable != null)
            translationDrawable.setBgColor(color);
        // A reminder counts as set when either the pop-up alarm layout or the notification is
        // enabled.
        tvIfAlarm.setText(flagInfo.isPopAlarmLayout() || flagInfo.isSendNotification()?"已设置提醒":"未设置提醒");
        ivAlarm.setImageResource(flagInfo.isPopAlarmLayout() || flagInfo.isSendNotification()?R.drawable.alarm_gray:R.drawable.no_alarm_gray);
        rvImage.setAdapter(new ImageAdapter(1,this, rvImage, imagePathList,this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.detail_main_flaginfo_activity_menu, menu);
        MenuItem item = menu.findItem(R.id.record);
        // The record item is hidden when there are no recording paths, so the null case never
        // reaches RecordActivity.
        if (flagInfo.getRecordPathList() == null || flagInfo.getRecordPathList().size()<=0)
            item.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.share:
                // Sharing is refused while the progress bar is still animating.
                if(!hpvProgress.isAnimating())
                {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                    else
                        share();
                } else {
                    ToastUtil.toast("还在加载动画呢",Toast.LENGTH_SHORT);
                }
                break;
            case R.id.record:
                Intent intent = new Intent(this, RecordActivity.class);
                intent.putExtra("action", "play");
                intent.putExtra("intent_record_path", ((Serializable) flagInfo.getRecordPathList()));
                startActivity(intent);
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other outcome, including a different request code or an empty result after the
        // dialog is dismissed, shows the no-permission toast.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            share();
        else
            ToastUtil.toast("没有存储权限,无法正常工作哦", Toast.LENGTH_LONG);
    }

    /**
     * Captures the window, then queues a task on MyThreadExecuter that saves it and opens a share
     * chooser; the task releases the semaphore it is given at the end of every normal path through
     * run.
     */
    private void share()
    {
        // The window is drawn on the UI thread. The decor view's drawing cache holds the whole
        // window, including the animated background.
        final View v = getWindow().getDecorView();
        v.buildDrawingCache();
        final Bitmap bitmap = v.getDrawingCache();
        MyThreadExecuter.MyThreadExecuterAdapter adapter = new MyThreadExecuter.MyThreadExecuterAdapter()
        {
            @Override
            public Runnable getTask(final Semaphore semaphore)
            {
                return new Runnable() {
                    @Override
                    public void run()
                    {
                        if(v != null)
                        {
                            boolean saved = false;
                            if(bitmap != null)
                            {
                                saved = ImageUtils.saveBitmapToLocal(bitmap, Constants.APP_FILE_PATH + "/images", "share2.jpeg");
                                v.setDrawingCacheEnabled(false);
                            }
                            // The share step goes ahead only when this capture was saved.
                            final File file = new File(Constants.APP_FILE_PATH + "/images/share2.jpeg");
                            if(saved)
                            {
                                Runnable uiTask = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ToastUtil.toast("截图已保存到" + file.getAbsolutePath(), Toast.LENGTH_LONG);
                                        Intent intent = new
                                                Intent();
                                        intent.setType("image/*"); //图片分享
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(DetailMainFlagInfoActicity.this, Constants.FILE_PROVIDER_AUTHORITY, file));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(Intent.createChooser(intent, "分享到"));
                                    }
                                };
                                // The toast and startActivity run through doInUIThread because
                                // this Runnable executes on the executor's thread.
                                doInUIThread(uiTask);
                            }
                        }
                        semaphore.release();
                    }
                };
            }

        };
        MyThreadExecuter.getInstance().addTask(adapter);
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before super.onDestroy so the receiver is not called with a finished
        // activity.
        LocalBroadcastManager.getInstance(MyApplication.getApplication()).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_start_time:
                Date date = new Date(mainFlagInfo.getTime());
                // Date.getYear counts from 1900 and getMonth is 0-based, which is the form
                // DatePickerDialog takes, so the picker opens on the flag's date.
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, null,
                        date.getYear() + 1900, date.getMonth(), date.getDate());
                datePickerDialog.show();
                break;
            case R.id.btn_state:
                // Hands both current objects to AlarmActivity, using the same extra keys this
                // activity reads.
                Intent intent = new Intent(this, AlarmActivity.class);
                intent.putExtra("main_flaginfo",mainFlagInfo);
                intent.putExtra("flaginfo", flagInfo);
                startActivity(intent);
                overridePendingTransition(R.anim.alarm_activity_enter,0);
                break;

        }
    }

    @Override
    public void onBackPressed()
    {
        // In image mode, back restores the info panel instead of closing; onImageClick ignores its
        // path argument.
        if(lookImageMode)
        {
            onImageClick(null);
        } else if(!exiting)
        {
            translationDrawable.startExitAnimation();
            exiting = true;
        }
    }

    /**
     * Enter and exit callbacks compare against exactly 1f and 0, so they depend on the drawable
     * reporting those end values exactly.
     */
    @Override
    public void onAnimating(boolean isEnterAnim, float value)
    {
        if(isEnterAnim)
        {
            if(value == 1f)
            {
                flDetailMainFlagInfo.animate()
                        .alpha(1)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                super.onAnimationEnd(animation);
                                // The progress bar is filled only after the content has faded in.
                                hpvProgress.setFraction(flagInfo.getFinishedCount() * 1f / flagInfo.getRepeatCount());
                            }
                        })
                        .start();
            }
        }else
        {
            if(value == 1f)
            {
                // During the exit animation the value 1 comes first, starting a 300 ms fade-out,
                // and 0 comes at the end, when the activity finishes.
                flDetailMainFlagInfo.animate()
                        .alpha(0)
                        .setDuration(300)
                        .start();
            }else if(value == 0)
            {
                finish();
                // No window transition is used because the drawable has already animated the exit.
                overridePendingTransition(0,0);
            }
        }
    }

    /**
     * Toggles the info panel: entering image mode shrinks the mask from its current height to 0,
     * and leaving it grows the mask back to half the screen height, both over 500 ms.
     */
    @Override
    public void onImageClick(String path)
    {
        // Made visible first, because a fully collapsed panel was set to GONE and would otherwise
        // stay hidden while it grows back.
        llDetailMainFlagInfo.setVisibility(View.VISIBLE);
        // Cancelling lets a second tap reverse the animation from the mask's current height
        // instead of waiting for it to finish.
        if(animator != null && animator.isRunning())
        {
            animator.cancel();
        }
        if(!lookImageMode)
        {
            animator = ValueAnimator.ofInt(vOverMask.getHeight(), 0).setDuration(500);
        }else
        {
            animator = ValueAnimator.ofInt(vOverMask.getHeight(), CommonUtils.getDisplayMetrics().heightPixels / 2)
                    .setDuration(500);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                ViewGroup.LayoutParams layoutParams = vOverMask.getLayoutParams();
                layoutParams.height = ((int) animation.getAnimatedValue());
                vOverMask.setLayoutParams(layoutParams);
                // Alpha is the height over half the screen height; with a 1920 px screen, a height
                // of 480 gives 480 / 960 = 0.5.
                float currentAlpha = ((int) animation.getAnimatedValue()) /
                        (float) (CommonUtils.getDisplayMetrics().heightPixels / 2);
                llDetailMainFlagInfo.setAlpha(currentAlpha);
                vOverMask.setAlpha(currentAlpha);
            }
        });
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // The panel is set to GONE only when fully collapsed, so an animation cancelled
                // partway leaves it visible.
                if(llDetailMainFlagInfo.getAlpha() == 0)
                    llDetailMainFlagInfo.setVisibility(View.GONE);
            }
        });
        // Flipped before the animation starts, so the next call, or the next back press, chooses
        // the opposite direction.
        lookImageMode = !lookImageMode;
        animator.start();

    }
}
