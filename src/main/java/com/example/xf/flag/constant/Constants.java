/*
 * Collects the app's shared constants: int request codes, Intent extra keys, broadcast actions,
 * SharedPreferences keys, the local storage directory, the FileProvider authority and result
 * codes. The request codes 0, 1 and 4 to 14 are all distinct, so a result handler can tell each
 * request apart by its code. APP_FILE_PATH is a Flag folder under the external storage root and is
 * worked out once, when the class is first loaded. RESULT_SUCCESS is 1 and RESULT_FAIL is 0.
 * BROADCAST_UPDATE_DATA uses a package-qualified action name, while the other broadcast actions
 * are short words.
 */
package com.example.xf.flag.constant;

import android.os.Environment;

/**
 * Constants
 */
public class Constants {

    /**
     * Every constant except APP_FILE_PATH has a literal value, so the compiler copies its value
     * into each class that uses it; after changing one, those classes must be rebuilt, or they
     * keep the old value.
     */
    public static final String APPLICATION_ID = "YOUR_APPLICATION_ID"; // 应用ID
    // intent传递的主FlagInfo的key
    public static final String INTENT_KEY_MAIN_FLAGINFO = "main_flaginfo";
    // 跳转到记录时的请求码
    public static final int REQUEST_CODE_RECORD = 9;
    // 选择闹铃的请求码
    public static final int REQUEST_CODE_PICK_RINGTONE = 6;
    // 设置闹铃时的请求码
    public static final int REQUEST_CODE_SET_ALARM = 5;
    // 弹出分类列表的请求码
    public static final int REQUEST_CODE_SELECT_CATEGORY = 4;
    // 选择分类时intent传递的key
    public static final String INTENT_KEY_SELECT_CATEGORY = "intent_select_category";
    // 添加新的flag
    public static final int REQUEST_CODE_ADD_NEW = 0;
    // 设置旧的flag时的请求码
    public static final int REQUEST_CODE_EDIT_OLD_FLAG_INFO = 1;
    // 请求码  登陆
    public static final int REQUEST_CODE_LOGIN = 10;
    // 请求码  备份
    public static final int REQUEST_CODE_BACKUP = 11;
    // 请求码  还原
    public static final int REQUEST_CODE_RESTORE = 12;
    // 请求码  设置密码
    public static final int REQUEST_CODE_SET_PASSWORD = 7;
    // 请求码  验证密码
    public static final int REQUSET_CODE_VERIFY_PASSWORD = 8;
    // 请求码  自动备份
    public static final int REQUEST_CODE_AUTO_BACKUP = 14;
    // 请求码  选择主屏幕背景图片
    public static final int REQUEST_CODE_PICK_PAPER_IMAGE = 13;
    // 更新侧拉菜单中头像
    public static final String BROADCAST_ACTION_UPDATE_HEADER_IMAGE = "update_header_image";
    // 更新主屏幕背景
    public static final String BROADCAST_ACTION_UPDATE_MAIN_PAPER = "update_main_paper";
    // 更新个性签名
    public static final String BROADCAST_ACTION_UPDATE_PERSONALITY_SIGNATURE = "update_personality_signature";
    // 广播  登陆
    public static final String BROADCAST_ACTION_LOGIN = "login";
    // 广播  登出
    public static final String BROADCAST_ACTION_LOGIN_OUT = "login_out";

