/*
 * Edits an existing flag, creates a new one, or builds one from text or an image shared from
 * another app, and then hands the finished flag back. onCreate must run initView, initEvent,
 * initFlagInfo and initInfo in that order. The flag has to exist before initInfo copies it into
 * the views and binds imagePaths to the adapter, and onCreateOptionsMenu also reads newFlagInfo.
 * Menu items and clicks open pickers and other screens, and their answers come back through
 * onActivityResult, switched on the request code. finishEditFlagInfo copies the views back into
 * newFlagInfo and returns it, either as this activity's result or, for shared content, as a local
 * broadcast.
 */
package com.example.xf.flag.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.example.xf.flag.R;
import com.example.xf.flag.adapter.ImageAdapter;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.service.FlagInfoAddService;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.ImageUtils;
import com.example.xf.flag.util.PhotoUtils;
import com.example.xf.flag.util.ToastUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 编辑或者显示Flag页面
 */
public class FlagItemEditActivity extends ThemeActivity implements View.OnClickListener, ImageAdapter.OnImageClickListener {
    //控件
    private EditText etFlagTitle;
    private EditText etFlagNote;
    private TextView tvStartTime;
    private RecyclerView rvImage;
    private TextView tvType;
    private LinearLayout llType;
    private MenuItem itemVisible;

    private BottomDialog bottomDialog;
    private ImageAdapter adapter;

    /**
     * Formats start times to the minute, so seconds never appear in tvStartTime.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Set only in edit mode (action 1). At finish it is compared with newFlagInfo, and it supplies
     * the old id.
     */
    private FlagInfo oldFlagInfo;
    private FlagInfo newFlagInfo;
    /**
     * Recording paths. Replaced by the RecordActivity result (request 9) and written into the flag
     * only at finish.
     */
    private List<String> recordPaths;
    /**
     * The same list object as the flag's image list and the adapter's data, so adding or removing
     * here changes what the adapter shows. It is null when the flag has no images until the
     * add_image menu item creates it.
     */
    private LinkedList<String> imagePaths;
    /**
     * Category to restore when a private flag is made visible again, because a private flag shows
     * "私密" in place of its category.
     */
    private String lastType;
    /**
     * Read from the intent: 1 means edit and 0 means add. Any other value, including -1 when the
     * extra is missing, is handled as shared content.
     */
    private int action;

