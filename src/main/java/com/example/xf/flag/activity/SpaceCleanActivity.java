/*
 * Shows how much space four groups of app directories use and deletes the groups the user ticks.
 * onCreate builds the views and, once write-storage permission is held, initInfo measures the
 * directories on MyThreadExecuter and posts the formatted sizes back to the UI thread. Tapping a
 * row toggles its checkbox. The delete button asks for confirmation, zeroes the chosen size fields
 * and passes their paths to delete, which removes them in the background before resetState redraws
 * the figures. The four float size fields are written on worker threads and read on the UI thread,
 * and loading blocks deletion until the first measurement has been shown.
 */
package com.example.xf.flag.activity;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xf.flag.R;
import com.example.xf.flag.util.FileUtils;
import com.example.xf.flag.util.MyThreadExecuter;
import com.example.xf.flag.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
import static com.example.xf.flag.constant.Constants.APP_FILE_PATH;

public class SpaceCleanActivity extends ThemeActivity implements View.OnClickListener {

    private TextView tvTotalSize;
    private LinearLayout llCacheFile;
    private LinearLayout llBackupFile;
    private LinearLayout llRecordFile;
    private LinearLayout llImageFile;
    private TextView tvCacheFileSize;
    private TextView tvBackupFileSize;
    private TextView tvRecordFileSize;
    private TextView tvImageFileSize;
    private CheckBox cbCacheFile;
    private CheckBox cbBackupFile;
    private CheckBox cbRecordFile;
    private CheckBox cbImageFile;
    private FloatingActionButton btnDelete;
    /**
     * Starts true, so delete is refused until initInfo's UI callback has displayed the sizes. If
     * permission is denied, measuring never runs and this stays true.
     */
    private boolean loading = true;
    /**
     * Set by delete, read by the delete button's guard and cleared in resetState.
     */
    private boolean deleting;
    /**
     * Per-group sizes as returned by FileUtils.getDirSize, formatted by setSizeText as bytes.
     * initInfo's worker and the confirm listener write them, and the redraw code reads them.
     */
    float cacheFileSize;
    float backupFileSize;
    float recordFileSize;
    float imageFileSize;
    private TextView tvProgress;
    /**
     * One dialog shared by measuring and deleting. showLoadingDialog creates it once and reuses
     * it.
     */
    private AlertDialog loadingDialog;
    /**
     * Built on the first confirmed delete attempt and reused. Its listener reads the checkboxes at
     * the moment the user confirms, so reuse always reflects the current selection.
     */
    private AlertDialog alertDialogTip;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.space_clean_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
        initEvent();
        // Shows "0.0KB" until measurement finishes, so the header is never blank.
        setTotalSizeText(0);
        // Measured directories include external storage under APP_FILE_PATH, so measuring waits
        // for this permission. Request code 10 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 10);
        } else {
            initInfo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 10 with its first result granted starts measuring. Any other outcome,
        // including an empty grantResults from a cancelled request, shows the toast and leaves
        // loading true, so delete stays refused.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initInfo();
        } else {
            ToastUtil.toast("没有存储权限,无法正常工作哦", Toast.LENGTH_LONG);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Home still falls through to the superclass after finish.
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        tvTotalSize = (TextView) findViewById(R.id.tv_total_size);
        llCacheFile = (LinearLayout) findViewById(R.id.ll_cache_file);
        llBackupFile = (LinearLayout) findViewById(R.id.ll_backup_file);
        llRecordFile = (LinearLayout) findViewById(R.id.ll_record_file);
        llImageFile = (LinearLayout) findViewById(R.id.ll_image_file);
        tvCacheFileSize = (TextView) findViewById(R.id.tv_cache_file_size);
        tvBackupFileSize = (TextView) findViewById(R.id.tv_backup_file_size);
        tvRecordFileSize = (TextView) findViewById(R.id.tv_record_file_size);
        tvImageFileSize = (TextView) findViewById(R.id.tv_image_file_size);
        cbCacheFile = (CheckBox) findViewById(R.id.cb_cache_file);
        cbBackupFile = (CheckBox) findViewById(R.id.cb_backup_file);
        cbRecordFile = (CheckBox) findViewById(R.id.cb_record_file);
        cbImageFile = (CheckBox) findViewById(R.id.cb_image_file);
        btnDelete = (FloatingActionButton) findViewById(R.id.btn_delete);
    }

    private void initEvent() {
        llCacheFile.setOnClickListener(this);
        llBackupFile.setOnClickListener(this);
        llRecordFile.setOnClickListener(this);
        llImageFile.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Row clicks flip the checkbox, so the whole row works as the tap target.
        switch (v.getId()) {
            case R.id.ll_cache_file:
                cbCacheFile.setChecked(!cbCacheFile.isChecked());
                break;
            case R.id.ll_backup_file:
                cbBackupFile.setChecked(!cbBackupFile.isChecked());
                break;
            case R.id.ll_record_file:
                cbRecordFile.setChecked(!cbRecordFile.isChecked());
                break;
            case R.id.ll_image_file:
                cbImageFile.setChecked(!cbImageFile.isChecked());
                break;
            case R.id.btn_delete:
                // Guards run in this order: nothing selected, then deleting, then loading. The
                // confirmation dialog appears only when all three pass.
                if (!cbCacheFile.isChecked() && !cbBackupFile.isChecked() && !cbRecordFile.isChecked() && !cbImageFile.isChecked()) {
                    ToastUtil.toast("请先选择要删除的项", Toast.LENGTH_SHORT);
                } else {
                    if (deleting) {
                        ToastUtil.toast("正在删除,请稍后...", Toast.LENGTH_SHORT);
                    } else if (loading) {
                        ToastUtil.toast("正在加载,请稍后...", Toast.LENGTH_SHORT);
                    } else {
                        if (alertDialogTip == null) {
                            alertDialogTip = new AlertDialog.Builder(this).setTitle("提示").setMessage("删除后会丢失该账号和其他登陆过的账号的相关文件\n\n确定删除吗?")
                                    .setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The cache group covers two directories, the app's
                                            // internal cache and APP_FILE_PATH/tmp, matching the
                                            // two sizes initInfo summed into cacheFileSize. Each
                                            // chosen field is zeroed here before deletion runs, so
                                            // resetState later shows 0 for the cleared groups.
                                            List<String> pathList = new ArrayList<>();
                                            if (cbCacheFile.isChecked()) {
                                                pathList.add(getApplicationInfo().dataDir + "/cache");
                                                pathList.add(APP_FILE_PATH + "/tmp");
                                                cacheFileSize = 0;
                                            }
                                            if (cbBackupFile.isChecked()) {
                                                pathList.add(APP_FILE_PATH + "/backups");
                                                backupFileSize = 0;
                                            }
                                            if (cbRecordFile.isChecked()) {
                                                pathList.add(APP_FILE_PATH + "/records");
                                                recordFileSize = 0;
                                            }
                                            if (cbImageFile.isChecked()) {
                                                pathList.add(APP_FILE_PATH + "/images");
                                                imageFileSize = 0;
                                            }
                                            delete(pathList);
                                        }
                                    }).create();
                        }
                        alertDialogTip.show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Formats through setSizeText, then shrinks the last two characters (the "KB" or "MB" suffix)
     * to a third of the view's text size. For example, in "12.34MB" only "MB" gets smaller. Empty
     * text is skipped so the span start never goes negative.
     */
    public void setTotalSizeText(float totalSize) {
        setSizeText(tvTotalSize, totalSize);
        if (tvTotalSize != null) {
            String text = tvTotalSize.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new AbsoluteSizeSpan((int) (tvTotalSize.getTextSize() / 3), false), text.length() - 2, text.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                tvTotalSize.setText(spannableString);
            }
        }
    }

    /**
     * Sizes below 1024*1024 are shown in KB, larger ones in MB, rounded to hundredths. Example:
     * 1536 → 1.5 → ×100 = 150 → /100 → "1.5KB"; 5,500,000 → 5.2452 → 524.52 → 525 → "5.25MB".
     * Because the result is a double, 0 prints as "0.0KB". A null view is ignored.
     */
    public void setSizeText(TextView tv, float size) {
        if (tv != null) {
            if (size < 1024 * 1024) {
                tv.setText(Math.round((size / 1024) * 100) / 100d + "KB");
            } else {
                tv.setText(Math.round((size / (1024 * 1024)) * 100) / 100d + "MB");
            }
        }
    }

    private void initInfo() {
        showLoadingDialog("正在计算...");
        // The executor runs the Runnable returned from getTask. That Runnable releases the
        // supplied Semaphore right after posting the UI update, not after the update itself has
        // run.
        MyThreadExecuter.MyThreadExecuterAdapter task = new MyThreadExecuter.MyThreadExecuterAdapter() {
            @Override
            public Runnable getTask(final Semaphore mutex) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // The cache figure is the sum of the internal cache directory and
                        // APP_FILE_PATH/tmp, the same pair the delete path removes.
                        cacheFileSize = FileUtils.getDirSize(getApplicationInfo().dataDir + "/cache")
                                + FileUtils.getDirSize(APP_FILE_PATH + "/tmp");
                        backupFileSize = FileUtils.getDirSize(APP_FILE_PATH + "/backups");
                        recordFileSize = FileUtils.getDirSize(APP_FILE_PATH + "/records");
                        imageFileSize = FileUtils.getDirSize(APP_FILE_PATH + "/images");
                        // Views are touched only through doInUIThread because this code runs on
                        // the executor's thread.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                setTotalSizeText(cacheFileSize + backupFileSize + recordFileSize + imageFileSize);
                                setSizeText(tvCacheFileSize, cacheFileSize);
                                setSizeText(tvBackupFileSize, backupFileSize);
                                setSizeText(tvRecordFileSize, recordFileSize);
                                setSizeText(tvImageFileSize, imageFileSize);
                                // loading is cleared even when onStop has already dismissed
                                // the dialog.
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                loading = false;
                            }
                        };
                        doInUIThread(runnable);
                        mutex.release();
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(task);
    }

    private void showLoadingDialog(String msg) {
        // The dialog and tvProgress are built on first use only, and later calls just swap the
        // message. Because the dialog is not cancelable, the user cannot dismiss it while work
        // runs.
        if (loadingDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.loading_layout, null);
            tvProgress = (TextView) view.findViewById(R.id.tv_progress);
            loadingDialog = new AlertDialog.Builder(this).setCancelable(false).setView(view).create();
        }
        tvProgress.setText(msg);
        loadingDialog.show();
    }

    private void delete(final List<String> pathList) {
        deleting = true;
        showLoadingDialog("删除中");
        MyThreadExecuter.MyThreadExecuterAdapter task = new MyThreadExecuter.MyThreadExecuterAdapter() {
            @Override
            public Runnable getTask(final Semaphore mutex) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // Each collected path goes to FileUtils.deleteDir in list order.
                        for (int i = 0; i < pathList.size(); i++) {
                            String path = pathList.get(i);
                            FileUtils.deleteDir(path);
                        }
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                // Runs after the dialog is dismissed, so the refreshed sizes are
                                // visible straight away.
                                resetState();
                                ToastUtil.toast("删除成功", Toast.LENGTH_LONG);
                            }
                        };
                        doInUIThread(runnable);
                        mutex.release();
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(task);
    }

    /**
     * Unticks every checked group and redraws its size from the field the confirm listener already
     * zeroed, then recomputes the total from all four fields. Unchecked groups keep their measured
     * values. Example: cache 2 MB and images 3 MB with only images ticked gives images "0.0KB" and
     * a total of "2.0MB".
     */
    private void resetState() {
        this.deleting = false;
        if (cbCacheFile.isChecked()) {
            cbCacheFile.setChecked(false);
            setSizeText(tvCacheFileSize, cacheFileSize);
        }
        if (cbBackupFile.isChecked()) {
            cbBackupFile.setChecked(false);
            setSizeText(tvBackupFileSize, backupFileSize);
        }
        if (cbRecordFile.isChecked()) {
            cbRecordFile.setChecked(false);
            setSizeText(tvRecordFileSize, recordFileSize);
        }
        if (cbImageFile.isChecked()) {
            cbImageFile.setChecked(false);
            setSizeText(tvImageFileSize, imageFileSize);
        }
        setTotalSizeText(cacheFileSize + backupFileSize + recordFileSize + imageFileSize);
    }

    /**
     * Hides the dialog when the activity leaves the screen. Background callbacks that arrive later
     * check isShowing before dismissing it again.
     */
    @Override
    protected void onStop() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
    }
}
