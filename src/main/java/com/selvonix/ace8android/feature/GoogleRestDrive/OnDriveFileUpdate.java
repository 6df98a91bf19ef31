/*
 * Callback for createOrUpdateStream: receives existing remote bytes, supplies the file and type to
 * upload, then releases it.
 */
package com.selvonix.ace8android.feature.GoogleRestDrive;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface OnDriveFileUpdate
{
    void freeFile();
    String getFileMimeType();
    File getUpdatedFile() throws IOException;
    OutputStream getDownloadToStream() throws IOException;
}
