/*
 * Tracks every live activity derived from this class in one static list, in creation order. Other
 * code can use it to ask whether an activity is running, fetch an instance by class name, or close
 * all but one. onCreate adds the instance and finish or onDestroy removes it, so the last element is
 * the newest unfinished activity.
 */
package com.example.xf.flag.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * 描述：Activity基类
 */

public class BaseActivity extends AppCompatActivity {
    //用来存放所有Activity的列表
    public static List<Activity> activityList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //每个Activity启动时，列表中都要添加一个自己的实例
        if(activityList == null){
            activityList = new LinkedList<>();
        }
        // The contains check keeps each instance in the list at most once.
        if(!activityList.contains(this)){
            activityList.add(this);
        }
    }

    /**
     * 判断某个Activity当前是否在运行
     * @param className Activity的class类名
     * @param isCurrentTopActivity true表示判断当前处于栈顶的Activity和要判断的className是否相同，
     *                             false判断栈中是否有此className的Activity
     */
    public static boolean isActivityRunning(String className, boolean isCurrentTopActivity) {
        if (activityList != null && activityList.size() > 0) {
            if (isCurrentTopActivity) {
                // "Top" means the last entry added. For example, with [MainActivity,
                // CategoryActivity] and CategoryActivity's class name, this returns true.
                return activityList.get(activityList.size() - 1).getClass().getName().equals(className);
            } else {
                for (int i = 0, size = activityList.size(); i < size; i++) {
                    if (activityList.get(i).getClass().getName().equals(className)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 通过className获取Activity实例
     * @param className Activity的class类名
     */
    public static Activity getActivityByClassName(String className){
        if(activityList !=null && activityList.size() > 0){
            for (int i = 0, size = activityList.size(); i < size; i++) {
                if(activityList.get(i).getClass().getName().equals(className)){
                    return activityList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * 结束除了activity之外的所有Activity
     */
    public void finishAllExcept(Activity activity){
        // Walks backwards because each finish() removes that activity from activityList, and going
        // from the end keeps the remaining indices valid. With three entries and the first
        // excluded, it finishes index 2, then index 1.
        for(int i = activityList.size() -1; i >= 0; i--){
            Activity a = activityList.get(i);
            if(a != activity){
                a.finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        //每个Activity finished时，列表中都要移出一个自己的实例
        if(activityList != null){
            activityList.remove(this);
            Log.i("xf", "--------------------" + getClass().getName() + "---------finished");
        }
    }

    @Override
    protected void onDestroy() {
        //Activity被销毁(如屏幕旋转重建)而未finish时，也要移出它的实例
        if(activityList != null){
            activityList.remove(this);
        }
        super.onDestroy();
    }
}
