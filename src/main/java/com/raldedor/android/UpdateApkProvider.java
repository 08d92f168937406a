/*
 * Serves one fixed file, app_updates/ready.apk in the app's files directory, read-only through a
 * content URI. openFile and query resolve the URI through apk, which accepts only the path
 * /ready.apk under the authority made from the package name plus ".updates". Any other URI counts
 * as not found. openFile returns a read-only descriptor, query reports a display name and size,
 * and insert, delete and update always throw UnsupportedOperationException.
 */
package com.raldedor.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the downloaded update APK read-only. */
public final class UpdateApkProvider extends ContentProvider {
    /**
     * A null context also counts as an invalid URI. The returned file may not exist: openFile then
     * fails with FileNotFoundException, while query still returns a row whose size is 0.
     */
    private File apk(Uri uri) throws FileNotFoundException {
        if (getContext() == null
                || !"/ready.apk".equals(uri.getPath())
                || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority())) {
            throw new FileNotFoundException("Invalid update URI");
        }
        return new File(getContext().getFilesDir(), "app_updates/ready.apk");
    }

    /**
     * Nothing to set up, because the file is located on every request.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        // Returns the APK type for every URI without checking it.
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is allowed, so "rw" or "w" is rejected before the URI is
        // checked.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only update");
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] args, String sortOrder) {
        try {
            File target = apk(uri);
            // With no projection, both the name and size columns are returned. Any other requested
            // column is filled with null.
            if (projection == null) projection = new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = "SE-Photobooth-update.apk";
                } else if (OpenableColumns.SIZE.equals(projection[i])) {
                    row[i] = target.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            // An invalid URI gives null instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] args) {
        throw new UnsupportedOperationException();
    }
}
