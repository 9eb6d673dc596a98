package com.example.xf.flag;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media provider, as far as the app meets it: the platform has it scan the file: Uri
 * that an app of target SDK below 30 gives the camera, handing the camera a content: Uri instead;
 * and it names the audio (ringtones) it holds.
 */
public class DeviceMediaProvider extends ContentProvider {
    private final List<String> files = new ArrayList<>();

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        files.add(path);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPath().startsWith("/external/file/")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{files.get(Integer.parseInt(uri.getLastPathSegment()))});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media.TITLE});
        cursor.addRow(new Object[]{"铃声" + uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
