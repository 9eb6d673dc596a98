/*
 * Stand-in for Android-PickerView: the platform's date and time dialogs are shown instead
 * (not the real library). Receives the picked date and time.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {

    void onTimeSelect(Date date, View v);
}
