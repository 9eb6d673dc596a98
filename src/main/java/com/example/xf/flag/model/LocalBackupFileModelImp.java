/*
 * Manages backup archives named "<millis>.flag" in the backups folder under
 * Constants.APP_FILE_PATH. getFile lists and parses these archives, and saveFiles zips the given
 * paths into a new one. Each method queues a MyThreadExecuter task and returns at once. The task
 * does the file work, then hands a Runnable to doInUIThread that reports RESULT_SUCCEED or
 * RESULT_FAILED to the listener. It releases the executor's semaphore in finally on every path.
 */
package com.example.xf.flag.model;

import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.util.FileUtils;
import com.example.xf.flag.util.MyThreadExecuter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

public class LocalBackupFileModelImp implements IFileModel {
    /**
     * Result codes passed as resultCode to every OnResultListener callback from this class.
     */
    public static final int RESULT_SUCCEED = 0;
    public static final int RESULT_FAILED = 1;

    /**
     * Set once in the constructor and may be null; each posted callback checks for null before
     * calling it.
     */
    private OnResultListener listener;

    public LocalBackupFileModelImp(OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void getFile() {
        // The adapter's task releases the semaphore it is given in finally, after both success and
        // failure.
        MyThreadExecuter.MyThreadExecuterAdapter adapter = new MyThreadExecuter.MyThreadExecuterAdapter() {
            @Override
            public Runnable getTask(final Semaphore semaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File backupFileDir = new File(Constants.APP_FILE_PATH + "/backups");
                            // A missing or empty folder is reported as an empty list (listFiles
                            // gives null when the folder is missing or not a folder).
                            File[] files = backupFileDir.listFiles();
                            if (files == null) {
                                files = new File[0];
                            }
                            final List<BackupFileInfo> backupFileInfoList = new ArrayList<>();
                            for (int i = 0; i < files.length; i++) {
                                String fileName = files[i].getName();
                                // Files without the .flag suffix are skipped, so other files in
                                // the folder never reach the parse below.
                                if (!fileName.endsWith(".flag")) {
                                    continue;
                                }
                                // The time is everything before the first dot: "12345.flag" gives
                                // "12345". A name such as "a.b.flag" gives "a", and Long.valueOf
                                // then throws NumberFormatException. The catch below turns that
                                // into RESULT_FAILED for the whole listing.
                                int splitIndex = fileName.indexOf(".");
                                if (fileName.endsWith(".flag")) {
                                    String time = fileName.substring(0, splitIndex);
                                    backupFileInfoList.add(new BackupFileInfo(Long.valueOf(time), files[i].getAbsolutePath(), FileUtils.getDirSize(files[i].getAbsolutePath())));

                                }
                            }
                            //按照时间由小到大排序
                            Collections.sort(backupFileInfoList, new Comparator<BackupFileInfo>() {
                                @Override
                                public int compare(BackupFileInfo o1, BackupFileInfo o2) {
                                    // Orders by the time parsed from the file name, oldest first.
                                    if (o1.getTime() < o2.getTime()) {
                                        return -1;
                                    } else {
                                        return 1;
                                    }
                                }
                            });
                            // The listener is not called on this worker thread; the result is
                            // handed to doInUIThread instead.
                            Runnable uiTask = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onGetLocalBackupFileFinished(RESULT_SUCCEED, backupFileInfoList);
                                    }
                                }
                            };
                            doInUIThread(uiTask);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Runnable uiTask = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onGetLocalBackupFileFinished(RESULT_FAILED, null);
                                    }
                                }
                            };
                            doInUIThread(uiTask);
                        } finally {
                            semaphore.release();
                        }
                    }
                };
            }
        };
        // Only queues the work; the list arrives later through onGetLocalBackupFileFinished.
        MyThreadExecuter.getInstance().addTask(adapter);
    }

    @Override
    public void saveFiles(final String... path) {
        MyThreadExecuter.MyThreadExecuterAdapter adapter = new MyThreadExecuter.MyThreadExecuterAdapter() {
            @Override
            public Runnable getTask(final Semaphore semaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The millisecond clock becomes the file name, which getFile later
                            // parses back into BackupFileInfo.time for sorting.
                            final long time = System.currentTimeMillis();
                            final String desPath = Constants.APP_FILE_PATH + "/backups/" + time + ".flag";
                            // path may hold several sources for one archive. Any exception from
                            // zip leads to RESULT_FAILED with a null file.
                            FileUtils.zip(desPath, path);
                            //存储到本地压缩文件成功，通知回调接口
                            Runnable uiTask = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onSaveBackupFileToLocalFinished(RESULT_SUCCEED, new File(desPath));
                                    }
                                }
                            };
                            doInUIThread(uiTask);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Runnable uiTask = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onSaveBackupFileToLocalFinished(RESULT_FAILED, null);
                                    }
                                }
                            };
                            doInUIThread(uiTask);
                        } finally {
                            semaphore.release();
                        }
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(adapter);
    }

    public interface OnResultListener {
        void onSaveBackupFileToLocalFinished(int resultCode, File zipFile);//数据压缩到本地结束

        void onGetLocalBackupFileFinished(int resultCode, List<BackupFileInfo> backupFileInfoList);//获取本地压缩文件结束
    }

    /**
     * time is parsed from the file name, which saveFiles sets to the clock at save time, not read
     * from file system metadata.
     */
    public static class BackupFileInfo {
        long time;//文件创建时间
        String filePath;//文件路径
        float fileSize;//文件大小

        public BackupFileInfo(long time, String filePath, float fileSize) {
            this.time = time;
            this.filePath = filePath;
            this.fileSize = fileSize;
        }

        public long getTime() {
            return time;
        }

        public String getFilePath() {
            return filePath;
        }

        public float getFileSize() {
            return fileSize;
        }
    }
}
