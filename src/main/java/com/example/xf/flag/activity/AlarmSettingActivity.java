/*
 * Edits the alarm settings of a FlagInfo passed in the starting intent and returns the edited
 * object to the caller. initView binds the widgets, initEvent attaches listeners, and initIntent
 * fills the widgets from the FlagInfo. Switch clicks write into the FlagInfo at once. The two
 * number fields are read only when the finish menu item is pressed. The interval unit comes from a
 * list popup whose arrow icon turns half a circle on each open and each close. A repeat count that
 * is empty or 1 locks the interval inputs and forces the interval to 0.
 */
package com.example.xf.flag.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xf.flag.R;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.util.ToastUtil;

/**
 * 描述：闹钟设置界面
 */

public class AlarmSettingActivity extends ThemeActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher{
    private LinearLayout llIntervalUnit;
    private TextView tvIntervalUnit;
    private ImageView ivIntervalUnit;
    private SwitchCompat scPopAlarmLayout, scSendNotification, scVbrate, scRing;
    private EditText etRepeatCount, etInterval;

    /**
     * The FlagInfo being edited. It is the same object sent back in the result, so switch clicks
     * change the returned data directly.
     */
    private FlagInfo flagInfo;
    private ListPopupWindow popupWindow;
    /**
     * The last arrow rotation started. It is kept so a running one can be ended before the next
     * one begins.
     */
    private ObjectAnimator animator;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.alarm_setting_layout);

        // Order matters: views must be found before listeners attach, and the watcher on
        // etRepeatCount must be in place before initIntent sets its text, so the interval lock is
        // applied to the loaded count.
        initView();
        initEvent();
        initIntent();
    }

    private void initView() {
        llIntervalUnit = (LinearLayout) findViewById(R.id.ll_interval_unit);
        tvIntervalUnit = (TextView) findViewById(R.id.tv_interval_unit);
        ivIntervalUnit = (ImageView) findViewById(R.id.iv_interval_unit);
        etRepeatCount = (EditText) findViewById(R.id.et_repeat_count);
        etInterval = (EditText) findViewById(R.id.et_interval);
        scPopAlarmLayout = (SwitchCompat) findViewById(R.id.sc_pop_alarm_layout);
        scSendNotification = (SwitchCompat) findViewById(R.id.sc_send_notification);
        scVbrate = (SwitchCompat) findViewById(R.id.sc_vbrate);
        scRing = (SwitchCompat) findViewById(R.id.sc_ring);
    }

    private void initEvent() {
        llIntervalUnit.setOnClickListener(this);
        etRepeatCount.addTextChangedListener(this);
        scPopAlarmLayout.setOnClickListener(this);
        scSendNotification.setOnClickListener(this);
        scVbrate.setOnClickListener(this);
        scRing.setOnClickListener(this);
    }

    private void initIntent() {
        // Callers must pass a FlagInfo under "flaginfo", because every line below dereferences it.
        flagInfo = (FlagInfo) getIntent().getSerializableExtra("flaginfo");

        // Setting this text fires afterTextChanged. For a count of 1 that writes "0" into
        // etInterval, and the next line then replaces it with an empty field when the stored
        // interval is 0.
        etRepeatCount.setText(""+flagInfo.getRepeatCount());
        etRepeatCount.requestFocus();

        etInterval.setText(flagInfo.getTimeInterval() == 0 ? "" : ""+flagInfo.getTimeInterval());
        // getTimeUnit is used as an index into interval_units, so it must lie within that array's
        // bounds.
        tvIntervalUnit.setText(getResources().getStringArray(R.array.interval_units)[flagInfo.getTimeUnit()]);
        scPopAlarmLayout.setChecked(flagInfo.isPopAlarmLayout());
        scSendNotification.setChecked(flagInfo.isSendNotification());
        scVbrate.setChecked(flagInfo.isVibrate());
        scRing.setChecked(flagInfo.isRing());
        // Applies the vibrate/ring enabling rule to the loaded values.
        toggleState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alarm_setting_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.finish:
                Intent intent = new Intent();
                // Prefixing "0" turns an empty field into "0" instead of a parse failure: ""
                // parses to 0, and "12" becomes "012", which parses to 12.
                flagInfo.setRepeatCount(Integer.valueOf("0" + etRepeatCount.getText().toString()));
                flagInfo.setTimeInterval(Integer.valueOf("0" + etInterval.getText().toString()));
                intent.putExtra("flaginfo", flagInfo);
                // The edited FlagInfo goes back under the same "flaginfo" key it arrived with.
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        return true;
    }

    /**
     * Vibrate and ring stay selectable only while the alarm either pops its layout or sends a
     * notification. With both off they are disabled, but their stored values are left unchanged.
     */
    private void toggleState(){
        if(!flagInfo.isPopAlarmLayout() && !flagInfo.isSendNotification()){
            scVbrate.setEnabled(false);
            scRing.setEnabled(false);
        }else {
            scVbrate.setEnabled(true);
            scRing.setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_interval_unit:
                showListPopWindow(view, getResources().getStringArray(R.array.interval_units));
                break;
            case R.id.sc_pop_alarm_layout:
                // The SwitchCompat has already flipped when the click arrives, so isChecked gives
                // the new state.
                flagInfo.setPopAlarmLayout(scPopAlarmLayout.isChecked());
                toggleState();
                break;
            case R.id.sc_send_notification:
                flagInfo.setSendNotification(scSendNotification.isChecked());
                toggleState();
                break;
            case R.id.sc_vbrate:
                flagInfo.setVibrate(scVbrate.isChecked());
                break;
            case R.id.sc_ring:
                flagInfo.setRing(scRing.isChecked());
                break;
        }
    }

    private void showListPopWindow(View anchorView, String[] options) {
        // Ending a running animation jumps it to its end angle, so the rotation below always
        // starts from a whole half-turn. For example, 0 to 180 on open, then 180 to 360 on
        // dismiss.
        if(animator != null && animator.isRunning()){
            animator.end();
        }
        rotateView(ivIntervalUnit, ivIntervalUnit.getRotation(), ivIntervalUnit.getRotation() + 180, 200);

        // The popup is built once and reused. Its adapter, anchor and listeners are set again on
        // every show.
        if(popupWindow == null){
            popupWindow = new ListPopupWindow(this);
            popupWindow.setWidth(300);
            popupWindow.setModal(true);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);
        popupWindow.setAdapter(adapter);
        popupWindow.setAnchorView(anchorView);
        popupWindow.setOnItemClickListener(this);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(animator != null && animator.isRunning()){
                    animator.end();
                }
                // Closing turns the arrow another 180 degrees in the same direction, which brings
                // it back to its original look.
                rotateView(ivIntervalUnit, ivIntervalUnit.getRotation(), 180 + ivIntervalUnit.getRotation(), 200);
            }
        });
        popupWindow.show();
    }

    private void rotateView(View view, float start, float end, long duration){
        animator = ObjectAnimator.ofFloat(view, "rotation", start, end);
        animator.setDuration(duration);
        animator.start();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        tvIntervalUnit.setText(getResources().getStringArray(R.array.interval_units)[i]);
        // The list position is stored as the unit index, the same form initIntent reads back.
        flagInfo.setTimeUnit(i);
        popupWindow.dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // A count of "0" is rejected by clearing the field. That setText calls this method again
        // with empty text, which takes the else branch and locks the interval.
        if("0".equals(editable.toString())){
            ToastUtil.toast("至少为1次!", Toast.LENGTH_SHORT);
            etRepeatCount.setText("");
        }else {
            // noRepeat is true when the count is empty or "1". In that case the interval field and
            // unit picker are disabled and the interval becomes "0". For 2 or more, both are
            // enabled again and the interval text is kept.
            boolean noRepeat = "1".equals(editable.toString()) || TextUtils.isEmpty(editable.toString());
            etInterval.setEnabled(!noRepeat);
            llIntervalUnit.setEnabled(!noRepeat);
            if(noRepeat){
                etInterval.setText("0");
            }
        }
    }
}
