/*
 * Stand-in for the Bmob SDK: a local back end kept in files (not the real SDK).
 * A stored file: uploadblock copies a local file into <data folder>/files/ and gives it a
 * file: URL; download copies what a file: URL names to a local file.
 */
package cn.bmob.v3.datatype;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Files are kept in a local folder under file: URLs, not uploaded to Bmob storage under http(s)
 * URLs.
 */
public class BmobFile {

    private String filename;
    private String group;
    private volatile String url;
    private File localFile;
    private volatile AtomicBoolean downloadCanceled;

    public BmobFile(File file) {
        this.localFile = file;
        this.filename = file.getName();
    }

    public BmobFile(String fileName, String group, String url) {
        this.filename = fileName;
        this.group = group;
        this.url = url;
    }

    public String getFileUrl() {
        return url;
    }

    /** Copies the local file into the stored files; getFileUrl() then gives its file: URL. */
    public void uploadblock(final UploadFileListener listener) {
        Bmob.runInBackground(new Runnable() {
            @Override
            public void run() {
                BmobException error = null;
                String storedUrl = null;
                File target = null;
                try {
                    if (localFile == null || !localFile.isFile()) {
                        throw new BmobException("要上传的文件不存在: " + localFile);
                    }
                    File dir = new File(Bmob.getDataDir(), "files");
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new BmobException("无法创建目录 " + dir);
                    }
                    // A random prefix lets two files with the same name be stored side by side.
                    target = new File(dir, UUID.randomUUID().toString().replace("-", "") + "_" + localFile.getName());
                    copy(localFile, target, null, null);
                    storedUrl = target.toURI().toString();
                } catch (Exception e) {
                    if (target != null) {
                        target.delete();
                    }
                    error = Bmob.toBmobException(e);
                }
                final String resultUrl = storedUrl;
                final BmobException result = error;
                Bmob.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            url = resultUrl;
                        }
                        listener.done(result);
                    }
                });
            }
        });
    }

    /** Copies the file named by the file: URL to dest, creating its folders. */
    public void download(final File dest, final DownloadFileListener listener) {
        final AtomicBoolean canceled = new AtomicBoolean(false);
        downloadCanceled = canceled;
        final String sourceUrl = url;
        Bmob.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!canceled.get()) {
                    listener.onStart();
                }
            }
        });
        Bmob.runInBackground(new Runnable() {
            @Override
            public void run() {
                BmobException error = null;
                try {
                    // Only file: URLs can be downloaded here; any other URL, including http(s),
                    // fails with a BmobException.
                    File source = fileOf(sourceUrl);
                    if (!source.isFile()) {
                        throw new BmobException("文件不存在: " + sourceUrl);
                    }
                    File parent = dest.getAbsoluteFile().getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new BmobException("无法创建目录 " + parent);
                    }
                    if (!copy(source, dest, listener, canceled)) {
                        dest.delete();
                        return;
                    }
                } catch (Exception e) {
                    error = Bmob.toBmobException(e);
                }
                final BmobException result = error;
                Bmob.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!canceled.get()) {
                            listener.done(result == null ? dest.getAbsolutePath() : null, result);
                        }
                    }
                });
            }
        });
    }

    /** Removes the stored file that the URL names. */
    public void delete(final UpdateListener listener) {
        final String sourceUrl = url;
        Bmob.runInBackground(new Runnable() {
            @Override
            public void run() {
                BmobException error = null;
                try {
                    File file = fileOf(sourceUrl);
                    File dir = new File(Bmob.getDataDir(), "files");
                    // Only files directly inside the files folder can be deleted; any other file:
                    // URL fails.
                    if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                        throw new BmobException("不是已上传的文件: " + sourceUrl);
                    }
                    if (!file.isFile()) {
                        throw new BmobException("文件不存在: " + sourceUrl);
                    }
                    if (!file.delete()) {
                        throw new BmobException("无法删除文件: " + sourceUrl);
                    }
                } catch (Exception e) {
                    error = Bmob.toBmobException(e);
                }
                Bmob.postDone(listener, error);
            }
        });
    }

    /** Stops the running download; its listener is called no more. */
    public void cancel() {
        AtomicBoolean canceled = downloadCanceled;
        if (canceled != null) {
            canceled.set(true);
        }
    }

    private static File fileOf(String url) throws BmobException {
        if (url == null || !url.regionMatches(true, 0, "file:", 0, 5)) {
            throw new BmobException("不支持的文件地址: " + url);
        }
        try {
            return new File(new URI(url));
        } catch (Exception e) {
            throw new BmobException("无效的文件地址: " + url);
        }
    }

    /** Copies source to dest; false when canceled on the way. Progress goes to the listener if given. */
    private static boolean copy(File source, File dest, final DownloadFileListener listener,
                                final AtomicBoolean canceled) throws IOException {
        final long total = source.length();
        int lastPercent = -1;
        long copied = 0;
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (canceled != null && canceled.get()) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    copied += n;
                    int percent = total > 0 ? (int) Math.min(100, copied * 100 / total) : 100;
                    if (listener != null && percent != lastPercent) {
                        lastPercent = percent;
                        postProgress(listener, canceled, percent, total);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (canceled != null && canceled.get()) {
            return false;
        }
        if (listener != null && lastPercent != 100) {
            postProgress(listener, canceled, 100, total);
        }
        return true;
    }

    private static void postProgress(final DownloadFileListener listener, final AtomicBoolean canceled,
                                     final int percent, final long total) {
        Bmob.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!canceled.get()) {
                    listener.onProgress(percent, total);
                }
            }
        });
    }
}
