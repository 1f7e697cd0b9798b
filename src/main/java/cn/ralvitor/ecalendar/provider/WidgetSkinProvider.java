/*
 * Serves files to other apps by treating a content URI's path as a filesystem path, and reports a
 * MIME type taken from the URI itself. It stores no data, so insert and update throw, delete
 * returns 0 and query returns null.
 */
package cn.ralvitor.ecalendar.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class WidgetSkinProvider extends ContentProvider {
    public static final Uri contentUri = Uri.parse("content://cn.ralvitor.ecalendar.longshi.cacheprovider");


    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            throw new FileNotFoundException("path is null");
        }

        // The path is opened read-only whatever mode the caller asks for; open raises
        // FileNotFoundException if the file does not exist.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // The type comes from the URI's "type" query parameter, and is null when that parameter is
        // absent.
        return uri.getQueryParameter("type");
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String
            sortOrder) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }


    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


}
