/*
 * Shows the user's statistics screen: a list of summary and chart cards fed by a presenter, a
 * blurred header background, and a bottom sheet for changing the avatar, the signature or the
 * login state. The presenter is created in onCreate after the adapters exist, and pushes data back
 * through showData, which hands the same flag list to the base-info adapter and the three chart
 * adapters. Sharing runs on MyThreadExecuter: a worker scrolls the list item by item, stitches
 * each card into one tall bitmap, saves it as a JPEG and opens a share chooser. The volatile exit
 * flag is shared between that worker and the UI thread, and both tasks submitted here release the
 * semaphore handed to getTask when their run ends.
 */
package com.example.xf.flag.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.xf.flag.R;
import com.example.xf.flag.adapter.BarGraphChartAdapter;
import com.example.xf.flag.adapter.BaseInfoAdapter;
import com.example.xf.flag.adapter.LineChartChartAdapter;
import com.example.xf.flag.adapter.OverviewMainFlagInfoAdapter;
import com.example.xf.flag.adapter.PieChartAdapter;
import com.example.xf.flag.bean.FlagInfo;
import com.example.xf.flag.bean.MainFlagInfo;
import com.example.xf.flag.bean.UserAccount;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.presenter.IUserInfoPresenter;
import com.example.xf.flag.presenter.LoginOrRegisterPersenterImp;
import com.example.xf.flag.presenter.UserInfoPresenterImp;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.ImageUtils;
import com.example.xf.flag.util.JavaBlurProcess;
import com.example.xf.flag.util.MyThreadExecuter;
import com.example.xf.flag.util.PhotoUtils;
import com.example.xf.flag.util.ToastUtil;
import com.example.xf.flag.view.IUserInfoView;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

