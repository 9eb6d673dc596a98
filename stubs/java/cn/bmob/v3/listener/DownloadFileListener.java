/*
 * Stand-in for the Bmob SDK: a local back end kept in files (not the real SDK).
 * Callback of BmobFile.download, always called on the main thread: onStart, then onProgress
 * (percent 0..100) at least once, then done.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class DownloadFileListener {

    public void onStart() {
    }

    public abstract void onProgress(Integer percent, long total);

    public abstract void done(String savedPath, BmobException e);
}
