/*
 * Builds the local files that Drive jobs upload from or download into, placed in the app's
 * internal files directory under the Drive file name. Any failure, including from the
 * StorageHelper lookup, becomes an IOException with one fixed message, so callers handle only
 * IOException.
 */
package com.selvonix.ace8android.feature.GoogleRestDrive;

import android.app.Activity;

import com.google.api.client.http.FileContent;
import com.selvonix.ace8android.utilities.StorageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class GoogleRestDriveHelpers
{
    /**
     * Overwrites the local file with text in the platform default charset and wraps it for upload;
     * a null mimeType falls back to text/plain.
     */
    public static FileContent getFileContents(String filename, String mimeType, String text, Activity activity) throws IOException
    {
        try
        {
            String filepath = StorageHelper.getInternalFilesDir(activity).toString() + "/" + filename;
            FileOutputStream fos = new FileOutputStream(filepath, false);

            fos.write(text.getBytes());
            fos.close();

            java.io.File fileContent = new java.io.File(filepath);

            if(mimeType != null)
            {
                return new FileContent(mimeType, fileContent);
            }

            return new FileContent("text/plain", fileContent);
        }
        catch(Exception exception)
        {
            // The cause is not attached; callers get only this message.
            throw new IOException("Could not update local file");
        }
    }

    /**
     * Opens with append false, so an existing file is truncated at once; the caller owns and must
     * close the stream.
     */
    public static FileOutputStream getFileDownloadStream(String filename, Activity activity) throws IOException
    {
        try
        {
            String filepath = StorageHelper.getInternalFilesDir(activity).toString() + "/" + filename;

            return new FileOutputStream(filepath, false);
        }
        catch(Exception exception)
        {
            throw new IOException("Could not update local file");
        }
    }
}