    // 更改模式的广播
    public static final String BROADCAST_ACTION_UPDATE_SHOW_MODE = "update_show_mode";
    // 更改数据的广播
    public static final String BROADCAST_ACTION_UPDATE_SHOW_DATA = "update_show_data";
    // 更改时间轴的广播
    public static final String BROADCAST_ACTION_UPDATE_TIME_AXIS = "update_time_axis";
    // 存放着当前要编辑的FlagInfo
    public static final String INTENT_KEY_FLAGINFO = "flaginfo";
    // intent传递的录音文件的key
    public static final String INTENT_KEY_RECORD_PATH = "intent_record_path";
    // 存放当前闹铃时间的key
    public static final String PREF_KEY_ALARM_MAIN_FLAGINFO_TIME = "alarm_main_flaginfo_time";
    // 存放当前闹铃数据的key
    public static final String PREF_KEY_ALARM_MAIN_FLAGINFO_ID = "alarm_main_flaginfo_id";
    // 存放当前闹铃次序的key
    public static final String PREF_KEY_ALARM_MAIN_FLAGINFO_ORDER = "alarm_main_flaginfo_order";
    // 存放着改变后的字体缩放密度
    public static final String PREF_KEY_CHANGED_SCALED_DENSITY = "changed_scaled_density";
    // 存放着设置过的主题的ID
    public static final String PREF_KEY_SELECTED_THEME = "selected_theme";
    // 存放着对应的闹铃铃声值
    public static final String PREF_KEY_SELECTED_RINGTONE = "selected_ringtone";
    // 存放着时间轴的年
    public static final String PREF_KEY_CURRENT_YEAR = "current_year";
    // 存放着时间轴的单位
    public static final String PREF_KEY_SELECTED_TIME_UNIT = "selected_time_unit";
    // 存放着flag卡片的显示模式
    public static final String PREF_KEY_FLAG_CARD_SHOW_MODE = "flag_card_show_mode";
    // 存放着头像的路径
    public static final String PREF_KEY_HEADER_IMAGE_PATH = "header_image_path";
    // 存放着主屏幕背景图片的路径
    public static final String PREF_KEY_MAIN_PAPER_PATH = "main_paper_path";
    // 存放着个性签名
    public static final String PREF_KEY_PERSONALITY_SIGNATURE = "personality_signature";
    // 存放着账户
    public static final String PREF_KEY_ACCOUNT = "account";
    // 存放着多个账户
    public static final String PREF_KEY_ACCOUNTS = "accounts";
    // 存放着密码
    public static final String PREF_KEY_PASSWORD = "password";
    // 存放着设置过的密码
    public static final String PREF_KEY_SETTED_PASSWORD = "setted_password";
    // 存放着自动备份时间
    public static final String PREF_KEY_LATEST_AUTO_BACKUP_TIME = "latest_auto_backup_time";
    // 存放着自动备份设置数据
    public static final String PREF_KEY_IF_AUTO_BACKUP = "if_auto_backup";
    // 存放着保密时只震动的设置
    public static final String PREF_KEY_IF_JUST_VIBRATE_WHEN_SECRET = "if_just_vibrate_when_secret";
    // 存放着震动策略的设置
    public static final String PREF_KEYT_VIBRATE_STRATEGY = "vibrate_strategy";
    // 存放着使用主屏幕背景的设置
    public static final String PREF_KEY_IF_OPEN_MAIN_PAPER = "if_open_main_paper";
    // 存放着闹钟响起时是否唤醒屏幕的设置
    public static final String PREF_KEY_IF_SCREEN_ON_WHEN_ALARM = "if_screen_on_when_alarm";
    // 存放着闹钟未关闭就再提醒的设置
    public static final String PREF_KEY_IF_ALARM_NO_CONFIRMED_AGAIN = "if_alarm_no_confirmed_again";
    // 广播  更新界面数据
    public static final String BROADCAST_UPDATE_DATA = "com.example.xf.flag.update_data";
    // 广播  添加flag数据
    public static final String BROADCAST_ACTION_ADD_FLAGINFO = "add_flaginfo";
    // 本地存储目录路径
    public static final String APP_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Flag";
    // 本地存储目录的FileProvider(见AndroidManifest.xml),把文件以content URI交给其他应用
    public static final String FILE_PROVIDER_AUTHORITY = "com.example.xf.flag.fileprovider";
    // 响应结果  成功
    public static final int RESULT_SUCCESS = 1;
    // 响应结果 失败
    public static final int RESULT_FAIL = 0;

}
