/*
 * Expands a flag into its dated occurrences and saves both through the flag model when another
 * part of the app asks by local broadcast. The receiver registered in onCreate hands each
 * add_flaginfo request to addFlagInfo, which builds one occurrence per repeat and calls
 * saveFlagInfo. The model's save callback shows a toast, broadcasts update_time_axis on the same
 * action and stops the service. onDestroy removes the receiver, so requests are heard only while
 * the service is running.
 */
package com.example.xf.flag.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.example.xf.flag.activity.MyApplication;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.model.FlagInfoModelImp;
import com.example.xf.flag.model.IFlagInfoModel;
import com.example.xf.flag.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FlagInfoAddService extends Service {

    private IFlagInfoModel flagInfoModel;
    private BroadcastReceiver receiver;

    public FlagInfoAddService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused with an exception, and the service works through start requests and
        // broadcasts instead.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("xf", "---------------------service oncreate");
        receiver = new MyReceiver();
        LocalBroadcastManager.getInstance(MyApplication.getApplication()).registerReceiver(receiver, new IntentFilter("com.example.xf.flag.update_data"));
        flagInfoModel = new FlagInfoModelImp(MyApplication.getApplication(), new FlagInfoModelImp.OnResultListenerAdapter(){
            @Override
            public void onSaveFlagInfoFinished(int result_code, FlagInfo flagInfo, List<MainFlagInfo> mainFlagInfoList) {
                ToastUtil.toast("保存成功", Toast.LENGTH_LONG);
                // MainActivity reloads its lists so a running main screen shows the shared flag.
                Intent intent = new Intent("com.example.xf.flag.update_data");
                intent.putExtra("action", "update_time_axis");
                LocalBroadcastManager.getInstance(MyApplication.getApplication()).sendBroadcast(intent);
                FlagInfoAddService.this.stopSelf();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("xf", "-----------------------service onDestroy");
        LocalBroadcastManager.getInstance(MyApplication.getApplication()).unregisterReceiver(receiver);
    }

    class MyReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            // Other actions, including the update_time_axis this service sends itself, match no
            // case and are ignored.
            switch (action){
                case "add_flaginfo":
                    addFlagInfo((FlagInfo) intent.getSerializableExtra("flaginfo"));
                    break;
            }
        }
    }

    public void addFlagInfo(FlagInfo flagInfo) {
        // A broadcast without a flag extra does nothing.
        if (flagInfo == null) {
            return;
        }
        int repeatCount = flagInfo.getRepeatCount();
        List<MainFlagInfo> mainFlagInfoList = new ArrayList<>();
        int timeUnit = flagInfo.getTimeUnit();
        long startTime = flagInfo.getStartTime();
        int timeInterval = flagInfo.getTimeInterval();
        // Minute to week steps have fixed lengths, so occurrence times are found by adding
        // multiples. Month and year steps vary in length and use the Date arithmetic below.
        if (timeUnit == 0 || timeUnit == 1 || timeUnit == 2 || timeUnit == 3){//0-分钟；1-小时；2-天；3-周
            int[] timeUnitLength = new int[]{6, 360, 8640,60480};//分别是分钟、小时、天、周包含的10秒数目，乘以10000变为毫秒
            // Example: an interval of 2 with unit 1 (hours) gives 10000 * 2 * 360 = 7,200,000 ms,
            // which is two hours. The long literal keeps the product in long arithmetic.
            long oneUnitLengthTime = 10000L * timeInterval * timeUnitLength[timeUnit];
            for (int i = 0; i < repeatCount; i++){
                MainFlagInfo mainFlagInfo = new MainFlagInfo();
                mainFlagInfo.setId(flagInfo.getId());
                // The order is the occurrence index. Together with the id and time it identifies
                // the occurrence, for example when AlarmService matches its stored alarm.
                mainFlagInfo.setOrder(i);
                // Occurrence i falls at the start plus i steps, so occurrence 0 is the start
                // itself. A repeat count of 0 saves an empty list.
                mainFlagInfo.setTime(startTime + i * oneUnitLengthTime);
                mainFlagInfo.setTitle(flagInfo.getTitle());
                mainFlagInfoList.add(mainFlagInfo);
            }
        }else {//4-月；5-年
            Date date = new Date(startTime);
            for (int i = 0; i < repeatCount; i++){
                MainFlagInfo mainFlagInfo = new MainFlagInfo();
                mainFlagInfo.setId(flagInfo.getId());
                mainFlagInfo.setOrder(i);
                mainFlagInfo.setTime(date.getTime());
                mainFlagInfo.setTitle(flagInfo.getTitle());
                mainFlagInfoList.add(mainFlagInfo);
                // Date normalizes overflow, so month 12 rolls into January of the next year. Each
                // occurrence counts from the start, and a day like the 31st that rolls into the
                // next month goes back to the last day of the month meant (setDate(0)).
                date.setTime(startTime);
                // Shifting from the start by (i+1) intervals, rather than stepping from the
                // previous date, keeps a clamped day from carrying forward. A monthly series from
                // the 31st returns to the 31st in every month that has one.
                date.setYear(date.getYear() + (timeUnit == 5? (i + 1) * timeInterval: 0));
                // A unit other than 4 or 5 shifts neither field, so every occurrence gets the
                // start time.
                date.setMonth(date.getMonth() + (timeUnit == 4? (i + 1) * timeInterval: 0));
                if (date.getDate() != new Date(startTime).getDate()) date.setDate(0);
            }
        }
        // The save result comes to the listener set up in onCreate, which stops the service.
        flagInfoModel.saveFlagInfo(flagInfo, mainFlagInfoList);
    }

}
