/*
 * Backs up the app's local databases and shared preferences to cloud file storage for one user
 * account, and downloads that backup again. Both directions first look up the account's row in the
 * UserAccount table to read its backup file URL. Saving zips the data directories into a temp file
 * on an executor thread, then through doInUIThread replaces any old cloud file, uploads the new
 * one and writes its URL back to the account row. Getting downloads the file at the stored URL
 * into the same temp path. Results arrive through OnResultListener with RESULT_SUCCEED or
 * RESULT_FAILED.
 */
package com.example.xf.flag.model;

import android.text.TextUtils;
import android.util.Log;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.example.xf.flag.activity.MyApplication;
import com.example.xf.flag.bean.UserAccount;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.util.FileUtils;
import com.example.xf.flag.util.MyThreadExecuter;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CloudBackupFileModelImp implements IFileModel {

    public static final int RESULT_SUCCEED = 0;
    public static final int RESULT_FAILED = 1;


    /**
     * Account whose backup is read and written; its account field is the key used in every lookup.
     */
    private UserAccount userAccount;
    private OnResultListener listener;

    public CloudBackupFileModelImp(OnResultListener listener, UserAccount userAccount){
        this.userAccount = userAccount;
        this.listener = listener;
    }

    @Override
    public void getFile() {
        BmobQuery<UserAccount> query = new BmobQuery<>("UserAccount");
        // Finds the row by the account field; the first returned row is used.
        query.addWhereEqualTo("account",userAccount.getAccount());
        query.findObjects(new FindListener<UserAccount>() {
            @Override
            public void done(List<UserAccount> accounts, BmobException e) {
                if (listener != null) {
                    if (e == null) {
                        UserAccount account = accounts.get(0);
                        String fileUrl = account.getBackupFileUrl();
                        // No stored URL means the account has no uploaded backup, reported as a
                        // failure without any download.
                        if (TextUtils.isEmpty(fileUrl)) {
                            listener.onGetCloudBackupFileFinished(RESULT_FAILED, "该账号没有云备份", null);
                        } else {
                            BmobFile bmobFile = new BmobFile(null,null,fileUrl);
                            // Downloads to APP_FILE_PATH/tmp/<account>_backup.flag, the same path
                            // saveFiles zips into, so an older local copy is deleted first.
                            final File localFile = new File(Constants.APP_FILE_PATH + "/tmp", account.getAccount() + "_backup" + ".flag");
                            if (localFile.exists()) {
                                localFile.delete();
                            }
                            bmobFile.download(localFile, new DownloadFileListener() {

                                @Override
                                public void done(String s, BmobException e) {
                                    if (listener != null) {
                                        if (e == null) {
                                            // Success hands the listener the downloaded file for
                                            // the caller to restore from.
                                            listener.onGetCloudBackupFileFinished(RESULT_SUCCEED, null, localFile);
                                        } else {
                                            listener.onGetCloudBackupFileFinished(RESULT_FAILED, e.getMessage(), null);
                                            Log.i("xf","---------------"+e.getMessage());
                                        }
                                    }
                                }

                                // Progress is ignored; only the final result is reported.
                                @Override
                                public void onProgress(Integer integer, long l) {

                                }
                            });
                        }
                    } else {
                        listener.onGetCloudBackupFileFinished(RESULT_FAILED, e.getMessage(), null);
                        Log.i("xf","-------------"+e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void saveFiles(String... filePaths) {

        MyThreadExecuter.MyThreadExecuterAdapter adapter = new MyThreadExecuter.MyThreadExecuterAdapter(){
            @Override
            public Runnable getTask(final Semaphore semaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // Built from the account held by this model, matching the download path in
                        // getFile.
                        final File file = new File(Constants.APP_FILE_PATH + "/tmp/" + userAccount.getAccount() + "_backup" + ".flag");
                        if (file.exists()) {
                            file.delete();
                        }

                        // Both directories under the app's data dir go into one archive: the
                        // SQLite databases and the shared preferences.
                        String dbPath = MyApplication.getApplication().getApplicationInfo().dataDir + "/databases";
                        String preferencesPath = MyApplication.getApplication().getApplicationInfo().dataDir + "/shared_prefs";
                        FileUtils.zip(file.getAbsolutePath(), dbPath, preferencesPath);
                        // The cloud steps run only after the archive has been written.
                        Runnable uiRunnable = new Runnable() {
                            @Override
                            public void run() {
                                BmobQuery<UserAccount> query = new BmobQuery<>("UserAccount");
                                query.addWhereEqualTo("account", userAccount.getAccount());
                                query.findObjects(new FindListener<UserAccount>() {

                                    @Override
                                    public void done(List<UserAccount> accounts, BmobException e) {
                                        if (listener != null) {
                                            if (e == null) {
                                                final UserAccount account = accounts.get(0);
                                                String fileUrl = account.getBackupFileUrl();
                                                if (TextUtils.isEmpty(fileUrl)) {
                                                    uploadFile(account, file.getAbsolutePath());
                                                } else {
                                                    BmobFile bmobFile = new BmobFile(null, null, fileUrl);
                                                    // An existing cloud backup is deleted before
                                                    // uploading the new one; uploadFile is called in the
                                                    // callback whatever the delete result, so a failed
                                                    // delete still goes on to upload.
                                                    bmobFile.delete(new UpdateListener() {
                                                        @Override
                                                        public void done(BmobException e) {
                                                            uploadFile(account, file.getAbsolutePath());
                                                        }
                                                    });
                                                }
                                            } else {
                                                listener.onSaveBackupFileToCloudFinished(RESULT_FAILED, e.getMessage());
                                            }
                                        }
                                    }
                                });

                            }
                        };
                        doInUIThread(uiRunnable);
                        // Released as soon as the cloud step is handed to doInUIThread, before any
                        // network result arrives.
                        semaphore.release();
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(adapter);

    }

    /**
     * Uploads the archive, then stores its new URL on the account row; the listener hears success
     * only after both the upload and the row update succeed.
     */
    private void uploadFile(final UserAccount userAccount, String filePath){
        final File file = new File(filePath);
        if (file.exists()){
            final BmobFile bmobFile = new BmobFile(file);
            bmobFile.uploadblock(new UploadFileListener() {
                @Override
                public void done(BmobException e) {
                    if (listener != null){
                        if (e==null) {
                            // Setting the URL on the looked-up account and calling update writes
                            // it to that account's row, so a later getFile finds the new backup.
                            userAccount.setBackupFileUrl(bmobFile.getFileUrl());
                            userAccount.update(new UpdateListener() {
                                @Override
                                public void done(BmobException e) {
                                    if (e==null){
                                        listener.onSaveBackupFileToCloudFinished(RESULT_SUCCEED, null);
                                    }else {
                                        listener.onSaveBackupFileToCloudFinished(RESULT_FAILED, e.getMessage());
                                    }
                                }
                            });
                        }else{
                            listener.onSaveBackupFileToCloudFinished(RESULT_FAILED, e.getMessage());
                            Log.i("xf","-----------------"+e.getMessage());
                        }
                    }
                }
            });
        }else if (listener != null){
            // A missing archive file fails at once with a generic backup-failed message and no
            // upload.
            listener.onSaveBackupFileToCloudFinished(RESULT_FAILED, "备份失败");
        }

    }

    /**
     * Save reports only a code and message; get also returns the downloaded file, or null on
     * failure.
     */
    public interface OnResultListener{
        void onSaveBackupFileToCloudFinished(int result,String errorMessage);
        void onGetCloudBackupFileFinished(int result,String errorMessage,File backFile);
    }
}
