/*
 * Finds the app's internal files directory and a shared external folder, and checks or requests
 * the storage permissions the external folder needs. The int mode constants pick read, write or
 * both throughout the class. getExternalFilesDir checks the matching permissions first, turning a
 * NoPermissionException into an IOException, and only then finds or creates the folder.
 * checkPermissions exposes the same check as a boolean. requestPermission asks the user, using one
 * request code per mode.
 */
package com.selvonix.ace8android.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageHelper {

    /**
     * Must equal the authority of a FileProvider declared for the app, and getUriForFile accepts
     * only files within that provider's configured paths.
     */
    private static final String APP_INTERNAL_FILES_AUTHORITY = "com.selvonix.ace8android.internal.provider";

    public static final String APP_FOLDER = "commandroid";

    public static final int MODE_READ = 0;
    public static final int MODE_WRITE = 1;
    public static final int MODE_READ_WRITE = 2;

    /**
     * Codes handed back to the activity's permission result callback, one per mode.
     */
    public static final int REQUEST_PERMISSION_READ_STORAGE	    = 501;
    public static final int REQUEST_PERMISSION_WRITE_STORAGE	= 502;
    public static final int REQUEST_PERMISSION_READ_WRITE_STORAGE	= 503;

    public static final String[] READ_PERMISSION = { Manifest.permission.READ_EXTERNAL_STORAGE };
    public static final String[] WRITE_PERMISSION = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    public static final String[] READ_WRITE_PERMISSION = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static File getInternalFilesDir(Context ctx) {
        return ctx.getFilesDir();
    }

    public static Uri getFileUriWithAuthority(Context ctx, File file) {
        return FileProvider.getUriForFile(ctx, APP_INTERNAL_FILES_AUTHORITY, file);
    }

    public static File getExternalFilesDir(Context ctx, int mode) throws IOException {
        try {
            checkPermissionsInternal(ctx, mode);
        } catch(NoPermissionException e) {
            throw new IOException(e);
        }

        File external = new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
        // Only write modes create the folder, and the mkdirs result is ignored. A failed creation,
        // or a read-only call on a missing folder, ends at the FileNotFoundException below.
        if (mode == MODE_WRITE || mode == MODE_READ_WRITE) {
            if (!external.exists()) {
                external.mkdirs();
            }
        }

        if (!external.exists()) {
            throw new FileNotFoundException("Directory not found: " + external.toString());
        }

        // A plain file with the folder's name is rejected.
        if (!external.isDirectory()) {
            throw new IOException("File is not directory: " + external.toString());
        }

        return external;
    }

    private static void checkPermissionsInternal(Context ctx, int mode) throws NoPermissionException {
        // A mode other than the three constants matches no branch and passes without a check.
        if (mode == MODE_READ) {
            if (ActivityCompat.checkSelfPermission(ctx, READ_PERMISSION[0]) != PackageManager.PERMISSION_GRANTED) {
                throw new NoPermissionException(READ_PERMISSION);
            }
        } else if (mode == MODE_WRITE) {
            if (ActivityCompat.checkSelfPermission(ctx, WRITE_PERMISSION[0]) != PackageManager.PERMISSION_GRANTED) {
                throw new NoPermissionException(WRITE_PERMISSION);
            }
        } else if (mode == MODE_READ_WRITE) {
            // Checks each permission by recursing into the single modes, so one exception can name
            // both. E.g. with both denied, the list holds two entries.
            List<String> missing = new ArrayList<>();

            try {
                checkPermissionsInternal(ctx, MODE_READ);
            } catch(NoPermissionException e) {
                missing.add(READ_PERMISSION[0]);
            }

            try {
                checkPermissionsInternal(ctx, MODE_WRITE);
            } catch(NoPermissionException e) {
                missing.add(WRITE_PERMISSION[0]);
            }

            if (missing.size() > 0) {
                throw new NoPermissionException(missing);
            }
        }
    }

    /**
     * False exactly when checkPermissionsInternal would throw.
     */
    public static boolean checkPermissions(Context ctx, int mode) {
        try {
            checkPermissionsInternal(ctx, mode);
        } catch(NoPermissionException e) {
            return false;
        }

        return true;
    }

    /**
     * Each mode uses its own request code, so callbacks can tell modes apart by the request code.
     */
    public static void requestPermission(Activity activity, int mode) {
        // A mode outside the three constants requests nothing.
        if (mode == MODE_READ) {
            ActivityCompat.requestPermissions(activity, READ_PERMISSION, REQUEST_PERMISSION_READ_STORAGE);
        } else if (mode == MODE_WRITE) {
            ActivityCompat.requestPermissions(activity, WRITE_PERMISSION, REQUEST_PERMISSION_WRITE_STORAGE);
        } else if (mode == MODE_READ_WRITE) {
            ActivityCompat.requestPermissions(activity, READ_WRITE_PERMISSION, REQUEST_PERMISSION_READ_WRITE_STORAGE);
        }
    }
}
