/*
 * A started service that copies the app's databases and shared preferences directories to a local
 * backup at most about once a day, then stops itself.
 */
package com.example.xf.flag.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.example.xf.flag.model.IFileModel;
import com.example.xf.flag.model.LocalBackupFileModelImp;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.ToastUtil;

import java.io.File;
import java.util.List;

public class AutoBackupService extends Service implements LocalBackupFileModelImp.OnResultListener {

    private IFileModel fileModel;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself is the listener, so the model reports through the callbacks below.
        fileModel = new LocalBackupFileModelImp(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long latest_auto_backup_time = (long) CommonUtils.getPreference("latest_auto_backup_time","Long", 0L);
        long now = System.currentTimeMillis();
        // Backs up only when more than 86,400,000 ms (24 hours) have passed since the last
        // recorded backup. With the default of 0, the first run always backs up.
        if (now - latest_auto_backup_time > 1000L * 3600 * 24){
            fileModel.saveFiles(getApplicationInfo().dataDir + "/databases", getApplicationInfo().dataDir + "/shared_prefs");
        }else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onGetLocalBackupFileFinished(int result_code, List<LocalBackupFileModelImp.BackupFileInfo> list) {

    }

    @Override
    public void onSaveBackupFileToLocalFinished(int result_code, File file) {
        // The time is saved only on success, so a failed backup is tried again on the next start.
        if (result_code == LocalBackupFileModelImp.RESULT_SUCCEED){
            ToastUtil.toast("已自动备份到" + file.getAbsolutePath(), Toast.LENGTH_LONG);
            CommonUtils.savePreference("latest_auto_backup_time","Long", System.currentTimeMillis());
        }
        stopSelf();
    }
}
