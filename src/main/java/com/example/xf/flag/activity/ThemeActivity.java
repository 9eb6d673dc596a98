/*
 * Applies the theme chosen in preferences before the base activity is created, so every subclass
 * starts with that style.
 */
package com.example.xf.flag.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.example.xf.flag.R;
import com.example.xf.flag.util.CommonUtils;

/**
 * 描述：按设置的主题(selected_theme)显示的Activity基类
 */
public class ThemeActivity extends BaseActivity {

    /**
     * Indexed by the selected_theme preference, which defaults to 0 and must stay within 0 to 7,
     * or the lookup throws.
     */
    private static final int[] THEMES = {R.style.AppTheme, R.style.AppTheme1, R.style.AppTheme2,
            R.style.AppTheme3, R.style.AppTheme4, R.style.AppTheme5, R.style.AppTheme6, R.style.AppTheme7};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // 主题要在super.onCreate之前设置
        setTheme(THEMES[(int) CommonUtils.getPreference("selected_theme", "Int", 0)]);
        super.onCreate(savedInstanceState);
    }
}
