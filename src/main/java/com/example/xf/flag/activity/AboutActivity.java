/*
 * Shows this app's name and version read from its own installed package, and offers four actions:
 * check for an update, view the update log, open its store page, and share it. The update path
 * runs through UpdateHelper callbacks. A click first ensures storage write permission. The check
 * then runs against currentVersionCode, and onCheckUpdateFinished prompts the user. On
 * confirmation an already downloaded archive of the same version is reused; otherwise a download
 * starts and its progress is shown. The result goes to startInstallNewVersion and then installApk,
 * which launches the system installer only for an archive signed like this app.
 */
package com.example.xf.flag.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xf.flag.R;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.internet.UpdateHelper;
import com.example.xf.flag.util.ToastUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Registers itself with UpdateHelper as both the update listener and the download listener, so
 * every network result comes back through the callback methods at the end of this class.
 */
public class AboutActivity extends ThemeActivity implements View.OnClickListener, UpdateHelper.OnUpdateLintener,
                UpdateHelper.OnDownloadListener{

    private TextView tvAppName;
    private TextView tvAppVersion;
    private TextView tvCheckUpdate;
    private TextView tvUpdateLog;
    private TextView tvFeedBack;
    private TextView tvShareApp;

    /**
     * Filled by initInfo from the installed package. It stays 0 if that lookup fails, and it is
     * the value both the update check and the log request send.
     */
    private int currentVersionCode;
    private UpdateHelper updateHelper;
    /**
     * Created once and reused for the new-version prompt and for the update log. Title, message
     * and positive button are replaced on every show.
     */
    private AlertDialog alertDialogUpdate;
    private ProgressDialog progressDialog;
    /**
     * Holds the downloaded archive so the install can resume from onRequestPermissionsResult,
     * which receives no file of its own.
     */
    private File apkFile;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initView must come first, because initEvent and initInfo both use the TextViews it looks
        // up and onClick relies on the updateHelper it creates.
        initView();
        initEvent();
        initInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, so any selection counts as consumed.
        return true;
    }

    private void initView() {
        tvAppName = (TextView) findViewById(R.id.tv_app_name);
        tvAppVersion= (TextView) findViewById(R.id.tv_app_version);
        tvCheckUpdate = (TextView) findViewById(R.id.tv_check_update);
        tvUpdateLog = (TextView) findViewById(R.id.tv_update_log);
        tvFeedBack = (TextView) findViewById(R.id.tv_feedback);
        tvShareApp = (TextView) findViewById(R.id.tv_share_app);

        updateHelper = new UpdateHelper(this, this);
    }

    private void initEvent() {
        tvCheckUpdate.setOnClickListener(this);
        tvUpdateLog.setOnClickListener(this);
        tvFeedBack.setOnClickListener(this);
        tvShareApp.setOnClickListener(this);
    }

    private void initInfo() {
        try {
            // Flag 0 asks for no extra package data; only the label, versionName and versionCode
            // are read. A failure is only printed, which leaves the layout's own text and a
            // version code of 0.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvAppName.setText(info.applicationInfo.loadLabel(getPackageManager()));
            tvAppVersion.setText("V "+info.versionName);
            currentVersionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Wraps the text already set in the layout so the underline spans all of it, from index 0
        // to its length.
        SpannableString content = new SpannableString(tvShareApp.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvShareApp.setText(content);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_check_update:
                // The downloaded archive is written to external storage, so the check waits for
                // write permission. Request code 0 routes the user's answer to
                // onRequestPermissionsResult, which runs the same checkUpdate call once permission
                // is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    return;
                }
                updateHelper.checkUpdate(currentVersionCode);
                break;

            case R.id.tv_update_log:
                // No permission gate here, since the log is only displayed and nothing is written.
                updateHelper.getUpdateLog(currentVersionCode);
                break;

            case R.id.tv_feedback:
                goToMarket();
                break;

            case R.id.tv_share_app:
                Intent intent = new Intent();
                intent.setType("text/plain");
                intent.setAction(Intent.ACTION_SEND);
                // The shared text ends with this app's package name, so it always names the
                // running package.
                intent.putExtra(Intent.EXTRA_TEXT, "立个Flag吧:https://www.coolapk.com/apk/" + getPackageName());
                startActivity(Intent.createChooser(intent, "分享到"));
                break;

            default:
                break;
        }
    }


    private void goToMarket(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id="+getPackageName()));
        // resolveActivity returns null when no installed app handles market: URIs. Checking first
        // avoids the ActivityNotFoundException that startActivity would throw, and shows a toast
        // instead.
        if (intent.resolveActivity(getPackageManager()) != null){
            startActivity(intent);
        }else {
            ToastUtil.toast("你手机里好像没有安装应用市场", Toast.LENGTH_LONG);
        }
    }


    /**
     * A null listener still adds the positive button, which then only dismisses the dialog; the
     * update log relies on this.
     */
    private void showAlertDialogUpdate(String title, String message, DialogInterface.OnClickListener listener){
        if (alertDialogUpdate == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNegativeButton("取消", null);
            alertDialogUpdate = builder.create();
        }
        alertDialogUpdate.setTitle(title);
        alertDialogUpdate.setMessage(message);
        alertDialogUpdate.setButton(AlertDialog.BUTTON_POSITIVE, "确定", listener);
        alertDialogUpdate.show();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 0:
                // An empty grantResults array, which occurs when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    updateHelper.checkUpdate(currentVersionCode);
                }else {
                    ToastUtil.toast("没有存储权限,无法正常工作哦", Toast.LENGTH_LONG);
                }
                break;

            // Code 10 is sent by startInstallNewVersion. On a grant, the file kept in apkFile is
            // installed.
            case 10:
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    installApk(apkFile);
                }else {
                    //TODO 需要判定用户是否开启安装权限
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    startActivityForResult(intent, 10);

                }
                break;


            default:
                break;

        }
    }

    /**
     * The file is stored before any permission request, because the asynchronous answer can only
     * find it through apkFile. Below Android O the installer is launched directly.
     */
    private void startInstallNewVersion(File file){
        apkFile = file;
        PackageManager pm = getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (!pm.canRequestPackageInstalls()) { //检测是否开启安装权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 10);
            } else {
                installApk(apkFile);
            }
        }else {
            installApk(apkFile);
        }
    }


    private void installApk(File file){
        // A missing or null file ends the install without any message.
        if (file == null || !file.exists()){
            return;
        }
        // Any archive whose package name or signatures differ from the running app is rejected
        // here with a toast.
        if (!hasSameSignatureAsApp(file)){
            ToastUtil.toast("安装包校验失败", Toast.LENGTH_LONG);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK starts the package installer in its own task. The archive goes to it as a
        // content URI of the app's FileProvider, with the right to read it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(this, Constants.FILE_PROVIDER_AUTHORITY, file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Parses the archive without installing it. An archive that cannot be parsed, has no
     * signatures, or declares a different package name fails before this app's own signatures are
     * read.
     */
    private boolean hasSameSignatureAsApp(File file){
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)){
            return false;
        }
        try {
            Signature[] ownSignatures = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (ownSignatures == null || ownSignatures.length == 0){
                return false;
            }
            // Compares the signatures as sets, so their order does not matter but both sides must
            // match exactly. One extra or one missing certificate on either side gives false.
            return new HashSet<>(Arrays.asList(ownSignatures)).equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    @Override
    public void onCheckUpdateFinished(int errorCode, String errorReason, final int versionCode, String versionName, String updateLog, final String apkURL) {
        // Only errorCode 0 opens the prompt. Any other code shows the supplied errorReason as a
        // toast.
        if (errorCode == UpdateHelper.RESULT_SUCCEED){
            showAlertDialogUpdate("新版本:" + versionName, updateLog.replace("\\n", "\n")+"\n确定更新吗?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The download target is a fixed path, so an earlier download can be reused.
                    // If the archive there parses and its versionCode equals the offered one, it
                    // is installed at once. A partial, unreadable or different-version file fails
                    // that test, and the download starts to the same path.
                    File file = new File(Constants.APP_FILE_PATH +"/tmp", "flag.apk");
                    if (file.exists()){
                        PackageManager pm = getPackageManager();
                        PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                        if (info != null && versionCode == info.versionCode){
                            installApk(file); //apk文件已存在直接安装
                            Log.i("xf", "---------------已存在Apk文件");
                            return;
                        }
                    }
                    updateHelper.downloadUpdate(file.getAbsolutePath(), apkURL);
                }
            });
        }else {
            ToastUtil.toast(errorReason, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onGetUpdateLogFinished(int errorCode, String errorReason, String versionName, String updateLog) {
        if (errorCode == UpdateHelper.RESULT_SUCCEED){
            // The log text holds literal backslash-n pairs, and replacing them with real newlines
            // lets the dialog break its lines.
            showAlertDialogUpdate(versionName+"更新日志", updateLog.replace("\\n", "\n"), null);
        }else {
            ToastUtil.toast(errorReason, Toast.LENGTH_LONG);
        }
    }


    @Override
    public void onStartDownload() {
        // Built once and reused across downloads. Because setCancelable(false) stops back presses
        // from hiding it, the button is the only way for the user to stop the download.
        if (progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("正在下载");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);

        }
        // The button is attached again on every start, and its click asks updateHelper to cancel
        // the running download.
        progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateHelper.cancleDownload();
            }
        });
        progressDialog.show();
    }

    @Override
    public void onDownloading(int progress, long max) {
        progressDialog.setProgress(progress);
    }

    @Override
    public void onDownloadFinished(int resultCode, String errorReason, File file) {
        // On success the progress dialog is closed before the install flow begins. On failure only
        // the reason is shown.
        if (resultCode == UpdateHelper.RESULT_SUCCEED){
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            startInstallNewVersion(file);
        }else {
            ToastUtil.toast(errorReason, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onCancleDownload() {
        ToastUtil.toast("已取消", Toast.LENGTH_LONG);
    }
}
