/*
 * Image helpers that share no state. getRealPathByURI turns file and content URIs into filesystem
 * paths, parsing some document IDs itself and querying providers through queryDataColumn.
 * saveBitmapToLocal writes a bitmap as a full-quality JPEG. decodeSampledBitmapFromFile decodes in
 * two passes: it reads only the size first, then decodes with the power-of-two sample size that
 * calculateInSampleSize picks. Failures are reported by returning null or false.
 */
package com.example.xf.flag.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Document authorities whose document IDs are turned into paths here, or into specific content
     * URIs, instead of querying the document URI itself.
     */
    private static final String AUTHORITY_EXTERNAL_STORAGE = "com.android.externalstorage.documents";
    private static final String AUTHORITY_DOWNLOADS = "com.android.providers.downloads.documents";
    private static final String AUTHORITY_MEDIA = "com.android.providers.media.documents";

    /**
     * Resolves a file: or content: URI to an absolute file path. Document URIs from the media,
     * downloads and external storage providers are handled too. Returns null when the URI does
     * not point at a readable file path.
     */
    public static String getRealPathByURI(Uri uri, Context context) {
        if (uri == null || context == null)
            return null;
        String scheme = uri.getScheme();
        // A URI without a scheme is treated as a bare path.
        if (scheme == null || "file".equalsIgnoreCase(scheme))
            return uri.getPath();
        if (!"content".equalsIgnoreCase(scheme))
            return null;
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if (AUTHORITY_EXTERNAL_STORAGE.equals(authority)) {
                // 形如 "primary:DCIM/a.jpg"
                String[] split = docId.split(":", 2);
                // An ID without a colon keeps its whole text as the volume name, with an empty
                // relative path.
                String rest = split.length > 1 ? split[1] : "";
                if ("primary".equalsIgnoreCase(split[0])) {
                    // For example "primary:DCIM/a.jpg" gives the external storage directory
                    // followed by "/DCIM/a.jpg".
                    path = Environment.getExternalStorageDirectory() + "/" + rest;
                } else {
                    // Other volumes are taken as mounted under /storage by their ID, so
                    // "1234-ABCD:Pictures/x.jpg" gives "/storage/1234-ABCD/Pictures/x.jpg".
                    path = "/storage/" + split[0] + "/" + rest;
                }
            } else if (AUTHORITY_DOWNLOADS.equals(authority)) {
                // An ID starting with "raw:" already holds the path, so only the four prefix
                // characters are removed.
                if (docId.startsWith("raw:")) {
                    path = docId.substring(4);
                } else {
                    try {
                        Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                        path = queryDataColumn(context, contentUri, null, null);
                    } catch (NumberFormatException e) {
                        path = null;
                    }
                }
            } else if (AUTHORITY_MEDIA.equals(authority)) {
                // 形如 "image:42"
                String[] split = docId.split(":", 2);
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // A media type other than image, video or audio, or an ID with nothing after the
                // colon, leaves the path null; otherwise the row whose _id equals the part after
                // the colon is queried.
                if (contentUri != null && split.length > 1) {
                    path = queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?",
                            new String[]{split[1]});
                }
            } else {
                // Other document providers are asked for the data column of the URI itself.
                path = queryDataColumn(context, uri, null, null);
            }
        } else {
            path = queryDataColumn(context, uri, null, null);
        }
        // An empty result from any branch is reported as null, the same as a failed lookup.
        return TextUtils.isEmpty(path) ? null : path;
    }

    /**
     * Reads the _data column of the first row, or null when the provider has no such column or
     * refuses the query.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            // Only the first row is read; a provider without the column gives index -1 and
            // therefore null, and any exception is logged and swallowed.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0)
                    return cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the return from inside the try.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Writes the bitmap as JPEG to exactly dirPath + "/" + fileName, creating dirPath and
     * replacing an existing file. The bitmap is not recycled; that is left to the caller.
     */
    public static boolean saveBitmapToLocal(Bitmap bitmap, String dirPath, String fileName) {
        if (bitmap == null || bitmap.isRecycled())
            return false;
        File dir = new File(dirPath);
        // An existing directory is used as it is; if one cannot be created the method returns
        // false before any file is written.
        if (!dir.exists() && !dir.mkdirs())
            return false;
        File file = new File(dirPath + "/" + fileName);
        // A leftover file is removed first. The delete result is not checked, because opening the
        // stream truncates any file still there.
        if (file.exists())
            file.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The method returns compress's own success flag; the flush and the close in finally
            // still run when that flag is false.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the file scaled down by a power of two, so that it is still at least reqWidth by
     * reqHeight where possible. Returns null if the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Non-positive bounds mean the file is missing or is not a decodable image.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Running out of memory on the full decode is caught, so a too-large image gives null.
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the largest power of two that keeps both sides at or above the request, using
     * integer division. For 4000x3000 and a request of 1000x700, 2 gives 2000x1500 and 4 gives
     * 1000x750, but 8 would give 500 wide, so 4 is returned. A non-positive request disables
     * scaling.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;
        // 宽高都还是目标的两倍以上时继续减半
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
