/*
 * Stand-in for Android-PickerView: the platform's date and time dialogs are shown instead
 * (not the real library). show() opens a DatePickerDialog (when year, month or day is picked),
 * then a 24-hour TimePickerDialog (when hour or minute is picked), and hands the result to
 * the listener (seconds 0, no view).
 */
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {

    private final Context context;
    private final OnTimeSelectListener listener;
    private final boolean[] type;
    private final Calendar date;
    private final boolean outSideCancelable;

    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, Calendar date,
                          boolean outSideCancelable) {
        this.context = context;
        this.listener = listener;
        this.type = type;
        this.date = date;
        this.outSideCancelable = outSideCancelable;
    }

    public void show() {
        final Calendar picked = date != null ? (Calendar) date.clone() : Calendar.getInstance();
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        final boolean pickTime = isOn(3) || isOn(4);
        if (isOn(0) || isOn(1) || isOn(2)) {
            DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    picked.set(year, month, dayOfMonth);
                    if (pickTime) {
                        showTimeDialog(picked);
                    } else {
                        deliver(picked);
                    }
                }
            }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
            dialog.setCanceledOnTouchOutside(outSideCancelable);
            dialog.show();
        } else if (pickTime) {
            showTimeDialog(picked);
        } else {
            // With none of year, month, day, hour or minute enabled, the listener is called at
            // once and no dialog is shown.
            deliver(picked);
        }
    }

    private void showTimeDialog(final Calendar picked) {
        TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                picked.set(Calendar.MINUTE, minute);
                deliver(picked);
            }
        }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), true);
        dialog.setCanceledOnTouchOutside(outSideCancelable);
        dialog.show();
    }

    private void deliver(Calendar picked) {
        if (listener != null) {
            listener.onTimeSelect(picked.getTime(), null);
        }
    }

    private boolean isOn(int index) {
        return type != null && type.length > index && type[index];
    }
}
