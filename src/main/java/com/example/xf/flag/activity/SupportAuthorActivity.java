/*
 * Offers ways to donate and a link to rate the app. The payment card opens a payment app through
 * an intent URI. The two messaging cards first secure write-storage permission, then make sure a
 * QR code image exists locally, downloading its URL from a Bmob table if needed. They then
 * register the image with the media scanner and launch the messaging app so the user can scan it
 * from the album. The last two characters of the evaluate text become a link to the device's app
 * market.
 */
package com.example.xf.flag.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;
import cn.bmob.v3.listener.QueryListener;

import com.example.xf.flag.R;
import com.example.xf.flag.constant.Constants;
import com.example.xf.flag.util.ToastUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

public class SupportAuthorActivity extends ThemeActivity implements View.OnClickListener {

    private CardView cvAlipay;
    private CardView cvWeChat;
    private CardView cvQQ;
    private TextView tvEvaluate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_author_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
        initEvent();
        initInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, consuming all menu selections, not just home.
        return true;
    }

    private void initView() {
        cvAlipay = (CardView) findViewById(R.id.cv_alipay);
        cvWeChat = (CardView) findViewById(R.id.cv_we_chat);
        cvQQ = (CardView) findViewById(R.id.cv_qq);
        tvEvaluate = (TextView) findViewById(R.id.tv_evaluate);
    }

    private void initEvent() {
        cvAlipay.setOnClickListener(this);
        cvWeChat.setOnClickListener(this);
        cvQQ.setOnClickListener(this);
    }

    private void initInfo() {
        String text = tvEvaluate.getText().toString();
        SpannableString spannableString = new SpannableString(text);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // Requires the text to be at least two characters long, or setSpan gets a negative start.
        // The underline and the clickable span cover the same last two characters.
        spannableString.setSpan(underlineSpan, text.length() - 2, text.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToMarket();
            }
        };
        spannableString.setSpan(clickableSpan, text.length() - 2, text.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        tvEvaluate.setText(spannableString);
        // A transparent highlight hides the default press colour on the link.
        tvEvaluate.setHighlightColor(Color.TRANSPARENT);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        tvEvaluate.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cv_alipay:
                goToAlipay();
                break;
            case R.id.cv_we_chat:
                // Request codes tell the callback which card asked: 0 for WeChat, 10 for QQ.
                if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 0);
                } else {
                    goToWeChatOrQQ(false);
                }
                break;
            case R.id.cv_qq:
                if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 10);
                } else {
                    goToWeChatOrQQ(true);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any denial shows the storage toast whichever card asked. A granted result with an
        // unknown request code does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 0) {
                goToWeChatOrQQ(false);
            } else if (requestCode == 10) {
                goToWeChatOrQQ(true);
            }
        } else {
            ToastUtil.toast("需要存储权限才能保存二维码哦", Toast.LENGTH_LONG);
        }
    }

    public void goToAlipay() {
        try {
            // Parsing with URI_INTENT_SCHEME turns the intent: URI into an Intent carrying its own
            // scheme and target package. A parse failure or a missing app both land in the catch.
            // The thanks toast appears as soon as the launch succeeds.
            startActivity(Intent.parseUri("intent://platformapi/startapp?saId=10000007&clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2FYOUR_QR_CODE%3F_s%3Dweb-other&_t=1472443966571#Intent;scheme=alipayqr;package=com.eg.android.AlipayGphone;end", Intent.URI_INTENT_SCHEME));
            ToastUtil.toast("感谢您的捐赠！٩(๑❛ᴗ❛๑)۶", Toast.LENGTH_LONG);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.toast("你好像没有安装支付宝", Toast.LENGTH_LONG);
        }
    }

    private void goToWeChatOrQQ(final boolean qq) {
        // The QR image lives under APP_FILE_PATH/images, the same directory the space-clean
        // screen's image group deletes. After a clean, the image is downloaded again.
        final File picture = new File(Constants.APP_FILE_PATH + "/images", qq ? "xf_qq_qr_code.png" : "xf_we_chat_qr_code.png");
        if (picture.exists()) {
            Log.i("xf", "-------------------已有二维码");
            sendPictureStoredBroadcast(picture);
            openWeChatOrQQ(qq);
        } else {
            // Queries the "FileURL" table for just the one URL column this card needs, and uses
            // the first row.
            BmobQuery<JSONObject> bmobQuery = new BmobQuery<>("FileURL");
            bmobQuery.addQueryKeys(qq ? "QQQRCodeURL" : "WeChatQRCodeURL");
            bmobQuery.findObjectsByTable(new QueryListener<JSONArray>() {
                @Override
                public void done(JSONArray array, BmobException e) {
                    if (e == null) {
                        try {
                            // An empty result makes getJSONObject(0) throw, which the catch below
                            // reports as a server problem.
                            JSONObject jsonObject = array.getJSONObject(0);
                            // The BmobFile is built from the URL alone, and download writes it
                            // straight to picture.
                            final BmobFile file = new BmobFile(null, null, jsonObject.getString(qq ? "QQQRCodeURL" : "WeChatQRCodeURL"));
                            file.download(picture, new DownloadFileListener() {
                                @Override
                                public void done(String s, BmobException e) {
                                    if (e == null) {
                                        // The scan broadcast is sent before opening the app, so
                                        // the image can appear in the album the user is told to
                                        // scan from.
                                        sendPictureStoredBroadcast(picture);
                                        openWeChatOrQQ(qq);
                                    } else {
                                        ToastUtil.toast(e.getMessage(), Toast.LENGTH_LONG);
                                    }
                                }

                                @Override
                                public void onProgress(Integer integer, long l) {

                                }
                            });
                        } catch (Exception exception) {
                            ToastUtil.toast("服务器好像出了点儿问题", Toast.LENGTH_LONG);
                            exception.printStackTrace();
                        }
                    } else {
                        ToastUtil.toast(e.getMessage(), Toast.LENGTH_LONG);
                    }
                }
            });
        }
    }

    private void openWeChatOrQQ(boolean qq) {
        Intent intent;
        if (qq) {
            intent = new Intent();
            // QQ is opened through an explicit component. WeChat is opened through an action
            // restricted to its package, with an extra that selects its scanner shortcut.
            ComponentName comp = new ComponentName("com.tencent.mobileqq",
                    "com.tencent.mobileqq.activity.SplashActivity");
            intent.setComponent(comp);
        } else {
            intent = new Intent("com.tencent.mm.action.BIZSHORTCUT");
            intent.setPackage("com.tencent.mm");
            intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        }
        // NEW_TASK makes the messaging app start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the target app is not installed, startActivity throws and the catch shows the
        // matching "not installed" toast.
        try {
            startActivity(intent);
            ToastUtil.toast("打开扫一扫\n扫一下相册中的二维码就可捐赠啦\n感谢您的捐赠！٩(๑❛ᴗ❛๑)۶", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.toast(qq ? "你好像没有安装QQ" : "你好像没有安装微信", Toast.LENGTH_LONG);
        }
    }

    private void sendPictureStoredBroadcast(File file) {
        // Asks the media scanner to index the file so it becomes visible in the gallery.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        sendBroadcast(intent);
    }

    private void goToMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        // Checking resolveActivity first avoids an exception when no market app can handle the
        // URI.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ToastUtil.toast("你手机里好像没有安装应用市场", Toast.LENGTH_LONG);
        }
    }

}
