/*
 * Sets a gesture pattern (action 7) or checks one against a stored hash (action 8), driven by
 * GestureLock through its two callbacks. Setting takes two matching draws. The first draw's MD5
 * hash is kept in lastPassword, and if the second matches, the hash is returned as
 * "setted_password". Verifying hashes each draw and compares it with the hash passed in under the
 * same key. Any mismatch turns the tip red and shakes it.
 */
package com.example.xf.flag.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.example.xf.flag.R;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.widget.GestureLock;

public class GesturePasswordActivity extends ThemeActivity implements GestureLock.OnLockListener {

    /**
     * An MD5 hash, taken from the intent in verify mode or from the first draw in set mode.
     */
    private String lastPassword;
    private int action;
    /**
     * 0 means waiting for the first draw and 1 means waiting for the confirming draw.
     */
    private int counter = 0;
    private boolean result = false;
    private GestureLock gestureLock;
    private TextView tvTip;
    private ObjectAnimator animator;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_lock_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
        initEvent();
        initInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * 初始化view
     */
    private void initView() {
        tvTip = (TextView) findViewById(R.id.tv_tip);
        gestureLock = (GestureLock) findViewById(R.id.gesture_lock);
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        gestureLock.setOnLockListener(this);
    }

    /**
     * 初始化信息，设置手势高度等
     */
    private void initInfo() {
        ViewGroup.LayoutParams params = gestureLock.getLayoutParams();
        // The lock takes half the screen height. For example, 1920 px gives 960 px.
        params.height = CommonUtils.getDisplayMetrics().heightPixels / 2;
        gestureLock.setLayoutParams(params);
        Intent intent = getIntent();
        action = intent.getIntExtra("action", -1);
        if (action == Constants.REQUSET_CODE_VERIFY_PASSWORD) {
            tvTip.setText("请输入密码");
            lastPassword = intent.getStringExtra("setted_password");
        } else if (action == Constants.REQUEST_CODE_SET_PASSWORD) {
            tvTip.setText("请绘制图案");
        }
    }


    @Override
    public void onGetPassword(String password) {
        if (action == Constants.REQUEST_CODE_SET_PASSWORD) {
            if (counter == 0) {//第一次
                // Only the hash is kept, never the raw pattern string.
                lastPassword = CommonUtils.makeMD5(password);
                counter++;
                tvTip.setTextColor(Color.BLACK);
                tvTip.setText("请再次输入");
            } else {
                if (CommonUtils.makeMD5(password).equals(lastPassword)) {
                    Intent intent = new Intent();
                    intent.putExtra("setted_password", CommonUtils.makeMD5(password));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // The next draw starts over as the first one.
                    counter = 0;
                    tvTip.setText("图案不一致，请重新输入");
                    tvTip.setTextColor(ContextCompat.getColor(this, R.color.color_no_finished));
                    shake();
                }
            }
        }
    }

    @Override
    public boolean onVerifyPassword(String password) {
        // The result goes back to GestureLock in every mode. In set mode before the first draw,
        // lastPassword is null and equals returns false.
        result = CommonUtils.makeMD5(password).equals(lastPassword);
        if (action == Constants.REQUSET_CODE_VERIFY_PASSWORD) {
            if (result) {
                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                tvTip.setText("密码错误，请重新输入");
                tvTip.setTextColor(ContextCompat.getColor(this, R.color.color_no_finished));
                shake();
            }
        }
        return result;
    }

    private void shake() {
        if (animator == null) {
            // Built once: it swings ±15dp three times and returns to 0 over 500 ms.
            animator = ObjectAnimator.ofFloat(tvTip, "translationX", 0f, -CommonUtils.dpToPixel(15f),
                    CommonUtils.dpToPixel(15f), 0, -CommonUtils.dpToPixel(15f), CommonUtils.dpToPixel(15f), 0,
                    -CommonUtils.dpToPixel(15f), CommonUtils.dpToPixel(15f),0).setDuration(500);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        // Taps during a shake don't restart it.
        if(!animator.isRunning()){
            animator.start();
        }
    }
}
