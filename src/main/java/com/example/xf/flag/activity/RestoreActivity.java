/*
 * Lists the local backups reported by LocalBackupFileModelImp and lets the user restore one or
 * delete a selection of them. Once storage permission is granted, getFile is called, and the
 * results arrive in onGetLocalBackupFileFinished, which builds the adapter over the returned list.
 * Restoring and deleting each show a shared, non-cancelable loading dialog and hand a runnable to
 * MyThreadExecuter. That runnable does the file work, posts its UI update through doInUIThread,
 * and then releases the Semaphore it was given. The adapter's selection flags are indexed in step
 * with backupFileInfoList, and deletion removes entries from both by index.
 */
package com.example.xf.flag.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xf.flag.R;
import com.example.xf.flag.adapter.BackupFileListAdapter;
import com.example.xf.flag.model.IFileModel;
import com.example.xf.flag.model.LocalBackupFileModelImp;
import com.example.xf.flag.util.FileUtils;
import com.example.xf.flag.util.MyThreadExecuter;
import com.example.xf.flag.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RestoreActivity extends ThemeActivity implements View.OnClickListener,LocalBackupFileModelImp.OnResultListener{

    private RecyclerView rvBackupFile;
    private BackupFileListAdapter backupFileListAdapter;
    /**
     * Created with this activity as its listener; loaded files come back in
     * onGetLocalBackupFileFinished.
     */
    private IFileModel localBackupFileMode;
    /**
     * The same list object is passed to the adapter, so removing entries in place and notifying
     * keeps the screen in step.
     */
    private List<LocalBackupFileModelImp.BackupFileInfo> backupFileInfoList;
    /**
     * Created on first use and shared by restore and delete; tvProgress belongs to its layout.
     */
    private AlertDialog loadingDialog;
    private TextView tvProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
        initEvent();
        initInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.restore_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.select_all:
                if(backupFileListAdapter != null) {
                    backupFileListAdapter.switchSelectState();
                }
                break;
            case R.id.delete:
                deleteBackupFiles();
                break;
        }
        return true;
    }

    private void initView(){
        rvBackupFile = (RecyclerView)findViewById(R.id.rv_backup_file);
        localBackupFileMode = new LocalBackupFileModelImp(this);
    }

    private void initEvent(){

    }

    private void initInfo(){
        // Request code 0 must match the check in onRequestPermissionsResult; without the
        // permission, nothing is loaded.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }else {
            localBackupFileMode.getFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            localBackupFileMode.getFile();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_backup_file:
                // Position comes from the tapped row's tag; it is final so the confirm listener
                // can use it.
                final int position = (Integer)view.getTag();
                new AlertDialog.Builder(this).setTitle("提示").setMessage("确定从该备份恢复吗？这将会丢失现在的所有信息！")
                        .setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Restores from the chosen backup's file path, which is passed as
                        // parentPath.
                        restore(backupFileInfoList.get(position).getFilePath());
                    }
                }).show();
                break;
        }
    }

    private void showLoadingDialog(String msg){
        // The dialog and tvProgress are built together on the first call; later calls only change
        // the text. It can't be cancelled, so it stays up until the task dismisses it.
        if(loadingDialog == null){
            final View loadingLayout = LayoutInflater.from(this).inflate(R.layout.loading_layout, null);
            tvProgress = (TextView)loadingLayout.findViewById(R.id.tv_progress);
            loadingDialog = new AlertDialog.Builder(this).setCancelable(false).setView(loadingLayout).create();
        }
        tvProgress.setText(msg);
        loadingDialog.show();
    }

    private void restore(final String parentPath){
        showLoadingDialog("正在还原...");
        MyThreadExecuter.MyThreadExecuterAdapter task = new MyThreadExecuter.MyThreadExecuterAdapter() {
            @Override
            public Runnable getTask(final Semaphore mSemaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // Extracts the backup at parentPath into the app's data directory, which
                        // is why the user is asked to confirm and told to restart afterwards.
                        FileUtils.unZip(getApplicationInfo().dataDir, parentPath);
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                // The dialog may already be gone, because onStop dismisses it, so
                                // it is checked before dismissing.
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                ToastUtil.toast("恢复成功, 请重启应用哦", Toast.LENGTH_LONG);
                            }
                        };
                        // Dismissing the dialog and showing the toast touch the UI, so they are
                        // posted to the main thread rather than run on the worker.
                        doInUIThread(task);
                        mSemaphore.release();
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(task);
    }

    @Override
    public void onGetLocalBackupFileFinished(int stateCode, List<LocalBackupFileModelImp.BackupFileInfo> localBackupFiles) {
        // On success, the list is kept for later index lookups, and a fresh layout manager and
        // adapter are set.
        if(stateCode == LocalBackupFileModelImp.RESULT_SUCCEED) {
            this.backupFileInfoList = localBackupFiles;
            rvBackupFile.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            backupFileListAdapter = new BackupFileListAdapter(this, localBackupFiles);
            rvBackupFile.setAdapter(backupFileListAdapter);
        }else{
            ToastUtil.toast("加载失败", Toast.LENGTH_LONG);
        }
    }

    /**
     * This activity does no saving, so this callback of the listener is left empty.
     */
    @Override
    public void onSaveBackupFileToLocalFinished(int stateCode, File dstDirFile) {

    }

    @Override
    protected void onStop() {
        // Dismissed here so the dialog isn't left showing once the screen is no longer visible.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
    }

    private void deleteBackupFiles(){
        // backupFileListAdapter is set only after a successful load; without a list there is
        // nothing to delete, as for select_all.
        if(backupFileListAdapter == null) return;
        // One flag per entry of backupFileInfoList, marking the rows the user selected.
        final boolean[] flags = backupFileListAdapter.getFlags();
        if(flags != null && flags.length > 0) {
            final List<String> pathList = new ArrayList<>();
            // Collects the paths of the flagged entries, walking the list by its size.
            for (int i = 0, size = backupFileInfoList.size(); i < size; i++) {
                if (flags[i]) {
                    pathList.add(backupFileInfoList.get(i).getFilePath());
                }
            }
            // With nothing selected, no confirmation dialog is shown.
            if(pathList.size() > 0){
                new AlertDialog.Builder(this).setTitle("提示").setMessage("确定删除吗?").setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delete(pathList);
                            }
                        }).show();
            }
        }
    }

    private void delete(final List<String> pathList){
        showLoadingDialog("正在删除...");
        MyThreadExecuter.MyThreadExecuterAdapter task = new MyThreadExecuter.MyThreadExecuterAdapter() {
            @Override
            public Runnable getTask(final Semaphore mSemaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        for(int i = 0; i < pathList.size(); i++) {
                            // Each backup path is removed as a whole directory.
                            FileUtils.deleteDir(pathList.get(i));
                        }
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                // Reads the flags again on the main thread to find which rows to
                                // drop.
                                boolean[] flags = backupFileListAdapter.getFlags();
                                if(flags != null && flags.length > 0){
                                    int length = backupFileInfoList.size();
                                    // Walks back to front so that removing index i doesn't shift
                                    // entries still to be visited. With flags [T,F,T], index 2
                                    // goes first and then 0; going forward, the old index 2 would
                                    // have moved to 1.
                                    for(int i = flags.length-1; i >= 0; i--){
                                        if(flags[i]) {
                                            backupFileInfoList.remove(i);
                                            // Clears the flag so the flags left for the remaining
                                            // rows show them unselected.
                                            flags[i] = false;
                                            backupFileListAdapter.notifyItemRemoved(i);
                                            // Rebinds rows from i onward so views with a position
                                            // tag get their new index. With length 5 and i = 1,
                                            // this asks for 4 items starting at 1.
                                            backupFileListAdapter.notifyItemRangeChanged(i, length-i);
                                        }
                                    }
                                }
                                ToastUtil.toast("删除成功", Toast.LENGTH_LONG);
                            }
                        };
                        doInUIThread(task);
                        mSemaphore.release();
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(task);
    }
}
