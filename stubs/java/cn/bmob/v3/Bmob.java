/*
 * Stand-in for the Bmob SDK: a local back end kept in files (not the real SDK).
 * The data folder is getFilesDir()/bmob of the context given to initialize, unless the system
 * property "bmob.dir" names another. A table is the file <folder>/<Table>.json holding a JSON
 * array of rows (column -> value, plus "objectId"); stored files go to <folder>/files/.
 * Work runs on one background thread; every callback is posted to the main thread.
 */
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Bmob {

    static final Object TABLE_LOCK = new Object();

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "bmob-local");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static volatile Context context;

    private Bmob() {
    }

    public static void initialize(Context context, String appId) {
        Context app = context.getApplicationContext();
        Bmob.context = app != null ? app : context;
    }

    /** The data folder (for the stand-in's own classes). */
    public static File getDataDir() throws BmobException {
        String dir = System.getProperty("bmob.dir");
        if (dir != null && dir.length() > 0) {
            return new File(dir);
        }
        Context c = context;
        if (c == null) {
            throw new BmobException("Bmob 没有初始化");
        }
        return new File(c.getFilesDir(), "bmob");
    }

    /** Runs work off the main thread, one job after another (for the stand-in's own classes). */
    public static void runInBackground(Runnable work) {
        WORKER.execute(work);
    }

    /** Posts a callback to the main thread (for the stand-in's own classes). */
    public static void runOnMainThread(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Posts an UpdateListener's result to the main thread (for the stand-in's own classes). */
    public static void postDone(final UpdateListener listener, final BmobException result) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.done(result);
            }
        });
    }

    /** The exception as a BmobException (for the stand-in's own classes). */
    public static BmobException toBmobException(Exception e) {
        if (e instanceof BmobException) {
            return (BmobException) e;
        }
        return new BmobException(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    // The two below are called with TABLE_LOCK held.

    static JSONArray readTable(String table) throws BmobException {
        File file = new File(getDataDir(), table + ".json");
        if (!file.isFile()) {
            return new JSONArray();
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                String text = new String(bytes.toByteArray(), "UTF-8").trim();
                return text.isEmpty() ? new JSONArray() : new JSONArray(text);
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            throw new BmobException("读取表 " + table + " 失败: " + e.getMessage());
        }
    }

    static void writeTable(String table, JSONArray rows) throws BmobException {
        File dir = getDataDir();
        File file = new File(dir, table + ".json");
        File tmp = new File(dir, table + ".json.tmp");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("无法创建目录 " + dir);
            }
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(rows.toString(2).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                file.delete();
                if (!tmp.renameTo(file)) {
                    throw new IOException("无法写入 " + file);
                }
            }
        } catch (IOException | JSONException e) {
            tmp.delete();
            throw new BmobException("写入表 " + table + " 失败: " + e.getMessage());
        }
    }

    static int indexOfRow(JSONArray rows, String objectId) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && objectId.equals(row.optString("objectId", null))) {
                return i;
            }
        }
        return -1;
    }
}
