/*
 * Hosts a login card and a register card, animates the switch between them and the
 * submit-to-loading transitions, and serves as the view for a presenter that performs the actual
 * login or registration. onCreate inflates the layout, looks up the views, wires the click
 * listener, sizes the cards from the display metrics and then creates the presenter with this
 * activity as its view. The single animator field is shared by every animation: onClick ignores
 * taps while it runs, and each new animation replaces it. Switching moves the floating button
 * along a curve and then hands off to LoginRegisterSwitchView, whose onAnimating callbacks swap
 * the cards. Submitting shrinks the button into a loading frame and then calls the presenter,
 * whose success callbacks publish the account and finish, while failure callbacks reverse the
 * animation.
 */
package com.example.xf.flag.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.xf.flag.R;
import com.example.xf.flag.bean.UserAccount;
import com.example.xf.flag.presenter.ILoginOrRegisterPresenter;
import com.example.xf.flag.presenter.LoginOrRegisterPersenterImp;
import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.ToastUtil;
import com.example.xf.flag.view.ILoginOrRegisterView;
import com.example.xf.flag.widget.LoginRegisterSwitchView;
import com.example.xf.flag.widget.TranslationDrawable;

public class LoginRegisterActivity extends ThemeActivity implements View.OnClickListener,TranslationDrawable.OnAnimationListener,ILoginOrRegisterView {
    private CardView cvLogin,cvRegister;
    private FrameLayout flLoginLoading,flRegisterLoading;
    private FloatingActionButton btnSwitch;
    private Button btnLogin,btnRegister;
    /**
     * Holds the most recently started animation; chained animations reassign it from their end
     * listeners, so the onClick guard stays active across each stage.
     */
    private ValueAnimator animator;
    private EditText etAccount,etPassword,etRegisterAccount,etRegisterPassword,etRegisterRepeatPassword;
    private LoginRegisterSwitchView loginRegisterSwitchView;
    private ImageView ivExit;

