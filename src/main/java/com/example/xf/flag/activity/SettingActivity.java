/*
 * A settings screen that loads stored preferences into its switches, labels and choice dialogs,
 * and writes each change back as soon as it is made. Other screens are told to refresh through
 * local broadcasts that share one intent action and differ in an "action" extra. One onClick
 * dispatches on view id, and each dialog is built on first use and then reused. Work that needs
 * storage permission or another screen runs through request codes, which
 * onRequestPermissionsResult and onActivityResult route back to the same step. Backup and restore
 * go through two IFileModel instances; their result callbacks at the end close the shared loading
 * dialog and report the outcome.
 */
package com.example.xf.flag.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xf.flag.R;
import com.example.xf.flag.adapter.ThemeAdapter;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.model.CloudBackupFileModelImp;
import com.example.xf.flag.model.IFileModel;
import com.example.xf.flag.model.LocalBackupFileModelImp;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.FileUtils;
import com.example.xf.flag.util.ImageUtils;
import com.example.xf.flag.util.PhotoUtils;
import com.example.xf.flag.util.ToastUtil;

import java.io.File;
import java.util.List;

/**
 * Also acts as the result listener for both backup models, so their completion calls arrive in the
 * on...Finished methods below.
 */
public class SettingActivity extends ThemeActivity implements View.OnClickListener, LocalBackupFileModelImp.OnResultListener,CloudBackupFileModelImp.OnResultListener{

