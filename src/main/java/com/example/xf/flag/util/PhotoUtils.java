package com.example.xf.flag.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Starts the camera, gallery and crop screens. The request codes are the ones the activities'
 * onActivityResult switch on.
 */
public class PhotoUtils {

    public static final int REQUEST_TAKE_PHOTO = 0;
    public static final int REQUEST_PICK_IMAGE = 1;
    public static final int REQUEST_CROP_PHOTO = 2;

    /**
     * 拍照, the photo is written to outputFilePath.
     */
    public static void takePhoto(Activity activity, String outputFilePath) {
        File file = new File(outputFilePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * 从图库选择图片, the result's getData() is the picked image.
     */
    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * 裁剪图片, the cropped JPEG is written to dirPath/fileName.
     */
    public static void cropPhoto(Activity activity, Uri src, String dirPath, String fileName) {
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, fileName)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        activity.startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }
}
