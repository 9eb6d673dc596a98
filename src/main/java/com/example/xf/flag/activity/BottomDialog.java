/*
 * A dialog that shows a caller-supplied view pinned to the bottom of the screen, full width and as
 * tall as its content. One cancelable flag governs dismissal by both the back key and an outside
 * touch. performAnimation opts into the BottomDialog_Animation window animation.
 */
package com.example.xf.flag.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.example.xf.flag.R;

/**
 * 描述：  底部弹出的Dialog
 */
public class BottomDialog extends Dialog {
    private boolean iscancelable;
    private boolean performAnimation;
    private View view;

    public BottomDialog(Context context, View view, boolean iscancelable, boolean performAnimation) {
        super(context, R.style.MyDialog);
        this.view = view;
        this.iscancelable = iscancelable;
        this.performAnimation = performAnimation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(view);
        setCancelable(iscancelable);
        setCanceledOnTouchOutside(iscancelable);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        // MATCH_PARENT replaces the default dialog width, so the view spans the whole screen.
        params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        if(performAnimation){
            getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        }
    }
}
