/*
 * Presents a full-screen alarm card for one flag, with its title and note taken from intent
 * extras, and optional vibration and looping ringtone. While idle, the card bobs up and down. The
 * user drags it, and on release StateView.getState chooses the outcome. State 2 springs the card
 * back and resumes the bob. State 0 slides it upward and marks the flag not finished. Any other
 * state slides it downward and marks it finished. Both outcomes end in exit(), which stops
 * vibration and sound, saves the main flag through IFlagInfoModel, and sends both objects in a
 * local broadcast.
 */
package com.example.xf.flag.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xf.flag.R;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.model.FlagInfoModelImp;
import com.example.xf.flag.model.IFlagInfoModel;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.DateUtil;
import com.example.xf.flag.util.ToastUtil;
import com.example.xf.flag.widget.StateView;

import java.io.IOException;

public class AlarmActivity extends BaseActivity implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener {

    private CardView cvAlarm;
    private TextView tvOffsetTime;
    private TextView tvFlagInfoTitle;
    private TextView tvFlagInfoNote;
    private StateView stateView;

    /**
     * Deserialized from the launching intent. exit() saves and broadcasts these same objects after
     * the release handlers change them.
     */
    private MainFlagInfo mainFlagInfoToAlarm;
    private FlagInfo flagInfoToAlarm;
    /**
     * Raw screen Y of the previous touch event, so each MOVE applies only the movement since the
     * last one.
     */
    private float lastY;

