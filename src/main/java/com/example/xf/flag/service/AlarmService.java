/*
 * A started service, also started by its own exact alarm, that raises reminders for flag
 * occurrences and schedules the next alarm. Each start loads the stored year's flags through the
 * flag model. A good result builds an id-to-flag map and goes to handleMainFlagInfoList, which
 * finds the occurrence that setAlarmManager stored in preferences and queues it along with the
 * others due at the same time. It also arms AlarmManager for the next later occurrence and sends
 * notification-only reminders at once. Queued reminders are shown one at a time, and a local
 * broadcast naming the shown occurrence advances the queue until it is empty and the service
 * stops.
 */
package com.example.xf.flag.service;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.example.xf.flag.R;
import com.example.xf.flag.activity.AlarmActivity;
import com.example.xf.flag.activity.DetailMainFlagInfoActicity;
import com.example.xf.flag.activity.MainActivity;
import com.example.xf.flag.activity.MyApplication;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.model.FlagInfoModelImp;
import com.example.xf.flag.model.IFlagInfoModel;
import com.example.xf.flag.util.CommonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AlarmService extends Service{

    private IFlagInfoModel flagInfoModel;
    /**
     * Occurrences look up their flag's popup and notification settings here by id. The map is
     * rebuilt on each successful load.
     */
    private Map<Long, FlagInfo> flagInfoMap;
    private BroadcastReceiver resultReceiver;
    /**
     * Increments with each notification, so every PendingIntent gets its own request code.
     */
    private int notificationId = 0;

    /**
     * Reminders waiting to be shown. The head is always the one passed to alarm, and the queue
     * persists across starts of the same service instance.
     */
    private LinkedList<MainFlagInfo> mainFlagInfoListToAlarm;
    /**
     * The occurrence currently being shown. It is compared with the occurrence in the broadcast so
     * that only its own confirmation advances the queue.
     */
    private MainFlagInfo lastMainFlagInfoToAlarm;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainFlagInfoListToAlarm = new LinkedList<>();
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                // The same local action also carries other events, such as the add service's
                // update_time_axis, and this check ignores them.
                if ("update_show_data".equals(action)){
                    MainFlagInfo temp = (MainFlagInfo) intent.getSerializableExtra("main_flaginfo");
                    if (lastMainFlagInfoToAlarm != null && lastMainFlagInfoToAlarm.equals(temp)) {
                        lastMainFlagInfoToAlarm = null;
                        // The shown occurrence is always the head, so removing the first entry
                        // drops exactly that occurrence.
                        mainFlagInfoListToAlarm.removeFirst();
                        if (mainFlagInfoListToAlarm.size() == 0){
                            stopSelf();
                        }else {
                            alarm(mainFlagInfoListToAlarm.getFirst());
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(MyApplication.getApplication()).registerReceiver(resultReceiver, new IntentFilter("com.example.xf.flag.update_data"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new model and listener are made on every start, so each time the alarm fires the flags
        // are loaded fresh.
        flagInfoModel = new FlagInfoModelImp(this, new FlagInfoModelImp.OnResultListenerAdapter(){
            @Override
            public void onGetFlagInfoListFinished(int result_code, List<FlagInfo> flagInfoList, List<MainFlagInfo> mainFlagInfoList) {
                if (result_code == FlagInfoModelImp.RESULT_SUCCEED && flagInfoList != null && flagInfoList.size() > 0) {
                    flagInfoMap = new HashMap<>();
                    for (int i = flagInfoList.size() - 1; i >= 0; i--){
                        FlagInfo flagInfo = flagInfoList.get(i);
                        flagInfoMap.put(flagInfo.getId(), flagInfo);
                    }
                    handleMainFlagInfoList(mainFlagInfoList);
                }else {
                    // A failed or empty load leaves nothing to remind, so the service ends.
                    stopSelf();
                }
            }
        });
        // The stored year is read in Date.getYear form, which counts years since 1900, and
        // defaults to the current year. That is why Date gets it unchanged while the model gets
        // year + 1900.
        int year = (int) CommonUtils.getPreference("current_year","Int",new Date().getYear());
        Date date =  new Date(year,0,1,0,0);
        long startTime = date.getTime();
        // The range ends at midnight on the first of January of the following year.
        date = new Date(year + 1,0,1,0,0);
        long endTime = date.getTime();
        flagInfoModel.getLocalFlagInfoList(year + 1900,startTime,endTime);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Precondition: flagInfoMap must already hold the flags for this list, which onStartCommand's
     * listener builds just before this call.
     */
    public void handleMainFlagInfoList(List<MainFlagInfo> mainFlagInfoList) {
        if (mainFlagInfoList == null){
            stopSelf();
            return;
        }
        // These three keys are written by setAlarmManager and identify the occurrence whose alarm
        // just fired. If none matches, nothing is queued and no new alarm is set.
        long alarm_flag_id = (long) CommonUtils.getPreference("alarm_main_flaginfo_id", "Long", 0L);
        long alarm_time = (long) CommonUtils.getPreference("alarm_main_flaginfo_time", "Long", 0L);
        int alarm_order = (int) CommonUtils.getPreference("alarm_main_flaginfo_order", "Int", 0);
        MainFlagInfo temp = null;
        int size = mainFlagInfoList.size();
        int i = size - 1;
        // The list is searched from the end. The first match found is used, and the loop breaks
        // after handling it.
        for (; i >=0; i--){
            temp = mainFlagInfoList.get(i);
            if (temp.getId() == alarm_flag_id && temp.getTime() == alarm_time && temp.getOrder() == alarm_order){//设好的闹钟是它
                mainFlagInfoListToAlarm.addLast(temp);
                // Later entries due at the same time are queued too. The first later-timed entry
                // that has popup or notification turned on gets the next exact alarm, and that
                // entry is the next one due when the list is in time order. Entries with neither
                // setting, or with an earlier time, are passed over.
                for (int j = i + 1; j < size; j++){//加入它后需要提醒的所有对象
                    MainFlagInfo m = mainFlagInfoList.get(j);
                    FlagInfo flagInfo_m = flagInfoMap.get(m.getId());
                    if (flagInfo_m.isPopAlarmLayout() || flagInfo_m.isSendNotification()) {
                        if (m.getTime() == alarm_time) {
                            mainFlagInfoListToAlarm.addLast(m);
                        }else if (m.getTime() > alarm_time){//后一个对象时间更晚，设置它的闹钟
                            setAlarmManager(m);
                            break;
                        }
                    }
                }
                // With this preference on (it is off by default), earlier occurrences that are
                // already past and still unconfirmed are queued again after the current ones, in
                // list order.
                if ((boolean) CommonUtils.getPreference("if_alarm_no_confirmed_again","Boolean", false)){
                    for (int j = 0; j < i; j++){//加入前面需要提醒但还没提醒并且未确认的任务
                        MainFlagInfo m = mainFlagInfoList.get(j);
                        if (m.getTime() < System.currentTimeMillis()){
                            FlagInfo flagInfo = flagInfoMap.get(m.getId());
                            if (!m.isConfirmed() && (flagInfo.isPopAlarmLayout() || flagInfo.isSendNotification())){
                                mainFlagInfoListToAlarm.addLast(m);
                            }
                        }
                    }
                }
                break;
            }
        }
        boolean just_vibrate_when_secret = (boolean) CommonUtils.getPreference("if_just_vibrate_when_secret","Boolean", true);
        // Entries that only notify are sent here and removed from the queue. After remove(j) the
        // next entry slides into index j, so j-- stops it from being skipped. For example,
        // removing index 1 of three entries makes the old index 2 the new index 1.
        for (int j = 0; j < mainFlagInfoListToAlarm.size(); j++){//只需通知的直接发送通知并移出列表
            MainFlagInfo m = mainFlagInfoListToAlarm.get(j);
            FlagInfo flagInfo_m = flagInfoMap.get(m.getId());
            if (flagInfo_m.isSendNotification() && !flagInfo_m.isPopAlarmLayout()){
                // A flag of the secret type, with the vibrate-only preference on (its default),
                // gets a notification that hides its title and note, plus a short vibration.
                if ("私密".equals(flagInfo_m.getType()) && just_vibrate_when_secret) {
                    sendNotification(m, flagInfo_m, true);
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // Pattern: no delay, 500 ms on, 300 ms off, 500 ms on. The repeat index -1
                    // plays it once.
                    long[] pattern = new long[]{0,500,300,500};
                    vibrator.vibrate(pattern,-1);
                }else {
                    sendNotification(m, flagInfo_m, false);
                }
                mainFlagInfoListToAlarm.remove(j);
                j--;
            }
        }
        // Whatever remains is shown starting from the head, and the rest wait for the receiver to
        // advance the queue.
        if (mainFlagInfoListToAlarm.size() > 0){
            alarm(mainFlagInfoListToAlarm.getFirst());
        }else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("xf", "-----------------destroyd");
        // Unregistering here pairs with the registration in onCreate, so the receiver does not
        // outlive the service.
        LocalBroadcastManager.getInstance(MyApplication.getApplication()).unregisterReceiver(resultReceiver);
    }

    private void screenOn(){
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. Releasing it right
        // away lets the screen time out normally.
        int level = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(level, "tag");
        wakeLock.acquire();
        wakeLock.release();
    }

    private void alarm(MainFlagInfo mainFlagInfo) {
        // Recorded before anything is shown, so the receiver can match the confirmation that later
        // comes back for this occurrence.
        lastMainFlagInfoToAlarm = mainFlagInfo;
        boolean screen_on_when_alarm = (boolean) CommonUtils.getPreference("if_screen_on_when_alarm","Boolean", false);
        if (screen_on_when_alarm){
            screenOn();
        }
        FlagInfo flagInfo = flagInfoMap.get(mainFlagInfo.getId());
        // Only a flag with the popup setting opens AlarmActivity. Otherwise the entry stays at the
        // head until a matching broadcast arrives.
        if (flagInfo.isPopAlarmLayout()){
            popAlarmLayout(mainFlagInfo, flagInfo);
        }
    }

    private void popAlarmLayout(MainFlagInfo mainFlagInfo, FlagInfo flagInfo){
        Intent intent = new Intent(this, AlarmActivity.class);
        // An activity started from a service needs FLAG_ACTIVITY_NEW_TASK, because there is no
        // calling activity task to join.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("main_flaginfo", mainFlagInfo);
        intent.putExtra("flaginfo", flagInfo);
        startActivity(intent);
    }

    private void sendNotification(MainFlagInfo mainFlagInfo, FlagInfo flaginfo, boolean justVibrate){

        // Secret reminders open the main screen rather than the detail screen, so the occurrence
        // is not shown directly.
        Intent intent = new Intent(this, justVibrate? MainActivity.class: DetailMainFlagInfoActicity.class);
        intent.putExtra("main_flaginfo", mainFlagInfo);
        intent.putExtra("where_from", "notification");
        // A distinct request code per call keeps the PendingIntents apart. With a shared code,
        // FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        // From Android O a channel is required. Creating it again with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("alarm", "提醒", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, "alarm");
        }else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setWhen(mainFlagInfo.getTime());
        builder.setShowWhen(true);
        builder.setSmallIcon(R.mipmap.icon);
        builder.setContentTitle(justVibrate? "有一条私密事件正在进行": mainFlagInfo.getTitle());
        // The text falls back to a generic prompt when the note is empty, and it is always generic
        // for secret reminders.
        builder.setContentText(justVibrate? "点击进入应用": TextUtils.isEmpty(flaginfo.getNote())? "点击查看详情": flaginfo.getNote());
        builder.setContentInfo(flaginfo.getType());
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        // The id is the truncated current time plus the running request code, so each notification,
        // even one sent in the same millisecond, gets its own id and does not replace an earlier one.
        notificationManager.notify((int)System.currentTimeMillis() + notificationId, builder.build());
    }

    private void setAlarmManager(MainFlagInfo mainFlagInfo) {
        Log.i("xf", "---------------------------------setAlarmManager");
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmService.class);
        // Request code 1 with the same Intent always yields the same PendingIntent. Each new
        // setExact therefore replaces the alarm scheduled before, so only one alarm is pending.
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.setExact(AlarmManager.RTC_WAKEUP, mainFlagInfo.getTime(), pendingIntent);
        // The id, time and order saved here are what handleMainFlagInfoList matches when the alarm
        // restarts this service.
        CommonUtils.savePreference("alarm_main_flaginfo_id", "Long", mainFlagInfo.getId());
        CommonUtils.savePreference("alarm_main_flaginfo_time", "Long", mainFlagInfo.getTime());
        CommonUtils.savePreference("alarm_main_flaginfo_order", "Int", mainFlagInfo.getOrder());
    }
}