public class UserActivity extends ThemeActivity implements View.OnClickListener, IUserInfoView {
    private IUserInfoPresenter userInfoPresenter;
    private BaseInfoAdapter baseInfoAdapter;
    private OverviewMainFlagInfoAdapter overviewMainFlagInfoAdapter;
    private PieChartAdapter pieChartAdapter;
    private LineChartChartAdapter lineChartChartAdapter;
    private BarGraphChartAdapter barGraphChartAdapter;
    private RecyclerView rvBaseInfo;
    private RecyclerView rvMainFlagInfoList;
    private ImageView ivHeaderBg;
    private JavaBlurProcess process;
    private String headerImagePath;
    private AlertDialog alertDialogMainFlagInfoList;
    private AlertDialog alertDialogLoading;
    private BottomDialog bottomDialogModify;
    private TextView tvAlertDailogTitle;
    /**
     * Set to true by finish, onStop and the loading dialog's button, and reset to false at the
     * start of share; volatile so the capture thread sees the change in its loop condition.
     */
    private volatile boolean exit;
    private TextView tvProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_layout);
        // The layout extends under the status bar, and both the status bar and the action bar are
        // made transparent so the header background shows through.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initView must run before initInfo, because initInfo attaches the adapter to the
        // rvBaseInfo found there; the presenter is created last so any showData callback finds the
        // adapters already built.
        initView();
        initEvent();
        initInfo();
        userInfoPresenter = new UserInfoPresenterImp(MyApplication.getApplication(),this);
        userInfoPresenter.init();
    }

    @Override
    public void snackMessage(String msg) {

    }

    @Override
    public void toastMessage(String msg) {
        // The msg argument is not used; the same fixed text is shown for every call.
        ToastUtil.toast("数据加载异常",Toast.LENGTH_LONG);
    }

    /**
     * A null sublist counts as zero in the base-info totals; the charts receive only the flat flag
     * list.
     */
    @Override
    public void showData(List<FlagInfo> flagInfoList, List<MainFlagInfo> mainFlagInfoList, List<MainFlagInfo> finishedMainFlagInfoList, List<MainFlagInfo> aheadFinishedMainFlagInfoList, List<MainFlagInfo> noFinishedMainFlagInfoList, List<MainFlagInfo> noConfirmedMainFlagInfoList) {
        //更新base info数据
        baseInfoAdapter.setData(flagInfoList
                ,mainFlagInfoList == null?0:mainFlagInfoList.size()
                ,finishedMainFlagInfoList == null?0:finishedMainFlagInfoList.size()
                ,aheadFinishedMainFlagInfoList == null?0:aheadFinishedMainFlagInfoList.size()
                ,noFinishedMainFlagInfoList == null?0:noFinishedMainFlagInfoList.size()
                ,noConfirmedMainFlagInfoList == null?0:noConfirmedMainFlagInfoList.size());
        pieChartAdapter.setData(flagInfoList);
        lineChartChartAdapter.setData(flagInfoList);
        barGraphChartAdapter.setData(flagInfoList);
    }

    @Override
    public int getCurrentYear() {
        // Date.getYear counts years from 1900, and that value is the preference's default, so
        // adding 1900 turns the offset into a calendar year.
        return (Integer) CommonUtils.getPreference("current_year","Int", new Date().getYear()) + 1900;
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so a running share capture stops at its next loop check.
        exit = true;
        Log.i("xf","---------------------exit: " + exit);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_info_activity_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share needs write access to storage first; request code 10 is matched in
        // onRequestPermissionsResult, which starts sharing once access is granted.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.edit:
                showBottomDialogModify();
                break;
            case R.id.share:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},10);
                }else{
                    share();
                }
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    private void share() {
        // Cleared so an earlier cancel, stop or finish does not end this new capture at once.
        exit = false;
        // The loading dialog and its progress TextView are built once and then reused; tvProgress
        // is assigned only here.
        if (alertDialogLoading == null){
            View root = LayoutInflater.from(this).inflate(R.layout.loading_layout,null);
            tvProgress = (TextView) root.findViewById(R.id.tv_progress);
            alertDialogLoading = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setCancelable(false)
                    .setPositiveButton("取消",null)
                    .setView(root)
                    .create();
        }
        tvProgress.setText("截图中,请稍等一会儿...");
        alertDialogLoading.show();
        // The listener is attached after show, because the button exists only then; it replaces
        // the default dismiss, so a click only sets exit and the dialog stays up until the worker
        // closes it.
        alertDialogLoading.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvProgress.setText("正在取消...");
                exit = true;
            }
        });
        // The capture runs off the UI thread through the executor; the views are scrolled from
        // this task by posting to the UI thread.
        MyThreadExecuter.MyThreadExecuterAdapter task = new MyThreadExecuter.MyThreadExecuterAdapter() {
            @Override
            public Runnable getTask(final Semaphore semaphore) {
                return new Runnable() {

                    // A mutable holder lets the nested scroll Runnable read the loop index, which
                    // cannot be a final local because it changes each pass.
                    class IntValueHolder{
                        int value;
                    }

                    @Override
                    public void run() {
                        final LinearLayoutManager lm = (LinearLayoutManager) rvBaseInfo.getLayoutManager();
                        int count = rvBaseInfo.getAdapter().getItemCount();
                        final IntValueHolder position = new IntValueHolder();
                        IntValueHolder currentHeight = new IntValueHolder();
                        // The target is as wide as the list and five times the longer screen side;
                        // the final image is later cropped from its top.
                        Bitmap bitmapTotal = Bitmap.createBitmap(rvBaseInfo.getWidth(),
                                Math.max(CommonUtils.getDisplayMetrics().heightPixels, CommonUtils.getDisplayMetrics().widthPixels) * 5,
                                Bitmap.Config.RGB_565);
                        Canvas canvasTotal = new Canvas(bitmapTotal);
                        Paint paint = new Paint();
                        // A 15dp gap is added per item index, so item n is shifted down by n times
                        // this space.
                        final int space = (int) CommonUtils.dpToPixel(15);
                        // The loop ends after the last item or early when exit is set by cancel,
                        // finish or onStop.
                        for (position.value = 0; position.value < count && !exit; position.value++) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    rvBaseInfo.smoothScrollToPosition(position.value);
                                }
                            };
                            // The scroll is posted to the UI thread, and the worker then sleeps
                            // two seconds so the smooth scroll can settle and the item is laid out
                            // before its view is read.
                            doInUIThread(runnable);
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Only for the first item: the canvas is filled with the background
                            // colour, the header image is drawn at the top, and 20dp is added to
                            // the running height to match the decoration's top offset for item 0.
                            if (position.value == 0 && ivHeaderBg != null){
                                //draw header bg
                                canvasTotal.drawColor(ContextCompat.getColor(MyApplication.getApplication(),R.color.color_background_white));
                                ivHeaderBg.setDrawingCacheEnabled(true);
                                ivHeaderBg.buildDrawingCache();
                                Bitmap bitmapHeaderBg = ivHeaderBg.getDrawingCache();
                                if (bitmapHeaderBg != null) {
                                    //draw bitmap
                                    canvasTotal.drawBitmap(bitmapHeaderBg, 0, 0, paint);
                                }
                                ivHeaderBg.setDrawingCacheEnabled(false);
                                currentHeight.value += CommonUtils.dpToPixel(20);
                            }
                            // The loop stops as soon as an item's view cannot be found or drawn,
                            // so the saved image then holds only the items captured up to that
                            // point.
                            if (lm == null){
                                break;
                            }
                            View view = lm.findViewByPosition(position.value);
                            if (view == null){
                                break;
                            }

                            //refresh current height
                            currentHeight.value += view.getHeight();

                            //save to bitmap
                            view.setDrawingCacheEnabled(true);
                            view.buildDrawingCache();
                            Bitmap temp = view.getDrawingCache();
                            if (temp != null && !temp.isRecycled()) {
                                //draw bitmap
                                canvasTotal.drawBitmap(temp, (bitmapTotal.getWidth() - temp.getWidth()) / 2,
                                        currentHeight.value - temp.getHeight() + position.value * space, paint);
                                view.setDrawingCacheEnabled(false);
                                Log.i("xf", "-----------------scroll to " + position.value);
                            } else {
                                break;
                            }

                        }
                        Log.i("xf", "----------------------scroll end");
                        // When the loop ran to the end, position equals the item count, so the
                        // crop height is the summed heights plus one gap per item; e.g. five items
                        // add five gaps. The full canvas is recycled after the crop, and the
                        // result is written to the same file name each time.
                        if (!exit){
                            Bitmap bitmap = Bitmap.createBitmap(bitmapTotal, 0, 0, bitmapTotal.getWidth(),
                                    currentHeight.value + space * position.value);
                            bitmapTotal.recycle();
                            ImageUtils.saveBitmapToLocal(bitmap, Constants.APP_FILE_PATH + "/images", "share.jpeg");
                            bitmap.recycle();
                            final File file = new File(Constants.APP_FILE_PATH + "/images/share.jpeg");
                            // The UI runnable always shows the saved path, but it closes the
                            // dialog and opens the chooser only if the loading dialog is still
                            // showing, so a dialog already dismissed by onStop means no chooser.
                            if (file.exists()) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.toast("截图已保存到"+file.getAbsolutePath(),Toast.LENGTH_LONG);
                                        if (alertDialogLoading != null && alertDialogLoading.isShowing()){
                                            alertDialogLoading.dismiss();
                                            if (file != null && file.exists()){
                                                Intent intent = new Intent();
                                                intent.setType("image/*");
                                                intent.setAction(Intent.ACTION_SEND);
                                                // A FileProvider content URI with a read grant lets
                                                // the receiving app open the file.
                                                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(UserActivity.this, Constants.FILE_PROVIDER_AUTHORITY, file));
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivity(Intent.createChooser(intent, "分享到"));
                                            }
                                        }
                                    }
                                };
                                doInUIThread(runnable);
                            }

                        }else{
                            // On cancel the canvas is discarded and the dialog is closed, with
                            // nothing saved.
                            bitmapTotal.recycle();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (alertDialogLoading != null && alertDialogLoading.isShowing()){
                                        alertDialogLoading.dismiss();
                                    }
                                }
                            };
                            doInUIThread(runnable);
                        }
                        // Reached on both paths after the loop, handing the permit back to the
                        // executor.
                        semaphore.release();
                    }
                };
            }
        };
        MyThreadExecuter.getInstance().addTask(task);
    }

    private void initView(){
        rvBaseInfo = (RecyclerView) findViewById(R.id.rv_base_info);
        ((SimpleItemAnimator)rvBaseInfo.getItemAnimator()).setSupportsChangeAnimations(false);
        ivHeaderBg = (ImageView) findViewById(R.id.iv_header_bg);
        // The blur processor used by setHeader's worker.
        process = new JavaBlurProcess();
    }

    private void initEvent(){
    }

    private void initInfo(){
        overviewMainFlagInfoAdapter = new OverviewMainFlagInfoAdapter();
        pieChartAdapter = new PieChartAdapter();
        lineChartChartAdapter = new LineChartChartAdapter();
        barGraphChartAdapter = new BarGraphChartAdapter();
        // The chart adapters are built first because BaseInfoAdapter takes them as arguments.
        baseInfoAdapter = new BaseInfoAdapter(this,pieChartAdapter,barGraphChartAdapter,lineChartChartAdapter,this);
        rvBaseInfo.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvBaseInfo.setAdapter(baseInfoAdapter);
        // Every card gets 10dp left and right, and the first card also gets 20dp on top. The
        // bottom is 80dp for the last card, 30dp for position 1 and 15dp otherwise; because the
        // position-1 rule runs last, a two-item list gives its last card 30dp rather than 80dp.
        rvBaseInfo.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                outRect.set((int) CommonUtils.dpToPixel(10),
                        parent.getChildAdapterPosition(view) == 0?(int) CommonUtils.dpToPixel(20):0,
                        (int) CommonUtils.dpToPixel(10),
                        (int) CommonUtils.dpToPixel(parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount()-1?80:15));
                if (parent.getChildAdapterPosition(view) == 1){
                    outRect.bottom = (int) CommonUtils.dpToPixel(30);
                }
            }
        });
        //set header
        headerImagePath = (String) CommonUtils.getPreference("header_image_path",
                "String",null);
        // A saved header path is restored only when it is non-empty.
        if (!TextUtils.isEmpty(headerImagePath)){
            setHeader(headerImagePath);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // This entry toggles the login state. Without an account it opens the login screen for
            // a result. With one it clears the account, broadcasts login_out locally, finishes the
            // other activities, saves an empty UserAccount, then opens the login screen and closes
            // this one.
            case R.id.tv_cancle:
                bottomDialogModify.dismiss();
                if (MyApplication.getApplication().getUserAccount() == null){
                    startActivityForResult(new Intent(this,LoginRegisterActivity.class),Constants.REQUEST_CODE_LOGIN);
                }else{
                    MyApplication.getApplication().setUserAccount(null);
                    Intent intent = new Intent("com.example.xf.flag.update_data");
                    intent.putExtra("action","login_out");
                    LocalBroadcastManager.getInstance(MyApplication.getApplication()).sendBroadcast(intent);
                    finishAllExcept(this);
                    LoginOrRegisterPersenterImp.saveUserAccountToLocal(new UserAccount());
                    startActivity(new Intent(this,LoginRegisterActivity.class));
                    finish();
                }
                break;
            // This entry edits the signature, as labelled in showBottomDialogModify; the dialog is
            // prefilled with the saved signature or with a default.
            case R.id.tv_pick_image:
                bottomDialogModify.dismiss();
                CommonUtils.showInputDialog(this,"输入个性签名",
                        (String) CommonUtils.getPreference("personality_signature", "String",
                                "有志者,事竟成"),
                        new CommonUtils.OnInputListener() {
                            @Override
                            public void onFinishEdit(Dialog dialog, String content) {
                                // Empty input keeps the dialog open and the old signature
                                // unchanged.
                                if (!TextUtils.isEmpty(content)){
                                    CommonUtils.savePreference("personality_signature","String",content);
                                    // Refreshes the first card, which shows the signature, and
                                    // broadcasts the change so other screens can update it.
                                    baseInfoAdapter.notifyItemChanged(0);
                                    Intent intent = new Intent("com.example.xf.flag.update_data");
                                    intent.putExtra("action","update_personality_signature");
                                    LocalBroadcastManager.getInstance(MyApplication.getApplication()).sendBroadcast(intent);
                                    dialog.dismiss();
                                }
                            }
                        });
                break;
            // This entry is labelled as changing the avatar; the picked image returns through
            // onActivityResult.
            case R.id.tv_take_photo:
                bottomDialogModify.dismiss();
                PhotoUtils.pickImage(this);
                break;
            // Each row opens the same dialog with the presenter's matching sublist.
            case R.id.ll_all_main_flaginfo:
                showList("所有",userInfoPresenter.getMainFlagInfoList());
                break;
            case R.id.ll_no_finished_main_flaginfo:
                showList("未完成",userInfoPresenter.getNoFinishedMainFlagInfoList());
                break;
            case R.id.ll_finished_main_flaginfo:
                showList("已完成",userInfoPresenter.getFinishedMainFlagInfoList());
                break;
            case R.id.ll_ahead_finished_main_flaginfo:
                showList("提前完成",userInfoPresenter.getAheadFinishedMainFlagInfoList());
                break;
            case R.id.ll_no_confirmed_main_flaginfo:
                showList("未确认",userInfoPresenter.getNoConfirmedMainFlagInfoList());
                break;
        }
    }

    private void showList(String title,List<MainFlagInfo> mainFlagInfoList) {
        // Nothing is shown until the flag list has loaded or when the chosen sublist is null or
        // empty.
        if (userInfoPresenter.getFlagInfoList() != null && mainFlagInfoList != null
                && mainFlagInfoList.size() > 0){
            // The dialog is built once; later calls only replace its title and data.
            if (alertDialogMainFlagInfoList == null){
                View view = LayoutInflater.from(this).inflate(R.layout.overview_main_flaginfo_layout,null);
                rvMainFlagInfoList = (RecyclerView) view.findViewById(R.id.rv_overview_main_flaginfo);
                rvMainFlagInfoList.setAdapter(overviewMainFlagInfoAdapter);
                tvAlertDailogTitle = (TextView) view.findViewById(R.id.tv_alert_dialog_title);
                // Reverse layout places the first entry at the bottom and starts the list scrolled
                // to its end.
                rvMainFlagInfoList.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,true));
                alertDialogMainFlagInfoList = new AlertDialog.Builder(this)
                        .setView(view)
                        .setPositiveButton("好的",null)
                        .create();
            }
            tvAlertDailogTitle.setText(title);
            overviewMainFlagInfoAdapter.setData(userInfoPresenter.getFlagInfoList(),mainFlagInfoList);
            alertDialogMainFlagInfoList.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. For a picked image the URI is resolved to a file
        // path, which is applied, persisted and broadcast; a return from login refreshes only the
        // first card.
        if (resultCode == RESULT_OK){
            switch (requestCode){
                case PhotoUtils.REQUEST_PICK_IMAGE:
                    headerImagePath = ImageUtils.getRealPathByURI(data.getData(), this);
                    setHeader(headerImagePath);
                    CommonUtils.savePreference("header_image_path", "String", headerImagePath);
                    Intent intent = new Intent("com.example.xf.flag.update_data");
                    intent.putExtra("action","update_header_image");
                    LocalBroadcastManager.getInstance(MyApplication.getApplication()).sendBroadcast(intent);
                    break;
                case Constants.REQUEST_CODE_LOGIN:
                    baseInfoAdapter.notifyItemChanged(0);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts sharing only when request 10 comes back with its first permission granted; an
        // empty or denied result shows the no-permission toast.
        if (requestCode == 10 && (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
            share();
        }else{
            ToastUtil.toast("没有存储权限,无法正常工作哦",Toast.LENGTH_LONG);
        }
    }

    private void setHeader(final String headerImagePath) {
        // The adapter receives the path even when it is empty; the blurred background is built
        // only for a non-empty path.
        baseInfoAdapter.setUserHeader(headerImagePath);
        if (headerImagePath != null && !"".equals(headerImagePath)){
            MyThreadExecuter.MyThreadExecuterAdapter task = new MyThreadExecuter.MyThreadExecuterAdapter() {
                private Bitmap headerImageBg;

                // Created together with the task, on the calling thread, so handleMessage sets the
                // image on the thread that called setHeader rather than on the worker.
                private Handler handler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        ivHeaderBg.setImageBitmap(headerImageBg);
                    }
                };

                @Override
                public Runnable getTask(final Semaphore semaphore) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            // Decoded at a sample size suited to the screen width and a 270dp
                            // height.
                            Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile(headerImagePath,
                                    CommonUtils.getDisplayMetrics().widthPixels, (int) CommonUtils.dpToPixel(270));
                            // A failed decode leaves the old background in place, but the
                            // semaphore is still released.
                            if (bitmap != null) {
                                // shrink, blur, then scale back up for a cheap background blur
                                headerImageBg = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 8,
                                        bitmap.getHeight() / 8, false);
                                bitmap.recycle();
                                headerImageBg = process.blur(headerImageBg, 3);
                                headerImageBg = Bitmap.createScaledBitmap(headerImageBg, headerImageBg.getWidth() * 8,
                                        headerImageBg.getHeight() * 8, true);
                                handler.sendEmptyMessage(0);
                            }
                            semaphore.release();
                        }
                    };
                }
            };
            MyThreadExecuter.getInstance().addTask(task);
        }
    }

    private void showBottomDialogModify() {
        // The sheet is built once and reused; its entries keep their original ids and get new
        // labels, and onClick handles them.
        if (bottomDialogModify == null) {
            View bottomView = LayoutInflater.from(this).inflate(R.layout.add_image_dialog_layout,null);
            TextView tvTakePhoto = (TextView) bottomView.findViewById(R.id.tv_take_photo);
            TextView tvPickImage = (TextView) bottomView.findViewById(R.id.tv_pick_image);
            TextView tvCancle = (TextView) bottomView.findViewById(R.id.tv_cancle);
            tvTakePhoto.setText("修改头像");
            tvPickImage.setText("修改签名");
            tvTakePhoto.setOnClickListener(this);
            tvPickImage.setOnClickListener(this);
            tvCancle.setOnClickListener(this);
            bottomDialogModify = new BottomDialog(this,bottomView,true,true);
        }
        bottomDialogModify.show();
        // The label follows the login state each time the sheet is shown.
        ((TextView) bottomDialogModify.findViewById(R.id.tv_cancle)).setText(MyApplication.getApplication().getUserAccount() == null?"登陆":"退出登陆");
    }

    @Override
    protected void onStop() {
        // Dismissing the loading dialog and setting exit stops a capture in progress, and because
        // the dialog is then not showing, the worker's final step opens no chooser.
        if (alertDialogLoading != null){
            alertDialogLoading.dismiss();
        }
        exit = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the activity is torn down.
        userInfoPresenter.onDestory();
        super.onDestroy();
    }
}
