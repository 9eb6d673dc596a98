/*
 * Stores flag records and their scheduled task times in a local SQLite database and reports each
 * outcome to an OnResultListener. The list load, the save, the whole-flag delete, the batch
 * task-time delete and the flag update are wrapped as tasks for MyThreadExecuter. Each of those
 * tasks releases the executer's semaphore in finally and hands its callback to doInUIThread. The
 * single-row lookups, the single task-time delete and update, and the two count updates run on the
 * caller's thread instead; the lookups return their result, and the others call the listener
 * directly. A flaginfo row is linked by its id to rows in image_path, record_path and
 * main_flaginfo.
 */
package com.example.xf.flag.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.database.FlagDatabaseOpenHelper;
import com.example.xf.flag.util.MyThreadExecuter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Every method shares the one SQLiteOpenHelper and the one listener, both set once in the
 * constructor.
 */
public class FlagInfoModelImp implements IFlagInfoModel {
    //静态变量
    public static int RESULT_SUCCEED = 0;
    public static int RESULT_FAILED = 1;

    //成员变量
    private SQLiteOpenHelper dbHelper;
    /**
     * May be null; every callback site checks it first, so with no listener the results are simply
     * dropped.
     */
    private OnResultListener listener;

    /**
     * Opens nothing yet; SQLiteOpenHelper opens or creates the database on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public FlagInfoModelImp(Context context, OnResultListener listener){
        this.listener = listener;
        // The database file is flag.db at schema version 2; FlagDatabaseOpenHelper is handed these
        // values.
        dbHelper = new FlagDatabaseOpenHelper(context, "flag.db", null, 2);
    }

    /**
     * Loads the flags whose id falls in the given calendar year and the task times in [startTime,
     * endTime), both on a worker thread, then delivers both lists in one callback.
     */
    @Override
    public void getLocalFlagInfoList(final int year, final long startTime, final long endTime) {
        // The executer calls getTask with a semaphore, and the returned Runnable must release it
        // whatever happens.
        MyThreadExecuter.MyThreadExecuterAdapter executerAdapter = new MyThreadExecuter.MyThreadExecuterAdapter(){
            @Override
            public Runnable getTask(final Semaphore semaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        //用于保存flaginfo实例
                        final List<FlagInfo> flagInfoList = new ArrayList<FlagInfo>();
                        //用于保存任务时间实例
                        final List<MainFlagInfo> mainFlagInfoList = new ArrayList<MainFlagInfo>();
                        // Both lists are created before the try so the failure callback can still
                        // pass them, holding whatever rows were read before the exception.
                        try {
                            //开始读取数据库
                            Date date = new Date(year - 1900, 0, 1, 0, 0);
                            // The Date built just above is local midnight on 1 January of year,
                            // because Date counts years from 1900 and months from 0. For year 2021
                            // it is Date(121, 0, 1, 0, 0).
                            long yearStartTime = date.getTime();
                            // Moving the same Date forward one year gives 1 January of the next
                            // year, so yearStartTime and yearEndTime bound a half-open range in
                            // epoch milliseconds.
                            date.setYear(date.getYear() + 1);
                            long yearEndTime = date.getTime();

                            // The same readable handle is passed into createFlagInfo for its image
                            // and record lookups.
                            SQLiteDatabase db = dbHelper.getReadableDatabase();
                            //获取 year年 的flaginfo表
                            Cursor cursorFlagInfos = db.rawQuery("select * from flaginfo where id>=? and id<? order by id desc", new String[]{yearStartTime + "", yearEndTime + ""});
                            // flaginfo ids are compared against the year's millisecond bounds, so
                            // a flag belongs to the year its id value falls in; rows come newest
                            // id first, and no rows leaves the list empty.
                            if (cursorFlagInfos.moveToFirst()) {
                                do {
                                    // Each flag costs two more queries, one on image_path and one
                                    // on record_path.
                                    FlagInfo flagInfo = createFlagInfo(db, cursorFlagInfos);
                                    flagInfoList.add(flagInfo);
                                } while (cursorFlagInfos.moveToNext());
                            }
                            cursorFlagInfos.close();
                            // This filter uses the caller's startTime and endTime, independent of
                            // year. Sorting by time and then order_count keeps task times that
                            // share a timestamp in their stored order.
                            Cursor cursorMainFlagInfos = db.rawQuery("select * from main_flaginfo where time>=? and time<? order by time asc, order_count asc",
                                    new String[]{startTime + "", endTime + ""});
                            if (cursorMainFlagInfos.moveToFirst()) {
                                do {
                                    MainFlagInfo mainFlagInfo = createMainFlagInfo(cursorMainFlagInfos);
                                    mainFlagInfoList.add(mainFlagInfo);
                                } while (cursorMainFlagInfos.moveToNext());
                            }
                            cursorMainFlagInfos.close();
                            // The callback receives both lists, each possibly empty, rather than
                            // copies.
                            Runnable runnableUI = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onGetFlagInfoListFinished(RESULT_SUCCEED, flagInfoList, mainFlagInfoList);
                                    }
                                }
                            };
                            // The listener is not called on the worker thread; the callback is
                            // handed to doInUIThread instead.
                            doInUIThread(runnableUI);
                        } catch (Exception e) {
                            // Failure is still reported through the listener, with the partly
                            // filled lists.
                            Runnable runnableUI = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onGetFlagInfoListFinished(RESULT_FAILED, flagInfoList, mainFlagInfoList);
                                    }
                                }
                            };
                            doInUIThread(runnableUI);
                            e.printStackTrace();
                        } finally {
                            // Released in finally so the executer's permit comes back on success
                            // and on failure alike.
                            semaphore.release();
                        }
                    }
                };
            }
        };
        // Returns at once; the result arrives later through the listener.
        MyThreadExecuter.getInstance().addTask(executerAdapter);
    }

    /**
     * 将数据库中的flaginfo表的数据转换成flaginfo实例
     * db : 数据库实例
     * cursorFlagInfos : 指向flaginfo某条记录的游标
     */
    private FlagInfo createFlagInfo(SQLiteDatabase db, Cursor cursorFlagInfos) {
        // Reads columns by name from the cursor's current row, so the caller must have positioned
        // it on a flaginfo row and stays responsible for moving and closing it.
        FlagInfo flagInfo = new FlagInfo();
        flagInfo.setId(cursorFlagInfos.getLong(cursorFlagInfos.getColumnIndex("id")));
        flagInfo.setTitle(cursorFlagInfos.getString(cursorFlagInfos.getColumnIndex("title")));
        flagInfo.setNote(cursorFlagInfos.getString(cursorFlagInfos.getColumnIndex("note")));
        flagInfo.setRepeatCount(cursorFlagInfos.getInt(cursorFlagInfos.getColumnIndex("repeat_count")));
        flagInfo.setFinishedCount(cursorFlagInfos.getInt(cursorFlagInfos.getColumnIndex("finished_count")));
        flagInfo.setType(cursorFlagInfos.getString(cursorFlagInfos.getColumnIndex("type")));
        // The flag columns hold integers, and only exactly 1 maps to true; any other value reads
        // as false.
        flagInfo.setVisible(cursorFlagInfos.getInt(cursorFlagInfos.getColumnIndex("visible")) == 1);
        flagInfo.setPopAlarmLayout(cursorFlagInfos.getInt(cursorFlagInfos.getColumnIndex("pop_alarm_layout")) == 1);
        flagInfo.setSendNotification(cursorFlagInfos.getInt(cursorFlagInfos.getColumnIndex("send_notification")) == 1);
        // The column is spelled vbrate here and in saveFlagInfo, and its value feeds setVibrate.
        flagInfo.setVibrate(cursorFlagInfos.getInt(cursorFlagInfos.getColumnIndex("vbrate")) == 1);
        flagInfo.setRing(cursorFlagInfos.getInt(cursorFlagInfos.getColumnIndex("ring")) == 1);
        flagInfo.setStartTime(cursorFlagInfos.getLong(cursorFlagInfos.getColumnIndex("start_time")));
        flagInfo.setTimeInterval(cursorFlagInfos.getInt(cursorFlagInfos.getColumnIndex("time_interval")));
        // The id concatenated into the lookups below is a long, so the SQL text is just its
        // digits.
        flagInfo.setTimeUnit(cursorFlagInfos.getInt(cursorFlagInfos.getColumnIndex("time_unit")));
        //对应的图像表
        Cursor cursorImages = db.rawQuery("select * from image_path where id=" + flagInfo.getId(), null);
        // Stays null, not an empty list, when the flag has no image rows; code reading
        // getImagePathList must handle null.
        List<String> imagePathList = null;
        if (cursorImages.moveToFirst()) {
            imagePathList = new LinkedList<>();
            do {
                imagePathList.add(cursorImages.getString(cursorImages.getColumnIndex("path")));
            } while (cursorImages.moveToNext());
        }
        // Closed here because this cursor is local, unlike cursorFlagInfos, which the caller owns.
        cursorImages.close();
        //对应的录音表
        Cursor cursorRecords = db.rawQuery("select * from record_path where id=" + flagInfo.getId(), null);
        // Same rule as the images: null when no record_path rows exist for this id.
        List<String> recordPathList = null;
        if (cursorRecords.moveToFirst()) {
            recordPathList = new LinkedList<>();
            do {
                recordPathList.add(cursorRecords.getString(cursorRecords.getColumnIndex("path")));
            } while (cursorRecords.moveToNext());
        }
        cursorRecords.close();
        //设置
        flagInfo.setImagePathList(imagePathList);
        flagInfo.setRecordPathList(recordPathList);
        return flagInfo;
    }

    /**
     * 将数据库中的main_flaginfo表的数据转换成mainflaginfo实例
     * cursor : 数据库的游标
     */
    private MainFlagInfo createMainFlagInfo(Cursor cursor) {
        // Reads by column name from the current main_flaginfo row; confirmed and finished are true
        // only when stored as 1.
        MainFlagInfo mainFlagInfo = new MainFlagInfo();
        mainFlagInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));
        mainFlagInfo.setOrder(cursor.getInt(cursor.getColumnIndex("order_count")));
        mainFlagInfo.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        mainFlagInfo.setEndTime(cursor.getLong(cursor.getColumnIndex("end_time")));
        mainFlagInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        mainFlagInfo.setConfirmed(cursor.getInt(cursor.getColumnIndex("confirmed")) == 1);
        mainFlagInfo.setFinished(cursor.getInt(cursor.getColumnIndex("finished")) == 1);
        return mainFlagInfo;
    }

    @Override
    public FlagInfo getFlagInfo(long id) {
        // Runs synchronously on the caller's thread with no callback; returns null when no
        // flaginfo row has this id.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursorFlagInfos = db.rawQuery("select * from flaginfo where id=" + id, null);
        // Only the first matching row is turned into a FlagInfo.
        if (cursorFlagInfos.moveToFirst()) {
            return createFlagInfo(db, cursorFlagInfos);
        }
        return null;
    }

    @Override
    public MainFlagInfo getMainFlagInfo(long id, long time, int orderCount) {
        // Synchronous lookup of one task time; returns null when nothing matches.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // One flag id owns many task-time rows, so a row is picked by the triple id, time and
        // order_count. The deletes and the update below match on the same triple.
        Cursor cursor = db.rawQuery("select * from main_flaginfo where id=? and time=? and order_count=?",
                new String[]{id + "", time + "", orderCount + ""});
        if (cursor.moveToFirst()) {
            return createMainFlagInfo(cursor);
        }
        return null;
    }

    @Override
    public void saveFlagInfo(final FlagInfo flagInfo, final List<MainFlagInfo> mainFlagInfoList) {
        // Writes the flag, its image and record paths, and its task times on a worker thread, then
        // reports them back through onSaveFlagInfoFinished.
        MyThreadExecuter.MyThreadExecuterAdapter executerAdapter = new MyThreadExecuter.MyThreadExecuterAdapter() {
            @Override
            public Runnable getTask(final Semaphore semaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each execSQL below runs as its own statement. If a later one throws,
                            // rows already written stay in place while the listener gets
                            // RESULT_FAILED.
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            //写入数据
                            db.execSQL("insert into flaginfo" +
                                            "(id,title,note,repeat_count,finished_count,type," +
                                            "visible,pop_alarm_layout,send_notification,vbrate,ring, " +
                                            "start_time, time_interval, time_unit) " +
                                            "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                    new Object[]{
                                            flagInfo.getId(), flagInfo.getTitle(),
                                            flagInfo.getNote(), flagInfo.getRepeatCount(),
                                            flagInfo.getFinishedCount(), flagInfo.getType(),
                                            flagInfo.isVisible() ? 1 : 0, flagInfo.isPopAlarmLayout() ? 1 : 0,
                                            flagInfo.isSendNotification() ? 1 : 0, flagInfo.isVibrate() ? 1 : 0,
                                            flagInfo.isRing() ? 1 : 0, flagInfo.getStartTime(), flagInfo.getTimeInterval(), flagInfo.getTimeUnit()
                                    });
                            //保存图像数据到数据库
                            List<String> imagePathList = flagInfo.getImagePathList();
                            // Each path becomes one image_path row (flag id, path) in list order;
                            // a null or empty list writes no rows.
                            if (imagePathList != null && imagePathList.size() > 0) {
                                int size = imagePathList.size();
                                for (int i = 0; i < size; i++) {
                                    // The insert names no columns, so it depends on image_path
                                    // having exactly two columns, id then path.
                                    db.execSQL("insert into image_path values (?,?)", new Object[]{flagInfo.getId(), imagePathList.get(i)});
                                }
                            }
                            //保存录音数据到数据库
                            List<String> recordPathList = flagInfo.getRecordPathList();
                            if (recordPathList != null && recordPathList.size() > 0) {
                                int size = recordPathList.size();
                                for (int i = 0; i < size; i++) {
                                    // Same layout for record_path: flag id first, path second.
                                    db.execSQL("insert into record_path values(?,?)", new Object[]{flagInfo.getId(), recordPathList.get(i)});
                                }
                            }
                            // mainFlagInfoList must not be null. Here size() would throw after the
                            // flag rows are written, and the catch would report RESULT_FAILED.
                            int size = mainFlagInfoList.size();
                            for (int i = 0; i < size; i++) {
                                MainFlagInfo mainFlagInfo = mainFlagInfoList.get(i);
                                // confirmed and finished are not written here, so new task times
                                // get whatever the table gives unset columns.
                                db.execSQL("insert into main_flaginfo(id,order_count,title,time,end_time) values (?,?,?,?,?)",
                                        new Object[]{mainFlagInfo.getId(), mainFlagInfo.getOrder(), mainFlagInfo.getTitle(), mainFlagInfo.getTime(), mainFlagInfo.getEndTime()});
                            }
                            Runnable runnableUI = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        // Passes back the same flag and list objects the caller
                                        // supplied.
                                        listener.onSaveFlagInfoFinished(RESULT_SUCCEED, flagInfo, mainFlagInfoList);
                                    }
                                }
                            };
                            doInUIThread(runnableUI);
                        } catch (Exception e) {
                            Runnable runnableUI = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onSaveFlagInfoFinished(RESULT_FAILED, flagInfo, mainFlagInfoList);
                                    }
                                }
                            };
                            doInUIThread(runnableUI);
                            e.printStackTrace();
                        } finally {
                            semaphore.release();
                        }
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(executerAdapter);
    }

    @Override
    public void deleteFlagInfo(final FlagInfo flagInfo) {
        // Removes the flag and every linked row, plus its .mp3 record files, on a worker thread.
        MyThreadExecuter.MyThreadExecuterAdapter executerAdapter = new MyThreadExecuter.MyThreadExecuterAdapter() {
            @Override
            public Runnable getTask(final Semaphore semaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // Declared before the try so the failure callback can pass whatever task
                        // times were read.
                        final List<MainFlagInfo> mainFlagInfoList = new ArrayList<>();
                        try {
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            String sqlFlaginfos = "delete from flaginfo where id=" + flagInfo.getId();
                            String sqlImages = "delete from image_path where id=" + flagInfo.getId();
                            String sqlRecords = "delete from record_path where id=" + flagInfo.getId();
                            String sqlMainFlags = "delete from main_flaginfo where id=" + flagInfo.getId();
                            // Reads the task times before deleting them, so the callback can
                            // report which ones went. A fresh cursor sits before the first row, so
                            // the moveToNext loop visits every row.
                            Cursor cursor = db.rawQuery("select * from main_flaginfo where id=" + flagInfo.getId(), null);
                            while (cursor.moveToNext()) {
                                mainFlagInfoList.add(createMainFlagInfo(cursor));
                            }
                            cursor.close();
                            //删除
                            db.execSQL(sqlFlaginfos);
                            db.execSQL(sqlImages);
                            db.execSQL(sqlRecords);
                            db.execSQL(sqlMainFlags);

                            // File paths come from the passed-in flagInfo, not from the database.
                            // Record files are removed only if the caller's object carries its
                            // record list, and image files are never deleted here.
                            List<String> recordPathList = flagInfo.getRecordPathList();
                            if (recordPathList != null && recordPathList.size() > 0) {
                                //删除录音文件
                                File file;
                                String recordPath;
                                for (int i = 0, size = recordPathList.size(); i < size; i++) {
                                    recordPath = recordPathList.get(i);
                                    file = new File(recordPath);//当前录音
                                    // Only existing files whose name ends in .mp3 are deleted; a
                                    // false return from delete is ignored and still counts as
                                    // success.
                                    if (file.exists() && file.getName().endsWith(".mp3"))
                                        file.delete();
                                }
                            }


                            Runnable runnableUI = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onDeleteFlagInfoFinished(RESULT_SUCCEED, flagInfo, mainFlagInfoList);
                                    }
                                }
                            };
                            doInUIThread(runnableUI);
                        } catch (Exception e) {
                            Runnable runnableUI = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onDeleteFlagInfoFinished(RESULT_FAILED, flagInfo, mainFlagInfoList);
                                    }
                                }
                            };
                            doInUIThread(runnableUI);
                            e.printStackTrace();
                        } finally {
                            semaphore.release();
                        }
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(executerAdapter);
    }

    @Override
    public void deleteMainFlagInfos(final List<MainFlagInfo> mainFlagInfoList) {
        // Deletes each given task time, matched by id, order_count and time, on a worker thread.
        // An empty list runs no statements and still reports success.
        MyThreadExecuter.MyThreadExecuterAdapter executerAdapter = new MyThreadExecuter.MyThreadExecuterAdapter() {
            @Override
            public Runnable getTask(final Semaphore semaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            int size = mainFlagInfoList.size();
                            MainFlagInfo mainFlagInfo;
                            for (int i = 0; i < size; i++) {
                                mainFlagInfo = mainFlagInfoList.get(i);
                                // A row that no longer exists matches nothing and raises no error.
                                db.execSQL("delete from main_flaginfo where id=? and order_count=? and time=?",
                                        new Object[]{mainFlagInfo.getId(), mainFlagInfo.getOrder(), mainFlagInfo.getTime()});
                            }
                            Runnable runnableUI = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onDeleteMainFlagInfosFinished(RESULT_SUCCEED, mainFlagInfoList);
                                    }
                                }
                            };
                            doInUIThread(runnableUI);
                        } catch (Exception e) {
                            Runnable runnableUI = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onDeleteMainFlagInfosFinished(RESULT_FAILED, mainFlagInfoList);
                                    }
                                }
                            };
                            doInUIThread(runnableUI);
                            e.printStackTrace();
                        } finally {
                            semaphore.release();
                        }
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(executerAdapter);
    }

    @Override
    public void deleteMainFlagInfo(MainFlagInfo mainFlagInfo) {
        // Synchronous: the delete and the listener call both happen on the caller's thread, and a
        // failure is reported without printing the exception.
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from main_flaginfo where id=? and order_count=? and time=?",
                    new Object[]{mainFlagInfo.getId(), mainFlagInfo.getOrder(), mainFlagInfo.getTime()});
            if (listener != null) {
                listener.onDeleteMainFlagInfoFinished(RESULT_SUCCEED, mainFlagInfo);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onDeleteMainFlagInfoFinished(RESULT_FAILED, mainFlagInfo);
            }
        }
    }

    @Override
    public void updateMainFlagInfo(MainFlagInfo oldMainFlagInfo, MainFlagInfo newMainFlagInfo) {
        try {
            // Runs on the caller's thread; the listener is called directly, not through
            // doInUIThread.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Only confirmed, finished and end_time are copied from the new object. The row is
            // found by the old object's id, order_count and time, so those three and the title
            // never change here.
            db.execSQL("update main_flaginfo set confirmed=?, finished=?, end_time=? where id=? and order_count=? and time=?",
                    new Object[]{newMainFlagInfo.isConfirmed() ? 1 : 0,
                            newMainFlagInfo.isFinished() ? 1 : 0,
                            newMainFlagInfo.getEndTime(),
                            oldMainFlagInfo.getId(),
                            oldMainFlagInfo.getOrder(),
                            oldMainFlagInfo.getTime()
                    });
            if (listener != null) {
                listener.onUpdateMainFlagInfoFinished(RESULT_SUCCEED, oldMainFlagInfo, newMainFlagInfo);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onUpdateMainFlagInfoFinished(RESULT_FAILED, oldMainFlagInfo, newMainFlagInfo);
            }
            e.printStackTrace();
        }
    }

    @Override
    public void updateFlagInfo(final FlagInfo oldFlagInfo, final FlagInfo newFlagInfo) {
        // Updates a flag and, when given, replaces its image and record rows on a worker thread.
        MyThreadExecuter.MyThreadExecuterAdapter executerAdapter = new MyThreadExecuter.MyThreadExecuterAdapter() {
            @Override
            public Runnable getTask(final Semaphore semaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            // Only title, note, repeat_count, finished_count, type and visible are
                            // written. The alarm options, start_time, time_interval and time_unit
                            // keep their stored values, and the row is found by the old flag's id.
                            db.execSQL("update flaginfo set title=?, note=?, repeat_count=?, finished_count=?, type=?, visible=? where id=?",
                                    new Object[]{
                                            newFlagInfo.getTitle(), newFlagInfo.getNote(),
                                            newFlagInfo.getRepeatCount(), newFlagInfo.getFinishedCount(),
                                            newFlagInfo.getType(), newFlagInfo.isVisible() ? 1 : 0,
                                            oldFlagInfo.getId()
                                    });
                            //如果存在新的图片，更新表
                            List<String> imagePathList = newFlagInfo.getImagePathList();
                            // The stored image rows are replaced only when the new list is
                            // non-empty; a null or empty list keeps the existing rows.
                            if (imagePathList != null && imagePathList.size() > 0) {
                                db.execSQL("delete from image_path where id=" + oldFlagInfo.getId());
                                int size = imagePathList.size();
                                for (int i = 0; i < size; i++) {
                                    // New rows reuse the old flag's id, so the link to the
                                    // flaginfo row is kept.
                                    db.execSQL("insert into image_path(id,path) values (?,?)", new Object[]{oldFlagInfo.getId(), imagePathList.get(i)});
                                }
                            }
                            //如果存在新的录音文件，更新表
                            List<String> recordPathList = newFlagInfo.getRecordPathList();
                            if (recordPathList != null && recordPathList.size() > 0) {
                                // Same replace rule for records. Files of replaced recordings are
                                // left on disk.
                                db.execSQL("delete from record_path where id=" + oldFlagInfo.getId());
                                int size = recordPathList.size();
                                for (int i = 0; i < size; i++) {
                                    db.execSQL("insert into record_path values (?,?)", new Object[]{oldFlagInfo.getId(), recordPathList.get(i)});
                                }
                            }
                            Runnable runnableUI = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onUpdateFlagInfoFinished(RESULT_SUCCEED, oldFlagInfo, newFlagInfo);
                                    }
                                }
                            };
                            doInUIThread(runnableUI);
                        } catch (Exception e) {
                            Runnable runnableUI = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onUpdateFlagInfoFinished(RESULT_FAILED, oldFlagInfo, newFlagInfo);
                                    }
                                }
                            };
                            doInUIThread(runnableUI);
                            e.printStackTrace();
                        } finally {
                            semaphore.release();
                        }
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(executerAdapter);
    }

    @Override
    public void updateFlagFinishedCount(FlagInfo flagInfo, int newFinishedCount) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Synchronous; the new count is bound as a parameter while the id is concatenated into
            // the SQL.
            db.execSQL("update flaginfo set finished_count=? where id=" + flagInfo.getId(), new Object[]{newFinishedCount});
            if (listener != null) {
                listener.onUpdateFlagFinishedCountFinished(RESULT_SUCCEED, flagInfo, newFinishedCount);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onUpdateFlagFinishedCountFinished(RESULT_FAILED, flagInfo, newFinishedCount);
            }
            e.printStackTrace();
        }
    }

    @Override
    public void updateFlagRepeatCount(FlagInfo flagInfo, int newRepeatCount) {
        try {
            String sql = "update flaginfo set repeat_count=? where id=" + flagInfo.getId();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Runs on the caller's thread, and the listener is called there too.
            db.execSQL(sql, new Object[]{newRepeatCount});
            if (listener != null) {
                listener.onUpdateFlagRepeatCountFinished(RESULT_SUCCEED, flagInfo, newRepeatCount);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onUpdateFlagRepeatCountFinished(RESULT_FAILED, flagInfo, newRepeatCount);
            }
            e.printStackTrace();
        }
    }

    /**
     * Empty implementations of every callback, so a caller can extend this and override only the
     * ones it needs.
     */
    public static class OnResultListenerAdapter implements OnResultListener {
        @Override
        public void onSaveFlagInfoFinished(int result, FlagInfo newFlagInfo, List<MainFlagInfo> newMainFlagInfoList) {
        }

        @Override
        public void onDeleteMainFlagInfosFinished(int result, List<MainFlagInfo> mainFlagInfos) {
        }

        @Override
        public void onDeleteMainFlagInfoFinished(int result, MainFlagInfo mainFlagInfo) {
        }

        @Override
        public void onDeleteFlagInfoFinished(int result, FlagInfo flagInfo, List<MainFlagInfo> mainFlagInfos) {
        }

        @Override
        public void onUpdateFlagInfoFinished(int result, FlagInfo oldFlagInfo, FlagInfo newFlagInfo) {
        }

        @Override
        public void onUpdateMainFlagInfoFinished(int result, MainFlagInfo oldMainFlagInfo, MainFlagInfo newMainFlagInfo) {
        }

        @Override
        public void onUpdateFlagFinishedCountFinished(int result, FlagInfo flagInfo, int finishCount) {
        }

        @Override
        public void onUpdateFlagRepeatCountFinished(int result, FlagInfo flagInfo, int repeatCount) {
        }

        @Override
        public void onGetFlagInfoListFinished(int result, List<FlagInfo> flagInfoList, List<MainFlagInfo> mainFlagInfoList) {
        }
    }

    /**
     * Every callback's result argument is RESULT_SUCCEED or RESULT_FAILED. Worker-thread
     * operations deliver through doInUIThread, while the synchronous ones call back on the calling
     * thread.
     */
    public interface OnResultListener {
        //返回指定年份的提醒事项和指定时间段内的任务时间
        void onGetFlagInfoListFinished(int result, List<FlagInfo> flagInfoList, List<MainFlagInfo> mainFlagInfoList);

        /**
         * Receives the same objects given to saveFlagInfo.
         */
        void onSaveFlagInfoFinished(int result, FlagInfo newFlagInfo, List<MainFlagInfo> newMainFlagInfoList);

        /**
         * mainFlagInfos are the task-time rows read just before they were deleted.
         */
        void onDeleteFlagInfoFinished(int result, FlagInfo flagInfo, List<MainFlagInfo> mainFlagInfos);

        /**
         * 成功的话就是删除发送过的任务时间
         */
        void onDeleteMainFlagInfosFinished(int result, List<MainFlagInfo> mainFlagInfos);

        /**
         * Called on the thread that called deleteMainFlagInfo.
         */
        void onDeleteMainFlagInfoFinished(int result, MainFlagInfo mainFlagInfo);

        void onUpdateFlagInfoFinished(int result, FlagInfo oldFlagInfo, FlagInfo newFlagInfo);

        void onUpdateMainFlagInfoFinished(int result, MainFlagInfo oldMainFlagInfo, MainFlagInfo newMainFlagInfo);

        /**
         * Carries the requested count, whether or not the update succeeded.
         */
        void onUpdateFlagFinishedCountFinished(int result, FlagInfo flagInfo, int finishCount);

        void onUpdateFlagRepeatCountFinished(int result, FlagInfo flagInfo, int repeatCount);
    }

}
