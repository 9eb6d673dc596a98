/*
 * Shows one image full-screen, loaded by Glide from the "image_path" extra, behind a transparent
 * status bar and action bar. Tapping the image or the up button closes the screen.
 */
package com.example.xf.flag.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.bumptech.glide.Glide;
import com.example.xf.flag.R;
import com.example.xf.flag.widget.ScaleImageView;

/**
 * 图片查看界面
 */
public class ImageDisplayActivity extends ThemeActivity implements View.OnClickListener{

    private ScaleImageView ivContent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_display_layout);
        // Lets the layout extend under the status bar, which is then made transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setDisplayHomeAsUpEnabled(true);
        initView();
        initEvent();
        initIntent();

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

    /**
     * 初始化控件
     */
    private void initView() {
        ivContent = (ScaleImageView)findViewById(R.id.iv_content);
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        ivContent.setOnClickListener(this);
    }

    /**
     * 初始化intent
     */
    private void initIntent() {
        Intent intent = getIntent();
        String imagePath = intent.getStringExtra("image_path");
        // dontAnimate shows the image without Glide's fade.
        Glide.with(this).load(imagePath).dontAnimate().into(ivContent);
        ivContent.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only a tap on the image itself closes the viewer.
        if(view == ivContent){
            finish();
        }
    }
}
