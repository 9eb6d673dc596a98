/*
 * Shows a list of recorded audio file paths passed in through the "intent_record_path" extra.
 * Unless the launching intent's "action" is "play", it also lets the user record a new clip, name
 * and save it, and swipe right to delete a recording. The record button drives RecordHelper, whose
 * callbacks feed onStartRecord, onEndRecord and onErrorRecord; onEndRecord moves the temporary
 * file into the records folder and puts it at the head of the list. Taps on list items start or
 * stop MediaPlayerHelper, whose callbacks toggle the adapter's playing animation. recordPathList
 * is the same object the adapter shows, so every change to it is followed by a notify call, and it
 * goes back to the caller as the activity result.
 */
package com.example.xf.flag.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xf.flag.R;
import com.example.xf.flag.adapter.RecordListAdapter;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.FileUtils;
import com.example.xf.flag.util.MediaPlayerHelper;
import com.example.xf.flag.util.RecordHelper;
import com.example.xf.flag.util.ToastUtil;
import com.example.xf.flag.widget.VoiceLineView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles clicks for the record button and for list items with id cv_record_item, which must carry
 * their adapter position as an Integer tag.
 */
public class RecordActivity extends ThemeActivity implements View.OnClickListener,RecordHelper.OnRecordListener,MediaPlayerHelper.OnPlayListener{

    private RecyclerView rvRecords;
    private ImageButton btnRecord;
    /**
     * The record button's background, cast to GradientDrawable so its fill can switch between
     * white (idle) and the theme's primary color (recording).
     */
    private GradientDrawable btnBg;
    private VoiceLineView voiceLineView;
    private TextView tvTip;
    /**
     * Click counter for the record button: even means idle, so the next click starts; odd means
     * recording, so the next click stops. A click that only asks for the audio permission leaves
     * it as it is.
     */
    private int flag;
    /**
     * Builds each temporary recording's name as a 14-digit stamp running from year down to second.
     */
    private SimpleDateFormat formator;
    private MediaPlayerHelper mediaPlayerHelper;
    private RecordHelper recordHelper;
    private RecordListAdapter recordListAdapter;
    /**
     * Shared with the adapter through setRecordPathList, so in-place adds and removes show up
     * after a notify call. It stays null until loadList finds an extra or the first save creates
     * it.
     */
    private List<String> recordPathList;

