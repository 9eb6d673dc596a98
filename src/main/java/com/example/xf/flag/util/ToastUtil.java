/*
 * Reuses one Toast so a new message replaces the current text and duration instead of queuing
 * another toast.
 */
package com.example.xf.flag.util;

import android.widget.Toast;

import com.example.xf.flag.activity.MyApplication;

public class ToastUtil {

    public static Toast toast;

    public static void toast(String message, int length) {
        if (toast == null) {
            toast = Toast.makeText(MyApplication.getApplication(), message, length);
        }
        toast.setDuration(length);
        toast.setText(message);
        toast.show();
    }
}
