/*
 * Holds app-wide helpers that all reach the Application's resources or context. They cover unit
 * conversion between dp, sp and pixels, typed reads and writes of one private SharedPreferences
 * file named "flag", a single-field text input dialog, and an MD5 hex digest. Preference reads and
 * writes choose the typed accessor from a type string, so callers must use the same string and
 * boxed type on both sides.
 */
package com.example.xf.flag.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.example.xf.flag.R;
import com.example.xf.flag.activity.MyApplication;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    /**
     * Returns the exact scaled value, whereas the sp helpers round.
     */
    public static float dpToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, MyApplication.getApplication().getResources().getDisplayMetrics());
    }

    public static float spToPixel(float sp) {
        // Adding 0.5 and casting rounds a positive result to the nearest whole pixel, returned as
        // a float. For example, 14 sp at scaledDensity 2.75 is 38.5, plus 0.5 is 39.
        return  (int) (sp*MyApplication.getApplication().getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static float pixelToSp(float px) {
        // Uses the same rounding in reverse: 39 px at 2.75 gives 14.18, which rounds to 14.
        return (int) (px / MyApplication.getApplication().getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return MyApplication.getApplication().getResources().getDisplayMetrics();
    }

    /**
     * type must be exactly "String", "Int", "Float", "Long" or "Boolean". value must be the
     * matching boxed type or the cast throws ClassCastException, as when a Long is passed with
     * "Int". Any other type string stores nothing.
     */
    public static void savePreference(String key, String type, Object value) {
        SharedPreferences mPerferences = MyApplication.getApplication().getSharedPreferences("flag",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPerferences.edit();
        if ("String".equals(type)) {
            editor.putString(key, (String) value);
        }
        else if ("Int".equals(type)) {
            editor.putInt(key,(Integer)value);
        }
        else if ("Float".equals(type)) {
            editor.putFloat(key,(Float) value);
        }
        else if ("Long".equals(type)) {
            editor.putLong(key,(Long) value);
        }
        else if ("Boolean".equals(type)) {
            editor.putBoolean(key,(Boolean)value);
        }
        // apply updates the in-memory values at once and writes to disk asynchronously, so a later
        // getPreference already sees the value.
        editor.apply();
    }


    /**
     * Uses the same type strings as savePreference, and defValue must match the type. For an
     * unknown type string, a new plain Object is returned rather than defValue.
     */
    public static Object getPreference(String key, String type, Object defValue) {
        SharedPreferences mPerferences = MyApplication.getApplication().getSharedPreferences("flag",Context.MODE_PRIVATE);
        Object result = new Object();
        if ("String".equals(type)) {
            result =  mPerferences.getString(key, (String) defValue);
        }
        else if ("Int".equals(type)) {
            result = mPerferences.getInt(key,(Integer)defValue);
        }
        else if ("Float".equals(type)) {
            result = mPerferences.getFloat(key,(Float)defValue);
        }
        else if ("Long".equals(type)) {
            result = mPerferences.getLong(key,(Long)defValue);
        }
        else if ("Boolean".equals(type)) {
                result = mPerferences.getBoolean(key,(Boolean) defValue);
        }
        return result;
    }

    /**
     * value pre-fills the field. listener may be null; otherwise it receives the dialog and the
     * current text on each confirm press.
     */
    public static void showInputDialog(Context context, String title, String value, final OnInputListener listener) {
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.input_dialog_layout, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.et_input);
        editText.setText(value);
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton("确定",null)
                .show();
        // getButton returns the button only after the dialog is shown, which is why this call must
        // follow show().
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFinishEdit(alertDialog, editText.getText().toString());
                }
            }
        });
        Window dialogWindow = alertDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Fixes the window height at 225 dp, converted to pixels.
        lp.height = (int)dpToPixel(225);
        dialogWindow.setAttributes(lp);
        // Focusing the field and forcing the soft input visible opens the keyboard together with
        // the dialog.
        editText.requestFocus();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    public interface OnInputListener {

        void onFinishEdit(Dialog dialog, String s);

    }

    /**
     * Hashes the bytes of inputStr in the platform default charset. BigInteger(1, ...) reads the
     * digest as positive, and toString(16) drops leading zeros, so the hex can be shorter than 32
     * characters. Returns null if MD5 is unavailable.
     */
    public static String makeMD5(String inputStr) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(inputStr.getBytes());
            byte[] digest = md.digest();
            result = new BigInteger(1,digest).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

}
