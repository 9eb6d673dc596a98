/*
 * Checks a remote HistoricalVersion table for a newer app release, downloads the installer file,
 * and fetches the update log of one version, all through asynchronous Bmob SDK calls whose results
 * come back through two listener interfaces. checkUpdate and getUpdateLog both fetch the whole
 * table and scan its rows on the client. downloadUpdate keeps the one active BmobFile in a field
 * so that a later download or cancleDownload can stop it. Each callback checks its listener for
 * null first, so with no listener set the result is dropped silently.
 */
package com.example.xf.flag.internet;

import android.util.Log;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;
import cn.bmob.v3.listener.QueryListener;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateHelper {

    /**
     * Result codes passed as the first argument of every listener callback; failures also carry a
     * message string.
     */
    public static final int RESULT_SUCCEED = 0;
    public static final int RESULT_FAILED = 1;
    /**
     * Receives the results of checkUpdate and getUpdateLog; may be null.
     */
    private OnUpdateLintener updateListener;
    private OnDownloadListener downloadListener;
    /**
     * The download currently running or last started; replaced by each downloadUpdate call and
     * read by cancleDownload.
     */
    private BmobFile bmobFile;

    public UpdateHelper(OnUpdateLintener updateListener,OnDownloadListener downloadListener){
        this.updateListener = updateListener;
        this.downloadListener = downloadListener;
    }

    /**
     * 从服务器获得最新版本的版本信息和更新日志。
     * @param currentVersionCode 当前的版本号
     */
    public void checkUpdate(final int currentVersionCode){
        // Fetches every row of the table and picks the newest on the client rather than filtering
        // on the server.
        BmobQuery<Object> query = new BmobQuery<>("HistoricalVersion");
        query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray jsonArray, BmobException e) {
                if (updateListener != null) {
                    if(e==null){
                        JSONObject object = null;
                        try{
                            // Starts below any real code so the first row always wins; with an
                            // empty table it stays -1, object stays null, and the result is
                            // reported as no update for any current code of -1 or more.
                            int maxVersionCode = -1;
                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject rowObject = jsonArray.getJSONObject(i);
                                int tempVersionCode = rowObject.getInt("VersionCode");
                                // Strict less-than keeps the first of several rows that share the
                                // highest code. Example: codes 3, 5, 4 leave maxVersionCode at 5
                                // and object pointing at the row with 5.
                                if (maxVersionCode < tempVersionCode){
                                    maxVersionCode = tempVersionCode;
                                    object = rowObject;
                                }
                            }
                            // Only a strictly higher code counts as an update: with current 4 and
                            // max 5 the listener gets row 5's name, log and download URL; with
                            // current 5 it gets the no-update failure.
                            if (maxVersionCode > currentVersionCode) {
                                updateListener.onCheckUpdateFinished(RESULT_SUCCEED, null, maxVersionCode,
                                        object.getString("VersionName"),
                                        object.getString("UpdateLog"),
                                        object.getString("ApkURL"));
                            }else {
                                updateListener.onCheckUpdateFinished(RESULT_FAILED,"暂时没有更新",-1,null,null,null);
                            }
                        }catch (Exception ee){
                            ee.printStackTrace();
                            updateListener.onCheckUpdateFinished(RESULT_FAILED,"暂时没有更新",-1,null,null,null);
                        }

                    }else{
                        Log.i("xf","-------------------e: " +e.getMessage());
                        // Query errors pass the SDK message through as the error text.
                        updateListener.onCheckUpdateFinished(RESULT_FAILED,e.getMessage(),-1,null,null,null);
                    }
                }
            }
        });

    }

    /**
     * 下载新的安装文件，自动替换旧文件（如果有的话）
     * @param downloadURL
     */
    public void downloadUpdate(final String destFilePath, String downloadURL){

        // Any earlier file at the destination is removed first so the download writes a fresh
        // file.
        final File file = new File(destFilePath);
        if (file.exists()){
            file.delete();
        }
        // Only one download is tracked: a previous one is cancelled before the new one starts.
        if (bmobFile != null){
            bmobFile.cancel();
            bmobFile = null;
        }
        // Built from the URL alone; no local file is attached to it.
        bmobFile = new BmobFile(null,null,downloadURL);
        bmobFile.download(file, new DownloadFileListener() {
            @Override
            public void onStart() {
                // 开始下载
                if (downloadListener != null){
                    downloadListener.onStartDownload();
                }
            }

            @Override
            public void done(String s, BmobException e) {
                // 结束下载
                if (downloadListener != null){
                    if (e==null){
                        // On success the listener receives the same destination File, ready to be
                        // installed.
                        downloadListener.onDownloadFinished(RESULT_SUCCEED,null,file);
                    }else{
                        downloadListener.onDownloadFinished(RESULT_FAILED,e.getMessage(),null);
                    }
                }
            }

            @Override
            public void onProgress(Integer progress, long total) {
                // 下载中
                if (downloadListener != null){
                    downloadListener.onDownloading(progress,total);
                }
            }
        });

    }

    /**
     * 取消下载。
     */
    public void cancleDownload(){
        // Fires onCancleDownload only when a download was started on this helper; the field is not
        // cleared when a download ends, so a later call still reaches the listener.
        if (bmobFile != null){
            bmobFile.cancel();
            if (downloadListener != null){
                downloadListener.onCancleDownload();
            }
        }
    }

    /**
     * 获取对应版本的更新日志
     * @param versionCode
     */
    public void getUpdateLog(final int versionCode){
        // Same full-table fetch as checkUpdate; here the rows are matched against one exact
        // version code.
        BmobQuery<Object> query = new BmobQuery<>("HistoricalVersion");
        query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray jsonArray, BmobException e) {
                if (updateListener != null) {
                    if(e==null){
                        try{
                            boolean isContained = false;
                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject rowObject = jsonArray.getJSONObject(i);
                                int tempVersionCode = rowObject.getInt("VersionCode");
                                // Reports the first matching row only, then breaks so the listener
                                // is called exactly once.
                                if (versionCode == tempVersionCode) {
                                    updateListener.onGetUpdateLogFinished(RESULT_SUCCEED,null,rowObject.getString("VersionName")
                                                ,rowObject.getString("UpdateLog"));
                                    isContained = true;
                                    break;
                                }
                            }
                            // No row with this code gives a failure with the no-log message.
                            if (!isContained){
                                updateListener.onGetUpdateLogFinished(RESULT_FAILED,"暂没有更新日志",null,null);
                            }

                        }catch (Exception ee){
                            ee.printStackTrace();
                            updateListener.onGetUpdateLogFinished(RESULT_FAILED,"服务器好像出了点儿问题",null,null);
                        }

                    }else{
                        updateListener.onGetUpdateLogFinished(RESULT_FAILED,e.getMessage(),null,null);
                    }
                }
            }
        });

    }


    /**
     * Receives checkUpdate and getUpdateLog results; on failure the version and text arguments are
     * -1 or null.
     */
    public interface OnUpdateLintener{
        void onCheckUpdateFinished(int result, String error, int newVersionCode, String newVersionName,String updateLog,String downloadUrl);
        void onGetUpdateLogFinished(int result, String error, String versionName, String updateLog);
    }

    public interface OnDownloadListener{
        void onStartDownload();
        // 更新进度
        void onDownloading(int progress,long total);
        // 下载成功后会返回一个文件，可根据该文件进行安装
        void onDownloadFinished(int result,String error,File file);
        void onCancleDownload();

    }

}
