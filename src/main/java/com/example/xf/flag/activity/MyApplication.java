/*
 * Holds app-wide state for the process. onCreate stores the instance in a static field, records
 * the starting font scale density, initialises Bmob and reloads the saved account from
 * preferences. Other code reads this state through the static getApplication, which returns null
 * until onCreate has run.
 */
package com.example.xf.flag.activity;

import android.app.Application;
import android.os.StrictMode;
import android.text.TextUtils;

import com.example.xf.flag.bean.UserAccount;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.util.CommonUtils;

import cn.bmob.v3.Bmob;

/**
 * 描述：应用的Application, 保存全局的实例、原始字体缩放密度和登陆的账号
 */
public class MyApplication extends Application {

    private static MyApplication application;
    private float scaleDensity; // 系统原始的字体缩放密度
    private UserAccount userAccount; // 当前登陆的账号, 为null表示没有登陆

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // Read once at start, so later changes to the display metrics do not update this copy.
        scaleDensity = getResources().getDisplayMetrics().scaledDensity;
        Bmob.initialize(this, Constants.APPLICATION_ID);
        // 分享截图、拍照和安装包都用file://的Uri传给其它应用
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // 恢复上次登陆的账号
        String account = (String) CommonUtils.getPreference("account", "String", null);
        // A login is restored only when the saved account is non-empty; the password is used as
        // stored and is null when no password value was saved.
        if (!TextUtils.isEmpty(account)) {
            userAccount = new UserAccount(account, (String) CommonUtils.getPreference("password", "String", null));
        }
    }

    public static MyApplication getApplication() {
        return application;
    }

    public float getScaleDensity() {
        return scaleDensity;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    /**
     * Changes only the in-memory login; nothing here writes the preferences.
     */
    public void setUserAccount(UserAccount userAccount) {
        this.userAccount = userAccount;
    }
}