    /**
     * Swipe-to-delete support; it is attached to the list only outside play mode.
     */
    private ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // No drag flags, so items can't be reordered; only a rightward swipe is allowed.
            return makeMovementFlags(0, ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // Deletes the file first, then drops the path from the shared list, then tells the
            // adapter, so list and adapter positions stay aligned.
            int position = viewHolder.getAdapterPosition();            //获取待删除项的位置
            FileUtils.deleteFile(recordPathList.get(position));
            recordPathList.remove(position);
            recordListAdapter.notifyItemRemoved(position);
            ToastUtil.toast("删除成功", Toast.LENGTH_SHORT);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Fades the item as it slides: for a 400 px wide item at dX 100, alpha is 1 -
                // 100/400 = 0.75, and it reaches 0 at full width.
                float alpha = 1 - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
                viewHolder.itemView.setAlpha(alpha);
            }
            // The superclass call does the actual translation of the swiped view.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initView must run first, because initInfo uses the views, the helpers and btnBg that it
        // sets.
        initView();
        initEvent();
        initInfo();
    }

    private void initView(){
        rvRecords = (RecyclerView)findViewById(R.id.rv_records);
        btnRecord = (ImageButton)findViewById(R.id.btn_record);
        btnBg = (GradientDrawable)btnRecord.getBackground();
        voiceLineView = (VoiceLineView)findViewById(R.id.voiceLineView);
        tvTip= (TextView)findViewById(R.id.tv_tip);
        formator = new SimpleDateFormat("yyyyMMddHHmmss");
        // Both helpers report back to this activity through the listener interfaces it implements.
        mediaPlayerHelper = new MediaPlayerHelper(this);
        recordHelper = new RecordHelper(this);
    }

    private void initEvent(){
        btnRecord.setOnClickListener(this);
    }

    private void initInfo(){
        // Starts in the idle look, which matches flag being 0.
        btnRecord.setRotation(0);
        btnBg.setColor(Color.WHITE);
        btnRecord.setImageResource(R.drawable.record_gray);
        // Adds a 40 dp gap below adapter position 0 only; in the reversed layout, position 0 is
        // drawn at the bottom of the list.
        rvRecords.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if(parent.getChildAdapterPosition(view) == 0){
                    outRect.bottom = (int)CommonUtils.dpToPixel(40);
                }else {
                    outRect.bottom = 0;
                }
            }
        });
        // reverseLayout is true, so index 0, where new saves are inserted, appears at the bottom.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        rvRecords.setLayoutManager(layoutManager);
        recordListAdapter = new RecordListAdapter(this);
        rvRecords.setAdapter(recordListAdapter);
        rvRecords.setItemAnimator(new DefaultItemAnimator());
        // Play mode hides the recording controls and leaves the swipe helper unattached, so the
        // list only supports playback.
        if("play".equals(getIntent().getStringExtra("action"))){
            btnRecord.setVisibility(View.GONE);
            voiceLineView.setVisibility(View.GONE);
            tvTip.setVisibility(View.GONE);
        }else {
            helper.attachToRecyclerView(rvRecords);
        }
        // Request code 10 is the one onRequestPermissionsResult answers; until storage permission
        // is granted, the list is not loaded.
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},10);
        }else {
            loadList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.record_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.finish:
            case android.R.id.home:
                // While recording, the first tap only stops the recording, as the record button
                // does, so that onEndRecord can ask for a name. A second tap returns the list and
                // closes the screen.
                if(recordHelper.isRunning()) {
                    onClick(btnRecord);
                }else {
                    returnResult();
                    finish();
                }
                break;
        }
        return true;
    }

    private void loadList(){
        Intent intent = getIntent();
        if("play".equals(intent.getStringExtra("action"))){
            btnRecord.setVisibility(View.GONE);
            voiceLineView.setVisibility(View.GONE);
            tvTip.setVisibility(View.GONE);
        }
        // Unchecked cast; the list taken from the intent becomes the list shared with the adapter.
        recordPathList = (List<String>)intent.getSerializableExtra("intent_record_path");
        if(recordPathList != null){
            recordListAdapter.setRecordPathList(recordPathList);
            recordListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_record:
                if(flag % 2 == 0) {
                    // Stops any playback before a new recording starts.
                    mediaPlayerHelper.stop();
                    if (ContextCompat.checkSelfPermission(RecordActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 0 is not handled in onRequestPermissionsResult, so after
                        // granting the permission the user taps the button again to start.
                        ActivityCompat.requestPermissions(RecordActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                        break;
                    } else {
                        voiceLineView.startRecord();
                        btnRecord.setImageResource(R.drawable.record);
                        tvTip.setText("点击停止");
                        tvTip.setTextColor(ColorUtils.getColorPrimary());
                        btnBg.setColor(ColorUtils.getColorPrimary());
                        // Records into APP_FILE_PATH + "/tmp" under the timestamp name;
                        // onEndRecord receives a directory and a file name, which it joins with
                        // "/".
                        recordHelper.startRecord(Constants.APP_FILE_PATH + "/tmp", formator.format(new Date(System.currentTimeMillis())));
                    }
                }else {
                    recordHelper.stopRecord();
                    btnRecord.setImageResource(R.drawable.record_gray);
                    tvTip.setText("点击说话");
                    tvTip.setTextColor(Color.BLACK);
                    btnBg.setColor(Color.WHITE);
                    voiceLineView.stopRecord();
                }
                flag++;
                break;
            case R.id.cv_record_item:
                int position = (Integer)view.getTag();
                // Tapping the item that is already playing stops it; any other tap plays the
                // tapped path. The adapter keeps track of the current playing position.
                if(position == recordListAdapter.getCurrentPlayingPosition() && mediaPlayerHelper.isRunning()){
                    mediaPlayerHelper.stop();
                }else{
                    mediaPlayerHelper.play(recordPathList.get(position));
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request loads the list; if it is denied, recordPathList stays null
        // until a save creates it.
        if(requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            loadList();
        }
    }

    @Override
    public void onStartRecord() {
        ToastUtil.toast("开始录音", Toast.LENGTH_SHORT);
    }

    @Override
    public void onEndRecord(final String path, final String fileName) {
        // The name dialog is prefilled with the temporary file name. Invalid input returns without
        // dismissing it, so the user can correct it and try again.
        CommonUtils.showInputDialog(RecordActivity.this, "命名并保存", fileName, new CommonUtils.OnInputListener() {
            @Override
            public void onFinishEdit(Dialog dialog, String input) {
                if(TextUtils.isEmpty(input)){
                    ToastUtil.toast("不能为空", Toast.LENGTH_SHORT);
                    return;
                }
                // A "/" would turn the name into a subdirectory path under records.
                if(input.contains("/")){
                    ToastUtil.toast("名称里不能包含\"/\"", Toast.LENGTH_SHORT);
                    return;
                }
                // For input "memo", the target is APP_FILE_PATH + "/records/memo.mp3".
                String dstPath = Constants.APP_FILE_PATH + "/records/" + input + ".mp3";
                if(FileUtils.isFileExists(dstPath)){
                    ToastUtil.toast("存在同名文件", Toast.LENGTH_SHORT);
                    return;
                }
                // Copying and then deleting moves the clip out of tmp; note that copyFile takes
                // the destination first and the source second.
                FileUtils.copyFile(dstPath, path + "/" + fileName);
                FileUtils.deleteFile(path + "/" + fileName);
                // The list is null when the screen opened without the extra or storage was denied;
                // a new one is created and handed to the adapter so this add is shown.
                if(recordPathList == null){
                    recordPathList = new LinkedList<>();
                    recordListAdapter.setRecordPathList(recordPathList);
                }
                // Newest first at index 0, which the reversed layout draws at the bottom; the next
                // line notifies the adapter of that single insert.
                recordPathList.add(0, Constants.APP_FILE_PATH + "/records/" + input + ".mp3");
                recordListAdapter.itemInsert(0);
                rvRecords.scrollToPosition(0);
                dialog.dismiss();
                ToastUtil.toast("保存成功", Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onErrorRecord(String msg) {
        ToastUtil.toast(msg, Toast.LENGTH_SHORT);
    }

    @Override
    public void startPlay() {
        recordListAdapter.setPlayingAnimation(true);
    }

    @Override
    public void errorPlay() {
        recordListAdapter.setPlayingAnimation(false);
        ToastUtil.toast("播放出错了", Toast.LENGTH_SHORT);
    }

    @Override
    public void endPlay() {
        recordListAdapter.setPlayingAnimation(false);
        ToastUtil.toast("播放完毕", Toast.LENGTH_SHORT);
    }

    /**
     * Whenever the screen leaves the foreground, any recording is stopped and both players are
     * released.
     */
    @Override
    protected void onStop() {
        super.onStop();
        recordHelper.stopRecord();
        mediaPlayerHelper.release();
        recordListAdapter.releaseMediaPlayer();
    }

    @Override
    public void onBackPressed() {
        // Going back also returns the current list, so additions and deletions reach the caller.
        returnResult();
        super.onBackPressed();
    }

    /**
     * Always reports RESULT_OK; the extra is null if no list was ever loaded or created.
     */
    private void returnResult(){
        Intent intent = new Intent();
        intent.putExtra("intent_record_path", (Serializable) recordPathList);
        setResult(RESULT_OK, intent);
    }
}