    /**
     * The idle bob animation. animatorReset below is the release animation, and a new one is built
     * on every ACTION_UP.
     */
    private ValueAnimator animator;
    private ValueAnimator animatorReset;
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    private IFlagInfoModel flagInfoModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_layout);
        // These flags let content draw behind the status bar, and the next line makes the bar
        // fully transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getSupportActionBar().hide();
        initView();

        // Values 0, -30dp, 0, +30dp, 0 over 2500 ms with linear timing, so each quarter takes 625
        // ms. The card reaches -30dp at 625 ms and +30dp at 1875 ms; the release handler relies on
        // these times.
        animator = ValueAnimator.ofFloat(0, -CommonUtils.dpToPixel(30), 0, CommonUtils.dpToPixel(30), 0).setDuration(2500);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(Integer.MAX_VALUE/2);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(this);

        initEvent();
        initInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume so the offset text is current when the screen returns. The
        // bob starts here and stops in onPause.
        tvOffsetTime.setText(DateUtil.getTimeOffset(mainFlagInfoToAlarm.getTime()));
        animator.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (animator.isRunning()){
            animator.cancel();
        }
    }

    private void initView() {
        flagInfoModel = new FlagInfoModelImp(MyApplication.getApplication(), null);

        cvAlarm = (CardView) findViewById(R.id.cv_alarm);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cvAlarm.getLayoutParams();
        // Integer arithmetic sizes the card to 2/3 of the screen height and 6/7 of the width. For
        // example, a 1920 px height gives 1920*2/3 = 1280 px.
        params.height = CommonUtils.getDisplayMetrics().heightPixels * 2/3;
        params.width = CommonUtils.getDisplayMetrics().widthPixels * 6/7;
        cvAlarm.setLayoutParams(params);

        tvOffsetTime = (TextView) findViewById(R.id.tv_offset_time);
        tvFlagInfoTitle = (TextView) findViewById(R.id.tv_flaginfo_title);
        tvFlagInfoNote = (TextView) findViewById(R.id.tv_flaginfo_note);
        stateView = (StateView) findViewById(R.id.state_view);

    }

    private void initEvent() {
        cvAlarm.setOnTouchListener(this);
    }

    private void initInfo() {
        Intent intent = getIntent();
        mainFlagInfoToAlarm = (MainFlagInfo) intent.getSerializableExtra("main_flaginfo");
        flagInfoToAlarm = (FlagInfo) intent.getSerializableExtra("flaginfo");

        if (mainFlagInfoToAlarm == null || flagInfoToAlarm == null){
            return;
        }
        tvFlagInfoTitle.setText(mainFlagInfoToAlarm.getTitle());
        String note = flagInfoToAlarm.getNote();
        // INVISIBLE keeps the empty note's space, so the card layout stays the same with or
        // without a note.
        if (TextUtils.isEmpty(note)){
            tvFlagInfoNote.setVisibility(View.INVISIBLE);
        }else {
            tvFlagInfoNote.setText(note);
        }

        // Vibration and ringing are decided per flag, and both are stopped only in exit().
        if (flagInfoToAlarm.isVibrate()){
            startVibrate();
        }
        if (flagInfoToAlarm.isRing()){
            startRing();
        }
    }




    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_UP:
                // translationY holds the card's whole displacement, built up by MOVE deltas and by
                // the bob.
                final float dis = cvAlarm.getTranslationY(); //y轴方向滑动的距离
                if (stateView.getState() == StateView.STATE_NO_CONFIRMED){
                    //滑动距离小,回到初始位置
                    animatorReset = ValueAnimator.ofFloat(dis, (dis > 0? -1 : 1)*CommonUtils.dpToPixel(30)).setDuration(500);
                    animatorReset.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The bob is only restarted if it is not already running.
                            if (!animator.isRunning()){
                                animator.setCurrentPlayTime(dis>0?625:1875);
                                animator.start();
                            }

                        }
                    });
                }else if (stateView.getState() == StateView.STATE_NO_FINISHED) {
                    ToastUtil.toast(mainFlagInfoToAlarm.getTime()<System.currentTimeMillis()?"未完成":"取消提前完成", Toast.LENGTH_SHORT);
                    // Moves the card upward by a further distance equal to its layout bottom,
                    // carrying it toward or past the top edge.
                    animatorReset = ValueAnimator.ofFloat(dis, dis-cvAlarm.getBottom()).setDuration(500);
                    animatorReset.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // If the flag was already finished, one completion is taken back from
                            // the count and saved. Otherwise the count is left unchanged.
                            if (mainFlagInfoToAlarm.isFinished()){
                                //提前完成并点击未完成(既提前完成失败)才更新finishCount
                                flagInfoToAlarm.setFinishedCount(flagInfoToAlarm.getFinishedCount()-1);
                                flagInfoModel.updateFlagFinishedCount(flagInfoToAlarm, flagInfoToAlarm.getFinishedCount());
                            }
                            // Confirmed becomes true only once the flag's time has passed; before
                            // then it stays unconfirmed. In both cases the flag ends up not
                            // finished.
                            mainFlagInfoToAlarm.setConfirmed(mainFlagInfoToAlarm.getTime()<System.currentTimeMillis());
                            mainFlagInfoToAlarm.setFinished(false);
                            exit();
                        }
                    });
                }else {
                    ToastUtil.toast(mainFlagInfoToAlarm.getTime()<System.currentTimeMillis()?"已完成":"已提前完成", Toast.LENGTH_SHORT);
                    // The travel equals the screen height minus the card's top, enough to push the
                    // card below the bottom edge.
                    animatorReset = ValueAnimator.ofFloat(dis, dis+(CommonUtils.getDisplayMetrics().heightPixels - cvAlarm.getTop()))
                            .setDuration(500);
                    animatorReset.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mainFlagInfoToAlarm.setConfirmed(true);
                            // Counting only a flag that is not yet finished keeps one already
                            // finished from being counted twice. endTime records the moment of
                            // completion.
                            if (!mainFlagInfoToAlarm.isFinished()){
                                //点击取消提前完成时不更新数据
                                mainFlagInfoToAlarm.setFinished(true);
                                mainFlagInfoToAlarm.setEndTime(System.currentTimeMillis());
                                flagInfoToAlarm.setFinishedCount(flagInfoToAlarm.getFinishedCount()+1);
                                flagInfoModel.updateFlagFinishedCount(flagInfoToAlarm, flagInfoToAlarm.getFinishedCount());
                            }
                            exit();
                        }
                    });
                }
                // All three branches share this interpolator and update listener, so the release
                // moves the card and StateView just as the bob does.
                animatorReset.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorReset.addUpdateListener(this);
                animatorReset.start();
                break;

            case MotionEvent.ACTION_DOWN:
                // A touch stops both animations, so the finger alone controls the card's position.
                cancleAnimation();
                lastY = motionEvent.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                cancleAnimation();
                // Only half of the finger's movement is applied, so a 100 px drag moves the card
                // 50 px. StateView receives the opposite offset, as in onAnimationUpdate.
                cvAlarm.setTranslationY(cvAlarm.getTranslationY() + (motionEvent.getRawY() - lastY)/2);
                stateView.setContentOffset(stateView.getContentOffset() + (lastY - motionEvent.getRawY())/2);
                lastY = motionEvent.getRawY();
                break;

            default:
                break;
        }
        // Consuming every event keeps MOVE and UP events arriving at this listener.
        return true;
    }

    /**
     * Single exit path. It stops vibration and the ringtone, saves mainFlagInfoToAlarm through the
     * model, broadcasts both objects with action update_show_data, and finishes.
     */
    private void exit(){
        if (vibrator != null){
            vibrator.cancel();
        }
        if (mediaPlayer != null){
            if (mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        flagInfoModel.updateMainFlagInfo(mainFlagInfoToAlarm, mainFlagInfoToAlarm);

        // LocalBroadcastManager delivers this only to receivers registered inside this app's
        // process.
        Intent intent = new Intent("com.example.xf.flag.update_data");
        intent.putExtra("main_flaginfo", mainFlagInfoToAlarm);
        intent.putExtra("flaginfo", flagInfoToAlarm);
        intent.putExtra("action", "update_show_data");
        LocalBroadcastManager.getInstance(MyApplication.getApplication()).sendBroadcast(intent);
        finish();
    }

    private void cancleAnimation(){
        if (animator != null && animator.isRunning()){
            animator.cancel();
        }
        if (animatorReset != null && animatorReset.isRunning()){
            animatorReset.cancel();
        }
    }


    private void startVibrate(){
        // The null check means a second call starts no new vibration.
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
            long[] pattern;
            // Strategy 0 vibrates twice for 500 ms with a 300 ms gap between; any other value
            // vibrates once for 60 s. A repeat index of -1 plays the pattern a single time.
            if ((int)CommonUtils.getPreference("vibrate_strategy", "Int", 0) == 0) {
                pattern = new long[]{0, 500, 300, 500};
            } else {
                pattern = new long[]{0, 60 * 1000};
            }
            vibrator.vibrate(pattern, -1);
        }
    }


    private void startRing(){
        // Falls back to the system's default alarm tone when no ringtone preference is stored.
        String uri = (String) CommonUtils.getPreference("selected_ringtone", "String", null);
        if (TextUtils.isEmpty(uri)){
            uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM).toString();
        }

        if (mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(this, Uri.parse(uri));
                // Looping keeps the tone playing until exit() stops it. prepare() is synchronous,
                // so start can follow directly. A failing source is only printed, and then nothing
                // plays.
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    public void onBackPressed() {
        exit();
        super.onBackPressed();
        // Replaces the default closing transition with the alarm exit animation.
        overridePendingTransition(0 , R.anim.alarm_activity_exit);
    }


    /**
     * Shared by the bob and the release animations. Each frame sets the card's translation and
     * gives StateView the negated value, keeping the two in step the same way a drag does.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        cvAlarm.setTranslationY((float)animation.getAnimatedValue());
        stateView.setContentOffset(-(float)animation.getAnimatedValue());
    }
}
