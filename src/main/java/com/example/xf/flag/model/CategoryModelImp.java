/*
 * Stores user-defined categories for flags in the local SQLite database and keeps the flaginfo
 * table consistent with them. Listing, deleting and renaming run as tasks on MyThreadExecuter:
 * each task does its queries, hands the listener call to doInUIThread, and releases the executor's
 * semaphore in finally so it is released on both the success and failure paths. Saving runs
 * directly on the caller's thread and calls the listener there. Every operation reports
 * RESULT_SUCCEED or RESULT_FAILED together with the data it worked on; with a null listener
 * results are discarded.
 */
package com.example.xf.flag.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.example.xf.flag.bean.CategoryInfo;
import com.example.xf.flag.database.FlagDatabaseOpenHelper;
import com.example.xf.flag.util.MyThreadExecuter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CategoryModelImp implements ICategoryModel{

    /**
     * Result codes for the first argument of each OnResultListener callback.
     */
    public static int RESULT_SUCCEED = 0;
    public static int RESULT_FAILED = 1;

    private OnResultListener listener;
    private SQLiteOpenHelper dbHelper;

    public CategoryModelImp(Context context,OnResultListener listener){
        this.listener = listener;
        // Opens flag.db at schema version 2; FlagDatabaseOpenHelper creates the tables and seeds
        // one default category on first use, and drops and recreates every table when it finds an
        // older version.
        dbHelper = new FlagDatabaseOpenHelper(context,"flag.db",null,2);
    }

    @Override
    public void getLocalCategoryInfoList() {

        MyThreadExecuter.MyThreadExecuterAdapter adapter = new MyThreadExecuter.MyThreadExecuterAdapter(){
            @Override
            public Runnable getTask(Semaphore semaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        final List<CategoryInfo> categoryInfoList = new ArrayList<>();
                        try{
                            SQLiteDatabase database = dbHelper.getReadableDatabase();
                            // Ascending create_time returns categories oldest first.
                            Cursor cursor = database.rawQuery("select * from category order by create_time asc",null);
                            // An empty category table skips the loop, so the listener gets an
                            // empty list with RESULT_SUCCEED.
                            if (cursor.moveToFirst()){
                                do {
                                    CategoryInfo categoryInfo = new CategoryInfo();
                                    categoryInfo.setCategoryName(cursor.getString(cursor.getColumnIndex("category_name")));
                                    categoryInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                                    // The flag count comes from counting flaginfo rows whose type
                                    // equals the category name, not from the stored flag_count
                                    // column. Example: three flags of type "work" give flagCount 3
                                    // whatever flag_count holds.
                                    Cursor cursorGetFlagCount = database.rawQuery("select * from flaginfo where type=?",new String[]{categoryInfo.getCategoryName()});
                                    // getCount gives the number of matching rows; this
                                    // per-category cursor is closed before moving to the next
                                    // category.
                                    categoryInfo.setFlagCount(cursorGetFlagCount.getCount());
                                    categoryInfoList.add(categoryInfo);
                                    cursorGetFlagCount.close();
                                }while (cursor.moveToNext());
                            }
                            cursor.close();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null){
                                        listener.onGetCategoryInfoList(RESULT_SUCCEED,categoryInfoList);
                                    }
                                }
                            };
                            // categoryInfoList is final so the nested Runnable can read it after
                            // the query finishes.
                            doInUIThread(runnable);
                        }catch (Exception e){
                            e.printStackTrace();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null){
                                        // On failure the listener still receives the list, holding
                                        // whatever categories were read before the error.
                                        listener.onGetCategoryInfoList(RESULT_FAILED,categoryInfoList);
                                    }
                                }
                            };
                            doInUIThread(runnable);
                        }finally {
                            // Released in finally so an exception in the query path still releases
                            // the semaphore.
                            semaphore.release();
                        }
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(adapter);
    }

    @Override
    public void saveCategoryInfo(CategoryInfo categoryInfo) {
        // Runs on the calling thread, unlike the other operations; getWritableDatabase may create
        // or upgrade the database on its first call.
        try{
            // category_name is the primary key, so saving a name that already exists throws here
            // and the listener gets RESULT_FAILED with the same object.
            dbHelper.getWritableDatabase().execSQL("insert into category values(?,?,?)"
                    ,new Object[]{categoryInfo.getCategoryName(),categoryInfo.getCreateTime(),categoryInfo.getFlagCount()});
            if (listener != null){
                listener.onSaveCategoryInfoFinished(RESULT_SUCCEED,categoryInfo);
            }
        }catch (Exception e){
            e.printStackTrace();
            if (listener != null){
                listener.onSaveCategoryInfoFinished(RESULT_FAILED,categoryInfo);
            }
        }

    }

    @Override
    public void deleteCategoryInfo(final CategoryInfo categoryInfo) {

        MyThreadExecuter.MyThreadExecuterAdapter adapter = new MyThreadExecuter.MyThreadExecuterAdapter(){
            @Override
            public Runnable getTask(Semaphore semaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            //--删除被删除的分类的所有标记
                            Cursor cursor = db.rawQuery("select id from flaginfo where type=?",new String[]{categoryInfo.getCategoryName()});
                            // Each flag of the category is removed along with its attachments
                            // before the category row itself.
                            while (cursor.moveToNext()){
                                long id = cursor.getLong(cursor.getColumnIndex("id"));
                                //-删除与之相关的语音文件
                                Cursor cursorGetPath = db.rawQuery("select path from record_path where id=?",new String[]{id+""});
                                while (cursorGetPath.moveToNext()){
                                    File file = new File(cursorGetPath.getString(cursorGetPath.getColumnIndex("path")));
                                    // Only existing files whose name ends in .mp3 are deleted from
                                    // disk; other paths are left alone and missing files are
                                    // skipped.
                                    if (file.exists() && file.getName().endsWith(".mp3")){
                                        file.delete();
                                        Log.i("xf","-----------file " + file.getAbsolutePath() + "  deleted");
                                    }
                                }
                                cursorGetPath.close();
                                //保存内容分别存放到四个数据表中，按顺序依次删除四个表中的相应记录
                                db.execSQL("delete from flaginfo where id=?",new Object[]{id});
                                db.execSQL("delete from image_path where id=?",new Object[]{id});
                                db.execSQL("delete from record_path where id=?",new Object[]{id});
                                db.execSQL("delete from main_flagInfo where id=?",new Object[]{id});
                            }
                            // The category row is deleted only after all its flags are gone.
                            cursor.close();
                            //--删除该分类
                            db.execSQL("delete from category where category_name=?",new Object[]{categoryInfo.getCategoryName()});
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null){
                                        listener.onDeleteCategoryInfoFinished(RESULT_SUCCEED,categoryInfo);
                                    }
                                }
                            };
                            doInUIThread(runnable);
                        }catch (Exception e){
                            e.printStackTrace();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null){
                                        listener.onDeleteCategoryInfoFinished(RESULT_FAILED,categoryInfo);
                                    }
                                }
                            };
                            doInUIThread(runnable);
                        }finally {
                            semaphore.release();
                        }
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(adapter);
    }

    @Override
    public void updateCategoryInfo(final CategoryInfo oldCategoryInfo,final CategoryInfo newCategoryInfo) {
        MyThreadExecuter.MyThreadExecuterAdapter adapter = new  MyThreadExecuter.MyThreadExecuterAdapter(){
            @Override
            public Runnable getTask(Semaphore semaphore) {
                return new Runnable() {
                    @Override
                    public void run() {
                        try{
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            //---更新分类表
                            db.execSQL("update category set category_name=?,flag_count=?where category_name=?"
                                    ,new Object[]{newCategoryInfo.getCategoryName(),newCategoryInfo.getFlagCount(),oldCategoryInfo.getCategoryName()});
                            //---更新标记表
                            db.execSQL("update flaginfo set type=? where type=?",new Object[]{newCategoryInfo.getCategoryName(),oldCategoryInfo.getCategoryName()});
                            // By now every flag of the old category carries the new name, so the
                            // type-based counting and deleting above keep finding them.
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null){
                                        listener.onUpdateCategoryInfoFinished(RESULT_SUCCEED,oldCategoryInfo,newCategoryInfo);
                                    }
                                }
                            };
                            doInUIThread(runnable);
                        }catch (Exception e){
                            e.printStackTrace();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null){
                                        listener.onUpdateCategoryInfoFinished(RESULT_FAILED,oldCategoryInfo,newCategoryInfo);
                                    }
                                }
                            };
                            doInUIThread(runnable);
                        }finally {
                            semaphore.release();
                        }
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(adapter);
    }


    /**
     * Each callback gets the result code plus the objects passed in, or the list read, so the
     * caller can match the result to its request.
     */
    public interface OnResultListener{
        void onGetCategoryInfoList(int result,List<CategoryInfo> categoryInfoList);
        void onSaveCategoryInfoFinished(int result,CategoryInfo saveCategoryInfo);
        void onDeleteCategoryInfoFinished(int result,CategoryInfo deleteCategoryInfo);
        void onUpdateCategoryInfoFinished(int result,CategoryInfo oldCategotyInfo,CategoryInfo newCategoryInfo);
    }
}