    /**
     * All of these start as null and are created the first time they are needed, so their
     * listeners keep whatever values they captured at that moment.
     */
    private AlertDialog alertDialogSetTimeAxis,alertDialogSetFlagCardShowMode,alertDialogSetVibrateStrategy,
            alertDialogBackupOptions,alertDialogRestoreOptions,alertDialogInsureBackupToCloud,alertDialogRestoreCloud
            ,loadingDialog,alertDialogSetTheme,alertDialogSetTextSize;
    /**
     * Taken from the application context rather than this activity, so the broadcasts do not
     * depend on this screen staying alive.
     */
    private LocalBroadcastManager localBroadcastManager;
    private TextView tvPassword,tvBackup,tvRestore,tvSetFlagCardShowMode,tvProgress,tvPreviewText,tvTextSize
            ,tvSetRingtone,tvSetVibrateStrategy,tvAbout,tvSupportAuthor,tvSpaceManage,tvSetTimeAxis;
    private SwitchCompat scOpenWallpaper,scScreenOn,scAlarmNoConfirmedAgain,scJustVibrateWhenSecret,scAutoBackup;
    private LinearLayout llSetMainWallpaper,llSetFlagCardShowMode,llSetRingtone,llSetVibrateStrategy,llSetTheme
            ,llSetTextSize,llSetTimeAxis;
    private SeekBar sbAdjustTextSize;
    /**
     * localBackupFileModel is created in initView. cloudBackFileMode stays null until a cloud
     * backup or restore is confirmed, and that one instance then serves both.
     */
    private IFileModel localBackupFileModel,cloudBackFileMode;
    /**
     * initScaledDensity is the application's base density and finalScaledDensity is the saved one.
     * changedScaledDensity is the value under the seek bar, and it is saved only when the user
     * confirms. initTextSize is the preview text size divided by the saved density.
     */
    private float initScaledDensity,finalScaledDensity,changedScaledDensity,initTextSize;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
        initEvent();
        initInfo();
    }

    private void initView() {
        tvTextSize = (TextView) findViewById(R.id.tv_text_size);
        tvSetTimeAxis = (TextView) findViewById(R.id.tv_set_time_axis);
        tvSetFlagCardShowMode = (TextView) findViewById(R.id.tv_set_flag_card_show_mode);
        tvSetRingtone = (TextView) findViewById(R.id.tv_set_ringtone);
        tvSetVibrateStrategy = (TextView) findViewById(R.id.tv_set_vibrate_strategy);
        tvPassword = (TextView) findViewById(R.id.tv_password);
        tvBackup = (TextView) findViewById(R.id.tv_backup);
        tvRestore = (TextView) findViewById(R.id.tv_restore);
        tvSpaceManage = (TextView) findViewById(R.id.tv_space_manage);
        tvSupportAuthor = (TextView) findViewById(R.id.tv_support_author);
        tvAbout = (TextView) findViewById(R.id.tv_about);
        llSetTheme  = (LinearLayout) findViewById(R.id.ll_set_theme);
        llSetTextSize = (LinearLayout) findViewById(R.id.ll_set_text_size);
        llSetMainWallpaper = (LinearLayout) findViewById(R.id.ll_set_main_wallpaper);
        llSetTimeAxis = (LinearLayout) findViewById(R.id.ll_set_time_axis);
        llSetFlagCardShowMode = (LinearLayout) findViewById(R.id.ll_set_flag_card_show_mode);
        llSetRingtone = (LinearLayout) findViewById(R.id.ll_set_ringtone);
        llSetVibrateStrategy = (LinearLayout) findViewById(R.id.ll_set_vibrate_strategy);
        scOpenWallpaper = (SwitchCompat) findViewById(R.id.sc_open_main_wallpaper);
        scScreenOn = (SwitchCompat) findViewById(R.id.sc_screen_on);
        scAlarmNoConfirmedAgain = (SwitchCompat) findViewById(R.id.sc_alarm_no_confirmed_again);
        scJustVibrateWhenSecret = (SwitchCompat) findViewById(R.id.sc_just_vibrate_when_secret);
        scAutoBackup = (SwitchCompat) findViewById(R.id.sc_auto_backup);
        // Receives this activity, which implements LocalBackupFileModelImp.OnResultListener.
        localBackupFileModel = new LocalBackupFileModelImp(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getApplication());
        initScaledDensity = MyApplication.getApplication().getScaleDensity();
        // With no saved value, the default is initScaledDensity, so the ratio shown in initInfo
        // starts at 1.0.
        finalScaledDensity  = (float) CommonUtils.getPreference("changed_scaled_density","Float",initScaledDensity);
    }

    private void initEvent() {
        llSetTextSize.setOnClickListener(this);
        llSetTimeAxis.setOnClickListener(this);
        llSetMainWallpaper.setOnClickListener(this);
        llSetFlagCardShowMode.setOnClickListener(this);
        llSetRingtone.setOnClickListener(this);
        llSetVibrateStrategy.setOnClickListener(this);
        tvPassword.setOnClickListener(this);
        tvBackup.setOnClickListener(this);
        tvRestore.setOnClickListener(this);
        tvSpaceManage.setOnClickListener(this);
        tvSupportAuthor.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
        llSetTheme.setOnClickListener(this);
        scOpenWallpaper.setOnClickListener(this);
        scScreenOn.setOnClickListener(this);
        scAlarmNoConfirmedAgain.setOnClickListener(this);
        scJustVibrateWhenSecret.setOnClickListener(this);
        scAutoBackup.setOnClickListener(this);
    }

    private void initInfo() {
        // The ratio between the saved density and the base density, rounded to two decimals for
        // the label. For example, a ratio of 1.234 becomes round(123.4) = 123, which displays as
        // 1.23.
        float ratio = finalScaledDensity/initScaledDensity;
        tvTextSize.setText(Math.round(ratio*100)/100.0 + "倍");
        scOpenWallpaper.setChecked((boolean) CommonUtils.getPreference("if_open_main_paper","Boolean",false));
        scScreenOn.setChecked((boolean) CommonUtils.getPreference("if_screen_on_when_alarm","Boolean",false));
        scAlarmNoConfirmedAgain.setChecked((boolean) CommonUtils.getPreference("if_alarm_no_confirmed_again","Boolean",false));
        scJustVibrateWhenSecret.setChecked((boolean) CommonUtils.getPreference("if_just_vibrate_when_secret","Boolean",true));
        scAutoBackup.setChecked((boolean) CommonUtils.getPreference("if_auto_backup","Boolean",false));
        // Each stored integer is an index into a string array resource, so a saved value must stay
        // within that array's bounds. The time unit defaults to index 1, and the card mode and
        // vibrate strategy default to index 0.
        tvSetTimeAxis.setText(getResources().getStringArray(R.array.time_axis_units)[(int) CommonUtils.getPreference("selected_time_unit","Int",1)]);
        tvSetFlagCardShowMode.setText(getResources().getStringArray(R.array.flag_card_show_mode)[(int) CommonUtils.getPreference("flag_card_show_mode","Int",0)]);
        // A null ringtone preference makes getRingtoneName fall back to the device's default alarm
        // ringtone.
        tvSetRingtone.setText(getRingtoneName((String) CommonUtils.getPreference("selected_ringtone","String",null),RingtoneManager.TYPE_ALARM));
        tvSetVibrateStrategy.setText(getResources().getStringArray(R.array.vibrate_strategy)[(int) CommonUtils.getPreference("vibrate_strategy","Int",0)]);
    }

    @Override
    public void onClick(View v) {
        // Every clickable row and switch set up in initEvent lands here. So do theme items with id
        // cv_theme, which are dispatched by the same switch.
        switch(v.getId()){
            case R.id.ll_set_main_wallpaper:
                // A wallpaper image is picked only while the wallpaper switch is on. When storage
                // permission is missing, request code 13 is used, and onRequestPermissionsResult
                // resumes with pickImage once the permission is granted.
                if(scOpenWallpaper.isChecked())
                    if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Constants.REQUEST_CODE_PICK_PAPER_IMAGE);
                    else
                        PhotoUtils.pickImage(this);
                break;
            case R.id.ll_set_time_axis:
                if(alertDialogSetTimeAxis == null){
                    // The dialog is built once with the choice saved then; the click handler
                    // compares against the value saved now.
                    final int defaultChoice = (int) CommonUtils.getPreference("selected_time_unit","Int",1);
                    alertDialogSetTimeAxis = new AlertDialog.Builder(this).setTitle("时间轴显示单位").setSingleChoiceItems(R.array.time_axis_units, defaultChoice, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking the item that matches the saved value only closes the
                            // dialog. Nothing is saved and no broadcast is sent.
                            if((int) CommonUtils.getPreference("selected_time_unit","Int",1) != which){
                                tvSetTimeAxis.setText(getResources().getStringArray(R.array.time_axis_units)[which]);
                                CommonUtils.savePreference("selected_time_unit","Int",which);
                                // Tells listeners that the time axis unit changed, so they can
                                // redraw with the new unit.
                                Intent intent = new Intent("com.example.xf.flag.update_data");
                                intent.putExtra("action","update_time_axis");
                                localBroadcastManager.sendBroadcast(intent);
                            }
                            dialog.dismiss();
                        }
                    }).create();
                }
                alertDialogSetTimeAxis.show();
                break;
            case R.id.ll_set_flag_card_show_mode:
                if(alertDialogSetFlagCardShowMode == null){
                    final int defaultChoice = (int) CommonUtils.getPreference("flag_card_show_mode", "Int", 0);
                    alertDialogSetFlagCardShowMode = new AlertDialog.Builder(this).setTitle("显示模式").setSingleChoiceItems(getResources().getStringArray(R.array.flag_card_show_mode), defaultChoice, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if((int) CommonUtils.getPreference("flag_card_show_mode", "Int", 0) != which){
                                CommonUtils.savePreference("flag_card_show_mode","Int",which);
                                tvSetFlagCardShowMode.setText(getResources().getStringArray(R.array.flag_card_show_mode)[which]);
                                Intent intent = new Intent("com.example.xf.flag.update_data");
                                intent.putExtra("action","update_show_mode");
                                localBroadcastManager.sendBroadcast(intent);
                            }
                            dialog.dismiss();
                        }
                    }).create();
                }
                alertDialogSetFlagCardShowMode.show();
                break;
            case R.id.sc_open_main_wallpaper:
                // The switch has already flipped by the time the click arrives, so isChecked()
                // returns the new state. The broadcast that follows lets the main screen show or
                // hide its wallpaper.
                CommonUtils.savePreference("if_open_main_paper","Boolean",scOpenWallpaper.isChecked());
                updateMainPaperState();
                break;
            case R.id.sc_screen_on:
                CommonUtils.savePreference("if_screen_on_when_alarm","Boolean",scScreenOn.isChecked());
                break;
            case R.id.ll_set_ringtone:
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALL);
                // An empty saved ringtone falls back to the default alarm URI, so the picker
                // always opens with a current selection. The chosen result comes back to
                // onActivityResult under code 6.
                String selectedUri = (String) CommonUtils.getPreference("selected_ringtone","String",null);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI
                        , Uri.parse(TextUtils.isEmpty(selectedUri)?RingtoneManager.getActualDefaultRingtoneUri(this,RingtoneManager.TYPE_ALARM).toString():selectedUri));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,"选择提醒铃声");
                startActivityForResult(intent,Constants.REQUEST_CODE_PICK_RINGTONE);
                break;
            case R.id.ll_set_vibrate_strategy:
                if(alertDialogSetVibrateStrategy == null){
                    // Unlike the other two choice dialogs, this handler saves whatever item is
                    // clicked and sends no broadcast.
                    int selectedItem = (int) CommonUtils.getPreference("vibrate_strategy","Int",0);
                    alertDialogSetVibrateStrategy = new AlertDialog.Builder(this).setTitle("震动策略")
                            .setSingleChoiceItems(getResources().getStringArray(R.array.vibrate_strategy), selectedItem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    tvSetVibrateStrategy.setText(getResources().getStringArray(R.array.vibrate_strategy)[which]);
                                    CommonUtils.savePreference("vibrate_strategy","Int",which);
                                    dialog.dismiss();
                                }
                            }).create();
                }
                alertDialogSetVibrateStrategy.show();
                break;
            case R.id.sc_alarm_no_confirmed_again:
                CommonUtils.savePreference("if_alarm_no_confirmed_again","Boolean",scAlarmNoConfirmedAgain.isChecked());
                break;
            case R.id.sc_just_vibrate_when_secret:
                CommonUtils.savePreference("if_just_vibrate_when_secret","Boolean",scJustVibrateWhenSecret.isChecked());
                break;
            case R.id.tv_password:
                // If a password is already saved, the gesture screen opens in verify mode (action
                // 8) with the old password. A successful verification returns under code 8, which
                // then opens the set mode (action 7). With no saved password, set mode opens
                // directly.
                String settedPassword = (String) CommonUtils.getPreference("setted_password", "String", null);
                intent = new Intent(this, GesturePasswordActivity.class);
                if (!TextUtils.isEmpty(settedPassword)){
                    intent.putExtra("action",Constants.REQUSET_CODE_VERIFY_PASSWORD);
                    intent.putExtra("setted_password",settedPassword);
                    startActivityForResult(intent,Constants.REQUSET_CODE_VERIFY_PASSWORD);
                }else {
                    intent.putExtra("action",Constants.REQUEST_CODE_SET_PASSWORD);
                    startActivityForResult(intent,Constants.REQUEST_CODE_SET_PASSWORD);
                }
                break;
            case R.id.tv_backup:
                // Backup and restore both need storage permission. Codes 11 and 12 let
                // onRequestPermissionsResult continue with startBackup or startRestore once the
                // permission is granted.
                if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Constants.REQUEST_CODE_BACKUP);
                else
                    startBackup();
                break;
            case R.id.tv_restore:
                if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Constants.REQUEST_CODE_RESTORE);
                else
                    startRestore();
                break;
            case R.id.tv_space_manage:
                startActivity(new Intent(this, SpaceCleanActivity.class));
                break;
            case R.id.tv_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.tv_support_author:
                startActivity(new Intent(this, SupportAuthorActivity.class));
                break;
            case R.id.ll_set_text_size:
                if(alertDialogSetTextSize == null){
                    // The dialog, preview text and seek bar are created together once. Later
                    // openings only reset the seek bar position and show the dialog again.
                    View textSizeAdjustLayout = LayoutInflater.from(this).inflate(R.layout.text_size_adjust_layout,null);
                    alertDialogSetTextSize = new AlertDialog.Builder(this).setView(textSizeAdjustLayout)
                            .setNegativeButton("重置",null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The value is saved before the restart sequence, so the new
                            // MainActivity that is started next can read it. Leaving with back or
                            // outside the dialog discards changedScaledDensity.
                            CommonUtils.savePreference("changed_scaled_density","Float",changedScaledDensity);
                            finishAllExcept(SettingActivity.this);
                            startActivity(new Intent(SettingActivity.this,MainActivity.class));
                            finish();
                        }
                    }).create();
                    tvPreviewText  = (TextView) textSizeAdjustLayout.findViewById(R.id.tv_preview_text);
                    // Turns the preview's pixel size back into units of the saved density, rounded
                    // by adding 0.5 and truncating. For example, 42 px at density 2.625 gives 16.0
                    // + 0.5, which truncates to 16.
                    initTextSize = (int) (tvPreviewText.getTextSize()/finalScaledDensity+0.5f);
                    sbAdjustTextSize  = (SeekBar) textSizeAdjustLayout.findViewById(R.id.sb_adjust_text_size);
                    sbAdjustTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Progress 50 maps to the base density. Each step away from 50 adds or
                            // removes 2% of it: progress 75 gives init × 1.5, and progress 25
                            // gives init × 0.5.
                            changedScaledDensity = initScaledDensity*(((progress-50)*1.0f/50)+1);
                            // The preview size is set in pixels from initTextSize and the pending
                            // density, rounded the same way. For example, 16 × 3.0 + 0.5 = 48.5,
                            // which truncates to 48 px.
                            tvPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (initTextSize*changedScaledDensity + 0.5f));
                            float ratio = changedScaledDensity/initScaledDensity;
                            // The dialog title shows the scale factor rounded to two decimals, in
                            // the same way as the label in initInfo.
                            alertDialogSetTextSize.setTitle(Math.round(ratio*100)/100.0 + "倍");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                }
                // Inverts the mapping in onProgressChanged, so the slider reopens at the saved
                // scale. For example, a ratio of 1.2 gives (0.2 × 50) + 50 = 60. Calling
                // setProgress also triggers onProgressChanged, which refreshes the preview and the
                // title.
                sbAdjustTextSize.setProgress((int) ((finalScaledDensity/initScaledDensity-1)*50+50));
                alertDialogSetTextSize.show();
                // getButton returns a button only once the dialog has been shown, so this has to
                // come after show(). Replacing the button's own click listener means Reset only
                // moves the slider back to 50 and leaves the dialog open.
                alertDialogSetTextSize.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sbAdjustTextSize.setProgress(50);
                    }
                });
                break;
            case R.id.sc_auto_backup:
                // Without storage permission, the switch's new state is saved only later, in
                // onRequestPermissionsResult under code 15, and only if the permission is granted.
                if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},15);
                else
                    CommonUtils.savePreference("if_auto_backup","Boolean",scAutoBackup.isChecked());
                break;
            case R.id.cv_theme:
                // This relies on alertDialogSetTheme already existing, since theme items are
                // created inside that dialog. The view's tag must hold an Integer theme index,
                // because it is cast straight to int.
                alertDialogSetTheme.dismiss();
                // Choosing the current theme only closes the dialog. A different theme is saved
                // and then the app is restarted from MainActivity.
                if((int)CommonUtils.getPreference("selected_theme","Int",0) != (int)v.getTag()){
                    CommonUtils.savePreference("selected_theme","Int",(int)v.getTag());
                    finishAllExcept(this);
                    startActivity(new Intent(this,MainActivity.class));
                    finish();
                }
                break;
            case R.id.ll_set_theme:
                if(alertDialogSetTheme == null){
                    View themeSelectView = LayoutInflater.from(this).inflate(R.layout.theme_select_layout,null);
                    RecyclerView rvTheme = (RecyclerView) themeSelectView.findViewById(R.id.rv_theme);
                    // The adapter receives the option and color arrays and the index currently
                    // selected, and lays the items out four per row.
                    rvTheme.setAdapter(new ThemeAdapter(this,getResources().getIntArray(R.array.theme_options),getResources().getIntArray(R.array.theme_colors),(int)CommonUtils.getPreference("selected_theme","Int",0)));
                    rvTheme.setLayoutManager(new GridLayoutManager(this,4));
                    alertDialogSetTheme = new AlertDialog.Builder(this).setView(themeSelectView).create();
                }
                alertDialogSetTheme.show();
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, because every request here asks for a single
        // permission. If the permission is denied or the result is empty, nothing happens.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            switch(requestCode){
                case Constants.REQUEST_CODE_PICK_PAPER_IMAGE:
                    PhotoUtils.pickImage(this);
                    break;
                case Constants.REQUEST_CODE_BACKUP:
                    startBackup();
                    break;
                case Constants.REQUEST_CODE_RESTORE:
                    startRestore();
                    break;
                case 15:
                    // Reads the switch at the moment the permission is granted, so its current
                    // state is what gets stored.
                    CommonUtils.savePreference("if_auto_backup","Boolean",scAutoBackup.isChecked());
                    break;
            }
    }

    /**
     * One dialog is shared by every long operation and can't be dismissed by the user. Only this
     * method's callers set its message, and it is closed by the result callbacks or by onStop.
     */
    private void showLoadingDialog(String message){
        if(loadingDialog == null){
            View loadingLayout = LayoutInflater.from(this).inflate(R.layout.loading_layout,null);
            tvProgress = (TextView) loadingLayout.findViewById(R.id.tv_progress);
            loadingDialog = new AlertDialog.Builder(this).setCancelable(false).setView(loadingLayout).create();
        }
        // tvProgress exists only after the first call has inflated the layout, which is why it is
        // set after the null check.
        tvProgress.setText(message);
        loadingDialog.show();
    }

    private void startBackup(){
        if(alertDialogBackupOptions == null)
            alertDialogBackupOptions = new AlertDialog.Builder(this).setTitle("备份").setItems(R.array.backup_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 starts a local backup. Any other item starts a cloud backup.
                    if(which == 0)
                        startLocalBackup();
                    else
                        startCloudBackup();
                }
            }).create();
        alertDialogBackupOptions.show();
    }
    private void startRestore(){
        if(alertDialogRestoreOptions == null)
            alertDialogRestoreOptions = new AlertDialog.Builder(this).setTitle("恢复").setItems(R.array.restore_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 opens RestoreActivity for local restores. Any other item restores
                    // from the cloud inside this screen.
                    if(which == 0)
                        startActivity(new Intent(SettingActivity.this,RestoreActivity.class));
                    else
                        restoreCloudBackup();
                }
            }).create();
        alertDialogRestoreOptions.show();
    }

    private void startLocalBackup(){
        showLoadingDialog("正在本地备份...");
        // Passes the app's databases and shared_prefs directories. The outcome arrives in
        // onSaveBackupFileToLocalFinished.
        localBackupFileModel.saveFiles(getApplicationInfo().dataDir+"/databases",getApplicationInfo().dataDir+"/shared_prefs");
    }

    private void startCloudBackup(){
        // Without a logged-in account, the user is sent to LoginRegisterActivity under code 10.
        // onActivityResult does not act on that code, so the user has to tap backup again after
        // logging in.
        if(MyApplication.getApplication().getUserAccount() != null){
            if(alertDialogInsureBackupToCloud == null)
                alertDialogInsureBackupToCloud = new AlertDialog.Builder(this).setTitle("提示").setMessage("为了数据一致性以及节约服务器成本,每个账号只能有一个备份,并且新的数据将覆盖旧的数据,确定操作吗?").setNegativeButton("取消",null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The model is bound to the account present when it is first created, and
                        // restoreCloudBackup reuses the same instance.
                        if(cloudBackFileMode == null)
                            cloudBackFileMode = new CloudBackupFileModelImp(SettingActivity.this,MyApplication.getApplication().getUserAccount());
                        showLoadingDialog("正在云端备份...");
                        // The result arrives in onSaveBackupFileToCloudFinished, which closes the
                        // loading dialog.
                        cloudBackFileMode.saveFiles();
                    }
                }).create();
            alertDialogInsureBackupToCloud.show();
        }else
            startActivityForResult(new Intent(this,LoginRegisterActivity.class),Constants.REQUEST_CODE_LOGIN);
    }

    private void restoreCloudBackup(){
        if(MyApplication.getApplication().getUserAccount() != null) {
            if(alertDialogRestoreCloud == null)
                alertDialogRestoreCloud = new AlertDialog.Builder(this).setTitle("提示").setMessage("确定从云端恢复吗？这将会丢失现在的所有信息！恢复后将自动重启应用").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(cloudBackFileMode == null)
                            cloudBackFileMode = new CloudBackupFileModelImp(SettingActivity.this,MyApplication.getApplication().getUserAccount());
                        showLoadingDialog("正在恢复云端数据");
                        // The downloaded archive is handed to onGetCloudBackupFileFinished, which
                        // unpacks it.
                        cloudBackFileMode.getFile();
                    }
                }).create();
            alertDialogRestoreCloud.show();
        }else
            startActivityForResult(new Intent(this,LoginRegisterActivity.class),Constants.REQUEST_CODE_LOGIN);
    }

    @Override
    protected void onStop() {
        // Closes the loading dialog when the screen leaves the foreground. The result callbacks
        // check isShowing, so a second dismiss is skipped.
        if(loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        super.onStop();
    }

    private void updateMainPaperState(){
        Intent intent = new Intent("com.example.xf.flag.update_data");
        intent.putExtra("action","update_main_paper");
        localBroadcastManager.sendBroadcast(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are processed, so a cancelled pick, crop, password or ringtone
        // screen leaves every preference as it was.
        if(resultCode == Activity.RESULT_OK)
            switch(requestCode){
                case PhotoUtils.REQUEST_PICK_IMAGE:
                    if(resultCode == Activity.RESULT_OK){
                        String imagePath = ImageUtils.getRealPathByURI(data.getData(),this);
                        // A path ending in .gif is saved as the wallpaper as is. Any other image
                        // is sent to crop, and the cropped file returns under code 2.
                        if(imagePath.endsWith(".gif")){
                            CommonUtils.savePreference("main_paper_path","String", imagePath);
                            Intent intent = new Intent("com.example.xf.flag.update_data");
                            intent.putExtra("action","update_main_paper");
                            localBroadcastManager.sendBroadcast(intent);
                            ToastUtil.toast("设置成功",Toast.LENGTH_SHORT);
                        }else
                            PhotoUtils.cropPhoto(this,data.getData(), Constants.APP_FILE_PATH + "/images","paper.jpeg");
                    }
                    break;
                case PhotoUtils.REQUEST_CROP_PHOTO:
                    if(resultCode == Activity.RESULT_OK){
                        // Saves the fixed path of the cropped file that case 1 asked the crop step
                        // to write.
                        CommonUtils.savePreference("main_paper_path","String",Constants.APP_FILE_PATH + "/images/paper.jpeg");
                        Intent intent = new Intent("com.example.xf.flag.update_data");
                        intent.putExtra("action","update_main_paper");
                        localBroadcastManager.sendBroadcast(intent);
                        ToastUtil.toast("设置成功",Toast.LENGTH_SHORT);
                    }
                    break;
                case Constants.REQUSET_CODE_VERIFY_PASSWORD:
                    // Code 8 means the old password was verified, so the screen reopens in set
                    // mode and its result comes back under code 7.
                    Intent intent = new Intent(this,GesturePasswordActivity.class);
                    intent.putExtra("action",Constants.REQUEST_CODE_SET_PASSWORD);
                    startActivityForResult(intent,Constants.REQUEST_CODE_SET_PASSWORD);
                    break;
                case Constants.REQUEST_CODE_SET_PASSWORD:
                    // Stores the password the gesture screen returned, replacing any earlier one.
                    CommonUtils.savePreference("setted_password","String",data.getStringExtra("setted_password"));
                    ToastUtil.toast("设置成功",Toast.LENGTH_SHORT);
                    break;
                case Constants.REQUEST_CODE_PICK_RINGTONE:
                    // The picker returns the chosen URI, which is used to refresh the label and is
                    // then stored as a string. Its silent row returns none, which keeps the tone.
                    Uri selectedRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if(selectedRingtoneUri == null) break;
                    tvSetRingtone.setText(getRingtoneName(selectedRingtoneUri.toString(),RingtoneManager.TYPE_ALARM));
                    CommonUtils.savePreference("selected_ringtone","String",selectedRingtoneUri.toString());
                    break;
            }
    }

    /**
     * Resolves a display name for a ringtone URI and returns null when none can be found. An empty
     * string means the device default for the given type.
     */
    private String getRingtoneName(String uriString,int type){
        Uri uri = TextUtils.isEmpty(uriString)?RingtoneManager.getActualDefaultRingtoneUri(this,type):Uri.parse(uriString);
        String[] projection = new String[]{MediaStore.Audio.Media.TITLE};
        Cursor cursor = null;
        try{
            // MediaStore URIs are queried for their audio TITLE, and other content URIs for
            // OpenableColumns.DISPLAY_NAME. Any other scheme leaves the cursor null, so the method
            // returns null.
            if(MediaStore.AUTHORITY.equals(uri.getAuthority()))
                cursor = getContentResolver().query(uri,projection,null,null,null);
            else if("content".equals(uri.getScheme()))
                cursor = getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null);
            // The name is read from the first row only. An empty result gives null.
            if(cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
            else
                return null;
        }catch(SQLiteException | IllegalArgumentException e){
            // name cannot be read, fall through to null
        }finally {
            // This runs even after the return inside try, so the cursor is closed on every path.
            if(cursor != null)
                cursor.close();
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes this screen. The method returns true for every menu item.
        if(item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    public void onGetLocalBackupFileFinished(int resultCode, List<LocalBackupFileModelImp.BackupFileInfo> backupFileInfos) {

    }

    @Override
    public void onSaveBackupFileToLocalFinished(int resultCode, File backupFile) {
        if(loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        // A resultCode of 0 means success and shows where the backup file was written. Any other
        // code shows a generic failure message.
        if(resultCode == LocalBackupFileModelImp.RESULT_SUCCEED)
            ToastUtil.toast("已备份到 " + backupFile.getAbsolutePath(),Toast.LENGTH_LONG);
        else
            ToastUtil.toast("备份失败",Toast.LENGTH_LONG);
    }

    @Override
    public void onGetCloudBackupFileFinished(int resultCode,String message,File cloudBackupFile) {
        if(loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        if(resultCode == CloudBackupFileModelImp.RESULT_SUCCEED){
            // Unpacks the downloaded archive over the app's data directory. This replaces the
            // databases and preferences the backup contained.
            FileUtils.unZip(getApplicationInfo().dataDir,cloudBackupFile.getAbsolutePath());
            ToastUtil.toast("恢复成功",Toast.LENGTH_LONG);
            startActivity(new Intent(this,MainActivity.class));
            // After MainActivity is started, the process is ended, so the app comes back up using
            // the unpacked files rather than the state held in memory.
            System.exit(0);
        }else
            ToastUtil.toast(message,Toast.LENGTH_LONG);
    }

    @Override
    public void onSaveBackupFileToCloudFinished(int resultCode,String message) {
        if(loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        // 0 means success. Otherwise the model's own message is shown to the user.
        if(resultCode == CloudBackupFileModelImp.RESULT_SUCCEED)
            ToastUtil.toast("云端备份成功",Toast.LENGTH_LONG);
        else
            ToastUtil.toast(message,Toast.LENGTH_LONG);
    }
}
