package app.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/** Turns a picked image's Uri into a file path. */
public class PathUtils {

    /**
     * The file path behind a file:// Uri, a media or external-storage document, or a content://
     * row with a _data column. When none is found the Uri itself is returned as a string, which
     * the image copier reads as a content source.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(parts[0]) && parts.length > 1)
                    path = Environment.getExternalStorageDirectory() + "/" + parts[1];
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && parts.length > 1) {
                Uri media = "video".equals(parts[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                path = queryData(context, ContentUris.withAppendedId(media, Long.parseLong(parts[1])));
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = queryData(context, uri);
        }
        return path != null ? path : uri.toString();
    }

    private static String queryData(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0)
                    return cursor.getString(column);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
