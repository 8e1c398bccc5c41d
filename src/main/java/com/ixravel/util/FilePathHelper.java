package com.ixravel.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The storage path behind a shared URI, so a shared file can be moved rather than copied. Null
 * when the URI names no file that can be reached, and the caller then copies its stream.
 */
public class FilePathHelper {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme()))
            return null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // "primary:DCIM/a.jpg" for the storage's own documents, "image:42" for the media ones
            String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (id.length < 2)
                return null;
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
                return "primary".equalsIgnoreCase(id[0]) ? Environment.getExternalStorageDirectory() + "/" + id[1] : null;
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri table = "image".equals(id[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(id[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                return dataColumn(context, table, MediaStore.MediaColumns._ID + "=?", new String[]{id[1]});
            }
            return null;
        }
        return dataColumn(context, uri, null, null);
    }

    /** The _data column of the row the URI names, as the media store gives it. */
    private static String dataColumn(Context context, Uri uri, String selection, String[] args) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (Exception e) {
            // a provider that has no such column, or refuses the query
        }
        return null;
    }
}