    /**
     * Created last in onCreate, after the views exist, because its requests read the EditTexts
     * through the getters below; released in onDestroy.
     */
    private ILoginOrRegisterPresenter loginOrRegisterPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login__register_layout);
        initView();
        initEvent();
        initInfo();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loginOrRegisterPresenter = new LoginOrRegisterPersenterImp(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so any menu selection counts as handled, but only the home
        // (up) arrow finishes the activity.
        if(item.getItemId() == android.R.id.home)finish();
        return true;
    }

    private void initView(){
        cvLogin = (CardView) findViewById(R.id.cv_login);
        cvRegister= (CardView) findViewById(R.id.cv_register);
        flLoginLoading = (FrameLayout) findViewById(R.id.fl_login_loading);
        flRegisterLoading = (FrameLayout) findViewById(R.id.fl_register_loading);
        btnSwitch = (FloatingActionButton) findViewById(R.id.btn_switch);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnRegister= (Button) findViewById(R.id.btn_register);
        etAccount= (EditText) findViewById(R.id.et_account);
        etPassword= (EditText) findViewById(R.id.et_password);
        etRegisterAccount= (EditText) findViewById(R.id.et_register_account);
        etRegisterPassword= (EditText) findViewById(R.id.et_register_password);
        etRegisterRepeatPassword= (EditText) findViewById(R.id.et_register_repeat_password);
        loginRegisterSwitchView= (LoginRegisterSwitchView) findViewById(R.id.login_register_switch_view);
        ivExit= (ImageView) findViewById(R.id.iv_exit);
    }
    private void initEvent(){
        btnSwitch.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        ivExit.setOnClickListener(this);
    }
    /**
     * Sizes the views relative to the screen. For example, on a 1080x1920 display the login card
     * is 864x960, while the register card and the switch view are both 864x1120, so the switch
     * view's circle can cover the whole register card.
     */
    private void initInfo(){
        ViewGroup.LayoutParams layoutParams = cvLogin.getLayoutParams();
        layoutParams.width = CommonUtils.getDisplayMetrics().widthPixels*4/5;
        layoutParams.height = CommonUtils.getDisplayMetrics().heightPixels/2;
        cvLogin.setLayoutParams(layoutParams);

        layoutParams = cvRegister.getLayoutParams();
        layoutParams.width = CommonUtils.getDisplayMetrics().widthPixels*4/5;
        layoutParams.height = CommonUtils.getDisplayMetrics().heightPixels*7/12;
        cvRegister.setLayoutParams(layoutParams);

        layoutParams = loginRegisterSwitchView.getLayoutParams();
        layoutParams.width = CommonUtils.getDisplayMetrics().widthPixels*4/5;
        layoutParams.height = CommonUtils.getDisplayMetrics().heightPixels*7/12;
        loginRegisterSwitchView.setLayoutParams(layoutParams);

        // Centres the floating button on the login card's top-right corner by offsetting its
        // margins by half its own size. The listener is never removed, so the margins are
        // recomputed on every layout pass.
        btnSwitch.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnSwitch.getLayoutParams();
                lp.setMargins(cvLogin.getRight() - btnSwitch.getWidth() / 2, cvLogin.getTop() - btnSwitch.getHeight() / 2, 0, 0);
                btnSwitch.setLayoutParams(lp);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Any tap during a running animation is dropped, which keeps the chained animations from
        // being restarted midway.
        if(animator!=null&&animator.isRunning())return;
        switch (view.getId()){
            case R.id.btn_switch:
                // Switches only when the visible card still shows its submit button, so nothing
                // happens while a loading frame replaces the button.
                if((cvLogin.getVisibility()==View.VISIBLE&&btnLogin.getVisibility()==View.VISIBLE)||(cvRegister.getVisibility()==View.VISIBLE&&btnRegister.getVisibility()==View.VISIBLE)){
                    btnSwitch.setImageBitmap(null);
                    // The curve f(t) = a*t^2 + b*t passes through the origin, (cx, cy) and (bx,
                    // by); solving the two equations gives b first and then a. Example: login card
                    // 864x960 and button 168 wide give cx=-120, cy=-42, bx=-320, by=432, then
                    // b=10521600/7680000≈1.37 and a=(-42+164.4)/14400≈0.0085.
                    float cx=-cvLogin.getHeight()*1.0f/8;
                    float cy=-btnSwitch.getWidth()*1.0f/4;
                    float bx=-cvLogin.getHeight()*1.0f/3;
                    float by=cvLogin.getWidth()*1.0f/2;
                    // coefficients of the path x = a*y^2 + b*y through (cx, cy) and (bx, by)
                    float b = (float) ((Math.pow(cx,2)*by-Math.pow(bx,2)*cy)/(Math.pow(cx,2)*bx-Math.pow(bx,2)*cx));
                    float a = (float) ((cy-b*cx)/Math.pow(cx,2));

                    if(animator!=null&&animator.isRunning()){
                       animator.pause();
                    }
                    // The animated value runs from 0 to bx, so translationY grows to a third of
                    // the card height and translationX reaches -by, half the card width to the
                    // left. The last tenth never runs, because at 90% control passes to the switch
                    // view.
                    animator = ValueAnimator.ofFloat(0,-cvLogin.getHeight()*1.0f/3).setDuration(200);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        // Several frames can report a fraction of 0.9 or more; this flag makes the
                        // enter animation start only once.
                        private boolean animating;
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                float value = valueAnimator.getAnimatedFraction();
                                if(value>=0.9f){
                                    if(animating)return;
                                    loginRegisterSwitchView.setVisibility(View.VISIBLE);
                                    // The start point places the button's centre in the switch
                                    // view's coordinates: the login card's right edge plus the
                                    // button's horizontal shift, and half the height difference
                                    // between the two cards plus its vertical shift. The target
                                    // radius is the register card's half-diagonal, about 707 for
                                    // 864x1120 (integer halves 432 and 560).
                                    loginRegisterSwitchView.setListener(LoginRegisterActivity.this).setStartPoint(cvLogin.getWidth()+btnSwitch.getTranslationX(),(cvRegister.getHeight()-cvLogin.getHeight())/2+btnSwitch.getTranslationY())
                                            .setInitRadius(Math.min(btnSwitch.getWidth(),btnSwitch.getHeight())*(btnSwitch.getScaleX()+1)/2).setDesRadius((float) Math.sqrt(Math.pow(cvRegister.getWidth()/2,2)+Math.pow(cvRegister.getHeight()/2,2))).startEnterAnimation();
                                    btnSwitch.setVisibility(View.INVISIBLE);
                                    animating = true;
                                }else {
                                    // Scales the button from 1 up to 2.8 at the 0.9 fraction,
                                    // where this branch stops.
                                    btnSwitch.setScaleX(1+2*value);
                                    btnSwitch.setScaleY(1+2*value);
                                    btnSwitch.setTranslationY(-(float) valueAnimator.getAnimatedValue());
                                    btnSwitch.setTranslationX((float) (-(a*Math.pow((float)valueAnimator.getAnimatedValue(),2)+(b*((float)valueAnimator.getAnimatedValue())))));
                                }
                        }
                    });
                    animator.start();
                }
                break;
            case R.id.btn_login:
                startSubmitAnimation(true);
                break;
            case R.id.btn_register:
                // Registration needs READ_PHONE_STATE. Without it the tap only requests the
                // permission, and after it is granted a later tap starts the submit.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                }else {
                    startSubmitAnimation(false);
                }
                break;
            case R.id.iv_exit:
                // Acts only while the register button is visible, meaning the register card is
                // shown and not loading.
                if(btnRegister.getVisibility()==View.VISIBLE){
                    cvLogin.setVisibility(View.VISIBLE);
                    cvRegister.setVisibility(View.INVISIBLE);
                    loginRegisterSwitchView.setAlpha(1f);
                    loginRegisterSwitchView.setVisibility(View.VISIBLE);
                    // Shows the overlay opaque over the register card and shrinks a circle centred
                    // on the card from the distance to its farthest corner down to 0.
                    loginRegisterSwitchView.setStartPoint(cvRegister.getWidth()/2,cvRegister.getHeight()/2).setInitRadius(getMaxRadiusOfRegisterLayout(cvRegister.getWidth() / 2, cvRegister.getHeight() / 2)).setDesRadius(0).startExitAnimation();
                }
                break;
        }
    }

    /**
     * Runs in two chained stages: the button's width collapses to the loading frame's width over
     * 300 ms, then the frame pops from 0.8 to 1 with an overshoot over 1 s. The presenter is
     * called only after the second stage ends.
     */
    private void startSubmitAnimation(final boolean login){
        if(animator!=null&&animator.isRunning()){
            animator.pause();
        }
        ((GradientDrawable)(login?flLoginLoading:flRegisterLoading).getBackground()).setColor(login? ColorUtils.getColorPrimary():Color.WHITE);
        Button btn = login?btnLogin:btnRegister;
        btn.setText("");
        // The end scale is the width ratio. For example, a 600-pixel button and a 150-pixel
        // loading frame give scaleX 1 to 0.25.
        animator = ValueAnimator.ofFloat(1,(login?flLoginLoading.getWidth():flRegisterLoading.getWidth())*1.0f/btn.getWidth()).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Button btn = login?btnLogin:btnRegister;
                btn.setScaleX((float)valueAnimator.getAnimatedValue());
            }
        });
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                (login?btnLogin:btnRegister).setVisibility(View.INVISIBLE);
                (login?flLoginLoading:flRegisterLoading).setVisibility(View.VISIBLE);
                // Once this stage ends the animator stops blocking taps, but the hidden buttons
                // and the visibility check on the switch still keep the screen inert while the
                // request runs.
                animator = ValueAnimator.ofFloat(0.8f,1).setDuration(1000);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        (login?flLoginLoading:flRegisterLoading).setScaleX((float)valueAnimator.getAnimatedValue());
                        (login?flLoginLoading:flRegisterLoading).setScaleY((float)valueAnimator.getAnimatedValue());
                    }
                });
                animator.setInterpolator(new OvershootInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if(login){
                            loginOrRegisterPresenter.login();
                        }else {
                            loginOrRegisterPresenter.register();
                        }
                    }
                });
                animator.start();
            }
        });
        animator.start();
    }
    /**
     * Reverses startSubmitAnimation: the loading frame shrinks from 1 to 0 over 200 ms, then the
     * button reappears at the frame's width ratio and widens back to scale 1 over 300 ms.
     */
    private void startExitAnimation(final boolean login){
        if(animator!=null&&animator.isRunning()){
            animator.pause();
        }
        animator = ValueAnimator.ofFloat(1,0).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                (login?flLoginLoading:flRegisterLoading).setScaleX((float)valueAnimator.getAnimatedValue());
                (login?flLoginLoading:flRegisterLoading).setScaleY((float)valueAnimator.getAnimatedValue());
            }
        });
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                (login?btnLogin:btnRegister).setVisibility(View.VISIBLE);
                (login?flLoginLoading:flRegisterLoading).setVisibility(View.INVISIBLE);
                // The widths are read after the button becomes visible again, and the ratio
                // mirrors the end value used in startSubmitAnimation.
                animator = ValueAnimator.ofFloat((login?flLoginLoading:flRegisterLoading).getWidth()*1.0f/(login?btnLogin:btnRegister).getWidth(),1).setDuration(300);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        (login?btnLogin:btnRegister).setScaleX((float)valueAnimator.getAnimatedValue());
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The label is restored only after the widening ends, because the submit
                        // animation cleared it.
                        if(login){
                            btnLogin.setText("开始");
                        }else {
                            btnRegister.setText("完成");
                        }
                    }
                });
                animator.setInterpolator(new AccelerateInterpolator());
                animator.start();
            }
        });
        animator.start();
    }

    /**
     * Returns the distance from (x, y) to the farthest corner of the register card, so a circle of
     * that radius around the point covers the whole card. From the centre (432, 560) all four
     * distances equal about 707.3; from (0, 0) it is the full diagonal.
     */
    private float getMaxRadiusOfRegisterLayout(float x,float y){
        float s1 = (float) Math.sqrt(Math.pow(x,2)+Math.pow(y,2));
        float s2= (float) Math.sqrt(Math.pow(x,2)+Math.pow(cvRegister.getHeight()-y,2));
        float s3 = (float) Math.sqrt(Math.pow(cvRegister.getWidth()-x,2)+Math.pow(y,2));
        float s4 = (float) Math.sqrt(Math.pow(cvRegister.getWidth()-x,2)+Math.pow(cvRegister.getHeight()-y,2));
        return Math.max(Math.max(Math.max(s1, s2), s3), s4);
    }

    @Override
    public void onAnimating(boolean isUp,float value) {
        if(isUp){
            // The circle has fully covered the area: the register card replaces the login card,
            // and the overlay fades out over 200 ms.
            if(value==1&&cvRegister.getVisibility()==View.INVISIBLE){
                cvLogin.setVisibility(View.INVISIBLE);
                cvRegister.setVisibility(View.VISIBLE);

                // The button's path animation may still be in its final tenth; ending it frees the
                // shared field for the fade.
                if(animator!=null&&animator.isRunning()){
                    animator.end();
                }
                animator = ValueAnimator.ofFloat(1,0).setDuration(200);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        loginRegisterSwitchView.setAlpha((float)valueAnimator.getAnimatedValue());
                        // On the last frame the animated value is exactly the end value 0, which
                        // hides the overlay once the fade completes.
                        if((float)valueAnimator.getAnimatedValue()==0){
                            loginRegisterSwitchView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                animator.start();
            }
        }else {
            // The exit circle has closed: the button is moved back to its corner with its icon
            // restored and pops from scale 0 to 1, undoing the 2.8 scale left by the switch.
            if(value==1&&btnSwitch.getVisibility()==View.INVISIBLE){
                loginRegisterSwitchView.setVisibility(View.GONE);
                btnSwitch.setTranslationX(0);
                btnSwitch.setTranslationY(0);
                btnSwitch.setImageResource(R.drawable.add);
                btnSwitch.setVisibility(View.VISIBLE);

                animator = ValueAnimator.ofFloat(0,1).setDuration(150);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        btnSwitch.setScaleY((float)valueAnimator.getAnimatedValue());
                        btnSwitch.setScaleX((float)valueAnimator.getAnimatedValue());
                    }
                });
                animator.start();
            }
        }
    }

    /**
     * The getters return the current field text on each call, so the presenter sees whatever was
     * typed at request time.
     */
    @Override
    public String getLoginAccount() {
        return etAccount.getText().toString();
    }

    @Override
    public String getLoginPassword() {
        return etPassword.getText().toString();
    }

    @Override
    public String getRegisterAccount() {
        return etRegisterAccount.getText().toString();
    }

    @Override
    public String getRegisterPassword() {
        return etRegisterPassword.getText().toString();
    }

    @Override
    public String getRegisterRepeatPassword() {
        return etRegisterRepeatPassword.getText().toString();
    }
    @Override
    public void loginIng() {

    }
    @Override
    public void loginSucceed(UserAccount account) {
        returnResult(account);
        ToastUtil.toast("登陆成功",Toast.LENGTH_LONG);
    }
    /**
     * Shared by both success paths: it stores the account on the application, sends a local
     * broadcast with action "login" even after a registration, reports RESULT_OK and finishes.
     */
    private void returnResult(UserAccount account){
        MyApplication.getApplication().setUserAccount(account);
        Intent intent = new Intent("com.example.xf.flag.update_data");
        intent.putExtra("action","login");
        LocalBroadcastManager.getInstance(MyApplication.getApplication()).sendBroadcast(intent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void loginFailed() {
        // Only the animation is reversed here; no message is shown on this path.
        startExitAnimation(true);
    }

    @Override
    public void toastMessage(String message) {
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void registerSucceed(UserAccount account) {
        returnResult(account);
        ToastUtil.toast("注册成功",Toast.LENGTH_LONG);
    }

    @Override
    public void registerFailed(String errorMsg) {
        Toast.makeText(this,errorMsg,Toast.LENGTH_SHORT).show();
        // Shows the presenter's error text, then brings the register button back so the user can
        // retry.
        startExitAnimation(false);
    }
    @Override
    public void snackMessage(String message) {

    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the activity's own teardown.
        loginOrRegisterPresenter.onDestory();
        super.onDestroy();
    }
}