    /**
     * Swipe-up only, with drag flags of 0, so items can be removed but never reordered.
     */
    private ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // One position serves both the list and the adapter because the adapter is backed by
            // imagePaths.
            int position = viewHolder.getAdapterPosition();
            imagePaths.remove(position);
            adapter.notifyItemRemoved(position);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Fades the item as it rises: alpha = 1 - |dY| / height. For an item 200 px high
            // dragged up 50 px, alpha is 0.75, and it reaches 0 at a full height.
            viewHolder.itemView.setAlpha(1 - Math.abs(dY) / viewHolder.itemView.getHeight());
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flag_item_edit_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        //初始化view
        initView();
        //初始化view的事件
        initEvent();
        //创建flaginfo
        initFlagInfo();
        //初始化view的信息
        initInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.flag_item_edit_activity_menu, menu);
        itemVisible = menu.findItem(R.id.visible);
        // The icon shows visibility. This relies on onCreate having created newFlagInfo before the
        // menu is built.
        itemVisible.setIcon(newFlagInfo.isVisible() ? R.drawable.unlock_white : R.drawable.lock_white);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Stops the add service that initFlagInfo starts for shared content. Calling
                // stopService on a service that isn't running has no effect.
                stopService(new Intent(this, FlagInfoAddService.class));
                this.finish();
                break;
            case R.id.visible:
                //更改可见性
                newFlagInfo.setVisible(!newFlagInfo.isVisible());
                //可见时，显示上次的分类，否则，显示'私密'
                tvType.setText(newFlagInfo.isVisible() ? lastType : "私密");
                //吐司提示
                ToastUtil.toast(newFlagInfo.isVisible() ? "已解除加密" : "已设置加密", Toast.LENGTH_SHORT);
                //换图标
                itemVisible.setIcon(newFlagInfo.isVisible() ? R.drawable.unlock_white : R.drawable.lock_white);
                break;
            case R.id.finish:
                finishEditFlagInfo();
                break;
            case R.id.record:
                Intent recordIntent = new Intent(this, RecordActivity.class);
                // The current recordings go to RecordActivity, and the edited list returns under
                // request 9.
                recordIntent.putExtra("intent_record_path", (Serializable) recordPaths);
                startActivityForResult(recordIntent, Constants.REQUEST_CODE_RECORD);
                break;
            case R.id.add_image:
                //权限申请
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 10 is matched in onRequestPermissionsResult, which shows the
                    // dialog once permission is granted.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                } else showBottomDialog();// 有权限时显示Dialog
                // The list is created even while permission is still pending, so photo and gallery
                // results always have a list to append to. The flag receives this list in
                // finishEditFlagInfo.
                if (imagePaths == null) {
                    imagePaths = new LinkedList<>();
                    adapter.setData(imagePaths);
                }
                break;
            case R.id.alarm:
                Intent alarmIntent = new Intent(this, AlarmSettingActivity.class);
                alarmIntent.putExtra("flaginfo", newFlagInfo);
                // Request 5's result replaces newFlagInfo entirely with the flag returned by
                // AlarmSettingActivity.
                startActivityForResult(alarmIntent, Constants.REQUEST_CODE_SET_ALARM);
                break;
        }
        return true;
    }

    /**
     * 初始化view
     */
    private void initView() {
        llType = (LinearLayout) findViewById(R.id.ll_type);
        etFlagTitle = (EditText) findViewById(R.id.et_flag_title_edit);
        etFlagNote = (EditText) findViewById(R.id.et_flag_note_edit);
        tvStartTime = (TextView) findViewById(R.id.tv_flaginfo_start_time);
        tvType = (TextView) findViewById(R.id.tv_flaginfo_type);
        rvImage = (RecyclerView) findViewById(R.id.rv_image);
        // Enables swipe-up removal on the image strip.
        touchHelper.attachToRecyclerView(rvImage);
    }

    /**
     * 初始化view事件
     */
    private void initEvent() {
        tvStartTime.setOnClickListener(this);
        llType.setOnClickListener(this);
    }

    /**
     * 初始化FlagInfo
     */
    private void initFlagInfo() {
        Intent intent = getIntent();
        action = intent.getIntExtra("action", -1);//获取操作类型

        if (action == Constants.REQUEST_CODE_EDIT_OLD_FLAG_INFO) {//如果是编辑模式，复制一份用于编辑
            oldFlagInfo = (FlagInfo) intent.getSerializableExtra("flaginfo");
            // Edits go to a clone so that oldFlagInfo stays intact for the contentEqual check at
            // finish.
            newFlagInfo = oldFlagInfo.clone();
            newFlagInfo.setFinishedCount(0);
            // The interval is kept only for repeating flags. For example, a repeat count of 1
            // gives an interval of 0.
            newFlagInfo.setTimeInterval(newFlagInfo.getRepeatCount() > 1 ? newFlagInfo.getTimeInterval() : 0);
        } else {
            newFlagInfo = new FlagInfo();
            //不是添加模式时，内容来自分享
            if (action != Constants.REQUEST_CODE_ADD_NEW) {
                //分享时，可能会有图片
                Bundle bundle = intent.getExtras();
                // If both extras are present, the shared text wins and the stream is ignored.
                if (bundle.containsKey(Intent.EXTRA_TEXT)) {
                    //存在文本
                    newFlagInfo.setTitle(bundle.getString(Intent.EXTRA_TEXT));
                } else if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                    //存在数据流，可能是文件或图片
                    Uri uri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
                    // Tries to resolve the content URI to a file path. If that fails, the stream
                    // is copied into the app's images folder.
                    String realPath = ImageUtils.getRealPathByURI(uri, MyApplication.getApplication());
                    String path = uri.getPath();
                    // The file name is the last path segment. For example,
                    // "/external/images/media/42" gives "42".
                    String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                    if (realPath == null) {
                        realPath = Constants.APP_FILE_PATH + "/images/" + fileName;
                        // If a file with that name is already saved, it is reused without decoding
                        // the stream again.
                        if (!new File(realPath).exists()) {//不存在则保存
                            Log.i("xf", "------------------新文件");
                            try {
                                InputStream in = getContentResolver().openInputStream(uri);
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                in.close();
                                // Only data that decodes as a bitmap is saved. The bitmap is
                                // recycled once it has been written. Other data attaches no image.
                                if (bitmap != null) {
                                    ImageUtils.saveBitmapToLocal(bitmap, Constants.APP_FILE_PATH + "/images", fileName);
                                    bitmap.recycle();
                                } else {
                                    realPath = null;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the stream can't be opened or read, no image is attached.
                                realPath = null;
                            }
                        } else {
                            Log.i("xf", "------------------文件已存在");
                        }
                    }
                    if (realPath != null) {//若文件存在，添加到imagelist
                        List<String> imageList = new LinkedList<>();
                        imageList.add(realPath);
                        Log.i("xf", "----------------realpath: " + imageList.get(0));
                        newFlagInfo.setImagePathList(imageList);
                    }
                }
                //开启添加服务
                startService(new Intent(this, FlagInfoAddService.class));
            }
            // Defaults for every new flag, added or shared: visible, one repeat, no interval, no
            // finished count, and no alarm, notification, vibration or ring.
            newFlagInfo.setVisible(true);
            newFlagInfo.setRepeatCount(1);
            newFlagInfo.setTimeUnit(0);
            newFlagInfo.setTimeInterval(0);
            newFlagInfo.setFinishedCount(0);
            newFlagInfo.setPopAlarmLayout(false);
            newFlagInfo.setSendNotification(false);
            newFlagInfo.setVibrate(false);
            newFlagInfo.setRing(false);

            //设置为当前日期+5分钟
            Date date = new Date();
            // The year comes from the "current_year" preference, falling back to Date's own year
            // (counted from 1900). Adding 5 minutes rolls over into the hour, so 10:58 becomes
            // 11:03, and seconds are zeroed.
            date.setYear((Integer) CommonUtils.getPreference("current_year", "Int", date.getYear()));
            date.setMinutes(date.getMinutes() + 5);
            date.setSeconds(0);
            newFlagInfo.setStartTime(date.getTime());
            newFlagInfo.setType("默认");
        }
    }

    /**
     * 初始化view的信息
     */
    private void initInfo() {
        // lastType is never "私密", so toggling visibility back on always shows a real category.
        lastType = "私密".equals(newFlagInfo.getType()) ? "默认" : newFlagInfo.getType();
        tvType.setText(newFlagInfo.getType());
        etFlagTitle.setText(newFlagInfo.getTitle());
        etFlagTitle.requestFocus();
        etFlagNote.setText(newFlagInfo.getNote());
        tvStartTime.setText(sdf.format(new Date(newFlagInfo.getStartTime())));
        // The cast requires the flag's image list to be a LinkedList or null.
        imagePaths = (LinkedList<String>) newFlagInfo.getImagePathList();
        recordPaths = newFlagInfo.getRecordPathList();
        adapter = new ImageAdapter(0, this, rvImage, imagePaths, this);
        rvImage.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvImage.setAdapter(adapter);
        rvImage.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                //item左侧偏移10dp，最后一项右侧也偏移10dp
                int left = (int) CommonUtils.dpToPixel(10);
                int top = 0;
                // Only the last item gets a 10dp right margin. With 3 items, position 2 gets it
                // and positions 0 and 1 get 0.
                int right = parent.getChildAdapterPosition(view) != (parent.getAdapter().getItemCount() - 1) ? 0 : (int) CommonUtils.dpToPixel(10);
                int bottom = 0;
                outRect.set(left, top, right, bottom);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_flaginfo_start_time:
                //开始选择时间
                selectTime();
                break;
            case R.id.ll_type:
                // Private flags can't change category, so the tap is ignored while the flag is
                // hidden.
                if (newFlagInfo.isVisible()) {
                    Intent intent = new Intent(this, CategoryActivity.class);
                    // Passes the shown category so the picker can start from it. The result
                    // returns under request 4.
                    intent.putExtra("intent_select_category", tvType.getText());
                    startActivityForResult(intent, Constants.REQUEST_CODE_SELECT_CATEGORY);
                }
                break;
            case R.id.btn_switch:
                BottomDialog recordDialog = new BottomDialog(this, LayoutInflater.from(this).inflate(R.layout.record_layout, null), true, false);
                recordDialog.show();
                break;
            case R.id.tv_cancle:
                // The dialog's buttons route to this method because showBottomDialog registers
                // this activity as their listener.
                bottomDialog.dismiss();
                break;
            case R.id.tv_pick_image:
                //选择图片
                bottomDialog.dismiss();
                // Gallery picking of GIF, JPEG and PNG, up to 100 images, without camera capture.
                // The result returns under request 1.
                Matisse.from(this)
                        .choose(MimeType.of(MimeType.GIF, MimeType.JPEG, MimeType.PNG))
                        .capture(false)
                        .captureStrategy(new CaptureStrategy(true, "PhotoPicker"))
                        .countable(true)
                        .maxSelectable(100)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        .thumbnailScale(0.8f)
                        .theme(R.style.Matisse_Zhihu)
                        .imageEngine(new GlideEngine())
                        .forResult(PhotoUtils.REQUEST_PICK_IMAGE);
                break;
            case R.id.tv_take_photo:
                //拍照
                bottomDialog.dismiss();
                // The timestamp keeps the file name unique. The path is appended before the photo
                // exists, and case 0 of onActivityResult removes it again when the result is not
                // OK.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                imagePaths.add(path);
                PhotoUtils.takePhoto(this, imagePaths.getLast());
                break;
        }
    }

    /**
     * 选择时间
     */
    private void selectTime() {
        //隐藏键盘
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so it doesn't cover the picker.
        manager.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);

        Calendar calendar = Calendar.getInstance();
        // The picker opens at the flag's current start time.
        calendar.setTimeInMillis(newFlagInfo.getStartTime());
        TimePickerView pickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // The chosen time is stored on the flag and shown using the same minute format.
                newFlagInfo.setStartTime(date.getTime());
                tvStartTime.setText(sdf.format(date));
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setContentTextSize(15)
                .setDate(calendar)
                .setOutSideCancelable(false)
                .setSubmitColor(getResources().getColor(R.color.colorPrimary))
                .setCancelColor(getResources().getColor(R.color.colorPrimary))
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .isCenterLabel(true)
                .build();
        pickerView.show();
    }


    /**
     * 显示底部Dialog
     */
    private void showBottomDialog() {
        // The dialog is built once and reused on later taps.
        if (bottomDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.add_image_dialog_layout, null);
            view.findViewById(R.id.tv_take_photo).setOnClickListener(this);
            view.findViewById(R.id.tv_pick_image).setOnClickListener(this);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            bottomDialog = new BottomDialog(this, view, true, true);
        }
        bottomDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            // Only a grant opens the dialog. A denial leaves the screen unchanged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showBottomDialog();//获取权限后显示Dialog
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PhotoUtils.REQUEST_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    //照相结果
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                } else imagePaths.removeLast();
                break;
            case PhotoUtils.REQUEST_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    //图库选择图片结果
                    List<String> pathList = Matisse.obtainPathResult(data);
                    // Size before adding, used to notify only the new range. Paths already in the
                    // list are skipped. For example, with 2 existing and 3 picked, one a
                    // duplicate, the range inserted starts at 2 with a count of 2.
                    int size = imagePaths.size();
                    if (pathList != null && pathList.size() > 0) {
                        for (int i = 0; i < pathList.size(); i++) {
                            if (!imagePaths.contains(pathList.get(i))) {
                                imagePaths.add(pathList.get(i));
                            }
                        }
                    }
                    adapter.notifyItemRangeInserted(size, imagePaths.size() - size);
                }
                break;
            case Constants.REQUEST_CODE_SELECT_CATEGORY:
                if (resultCode == RESULT_OK) {
                    //选择Catgory的标志
                    lastType = data.getStringExtra("intent_select_category");
                    tvType.setText(lastType);
                }
                break;
            case Constants.REQUEST_CODE_SET_ALARM:
                if (resultCode == RESULT_OK) {
                    // Title, note, images, records and type are reapplied from the views and
                    // fields at finish, so replacing the whole object here doesn't lose them.
                    newFlagInfo = (FlagInfo) data.getSerializableExtra("flaginfo");
                }
                break;
            case Constants.REQUEST_CODE_RECORD:
                if (resultCode == RESULT_OK) {
                    recordPaths = null;
                    recordPaths = (List<String>) data.getSerializableExtra("intent_record_path");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and the add service is then stopped as with the up
        // button.
        super.onBackPressed();
        stopService(new Intent(this, FlagInfoAddService.class));
    }

    /**
     * 结束FlagInfo编辑
     */
    private void finishEditFlagInfo() {
        // An empty title is saved as "无标题".
        newFlagInfo.setTitle(!("".equals(etFlagTitle.getText().toString())) ? etFlagTitle.getText().toString() : "无标题");
        newFlagInfo.setNote(etFlagNote.getText().toString());
        newFlagInfo.setImagePathList(imagePaths);
        newFlagInfo.setRecordPathList(recordPaths);
        newFlagInfo.setType(tvType.getText().toString());

        // This one intent serves as both the activity result and the local broadcast.
        Intent intent = new Intent("com.example.xf.flag.update_data");
        intent.putExtra("action", "add_flaginfo");
        intent.putExtra("flaginfo", newFlagInfo);

        if (action == Constants.REQUEST_CODE_EDIT_OLD_FLAG_INFO) {
            // If nothing changed, the activity closes without setting a result.
            if (oldFlagInfo.contentEqual(newFlagInfo)) {
                this.finish();
            } else {
                new AlertDialog.Builder(this).setTitle("提示")
                        .setMessage("确定更改吗？")
                        .setNegativeButton("否", null)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The edited flag gets a fresh id from the current time, and the
                                // previous id travels with it as "old_id".
                                newFlagInfo.setId(System.currentTimeMillis());
                                intent.putExtra("old_id", oldFlagInfo.getId());
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }).show();
            }
        } else {
            newFlagInfo.setId(System.currentTimeMillis());
            // Shared content is broadcast because no caller waits for a result. Add mode returns
            // it as the result.
            if (action != Constants.REQUEST_CODE_ADD_NEW) {
                LocalBroadcastManager.getInstance(MyApplication.getApplication()).sendBroadcast(intent);
            } else setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    public void onImageClick(String path) {
        // Opens the tapped image in the full-screen viewer.
        Intent intent = new Intent(this, ImageDisplayActivity.class);
        intent.putExtra("image_path",path);
        startActivity(intent);
    }
}
