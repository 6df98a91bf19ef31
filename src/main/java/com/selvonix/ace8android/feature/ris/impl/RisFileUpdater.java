/*
 * Supplies a CSV file to the drive update callbacks, working on one path under the app's internal
 * files directory. getDownloadToStream opens that path for truncating writes. getUpdatedFile
 * appends one new row to whatever the file holds. If the file is missing or its partition reports
 * zero total space, a new file with only that row is written; otherwise the existing rows are
 * read, the row added and all rows rewritten. freeFile deletes the file last returned by
 * getUpdatedFile.
 */
package com.selvonix.ace8android.feature.ris.impl;

import android.app.Activity;

import com.selvonix.ace8android.feature.GoogleRestDrive.OnDriveFileUpdate;
import com.selvonix.ace8android.utilities.StorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RisFileUpdater implements OnDriveFileUpdate {

    private Map<String, Object> newContent;
    private Activity activity;
    private String fileName;
    private File file = null;

    private String fullFileName = null;

    public RisFileUpdater(Map<String, Object> newContent, String fileName, Activity activity)
    {
        this.newContent = newContent;
        this.activity = activity;
        this.fileName = fileName;
        // The path is fixed here, so every method works on this same file.
        this.fullFileName = StorageHelper.getInternalFilesDir(activity).toString().concat("/" + fileName);
    }

    @Override
    public OutputStream getDownloadToStream() throws IOException {
        try
        {
            // false means overwrite: any earlier content at this path is truncated.
            return new FileOutputStream(fullFileName, false);
        }
        catch(IOException e)
        {
            // The original cause is dropped; callers see only this message.
            throw new IOException("Could not create local file");
        }
    }

    @Override
    public File getUpdatedFile() throws IOException {
        if(fullFileName == null)
        {
            throw new IOException("Invalid file name");
        }
        file = new File(fullFileName);
        if(!file.exists() || file.getTotalSpace() == 0) //no such file or its partition reports no space
        {
            // A new helper defaults to UTF-8, so files written here start with a byte order mark.
            RisCsvHelper csvHelper = new RisCsvHelper();
            try
            {
                List<Map<String, Object>> entries = new ArrayList<>();
                entries.add(newContent);
                FileOutputStream outStream = new FileOutputStream(file);
                boolean writeSucceeded = csvHelper.writeEntriesToStream(outStream, entries);
                outStream.flush();
                outStream.close();
                if(!writeSucceeded)
                {
                    throw new IOException("Could not modify local file");
                }
                return file;
            }
            catch(IOException e)
            {
                throw new IOException("Could not modify local file");
            }
        }

        RisCsvHelper csvHelper = new RisCsvHelper();
        try
        {
            List<Map<String, Object>> entries = new ArrayList<>();
            FileInputStream inStream = new FileInputStream(file);
            boolean readSucceeded = csvHelper.readExistingEntries(inStream, entries);
            inStream.close();
            if(readSucceeded)
            {
                // The new row goes last. Any of its keys outside the fixed columns join the header
                // after keys found in the older rows.
                entries.add(newContent);
                FileOutputStream outStream = new FileOutputStream(file);
                boolean writeSucceeded = csvHelper.writeEntriesToStream(outStream, entries);
                outStream.flush();
                outStream.close();
                if(writeSucceeded)
                {
                    return file;
                }
            }
        }
        catch(IOException e)
        {
            throw new IOException("Could not modify local file");
        }
        // Reached when the existing content could not be parsed or the combined entries could not be written.
        throw new IOException("Could not modify local file");
    }

    @Override
    public void freeFile() {
        if(file != null)
        {
            // The delete result is ignored, but the reference is cleared either way, so a second
            // call does nothing.
            file.delete();
            file = null;
        }
    }

    @Override
    public String getFileMimeType() {
        return "text/csv";
    }
}
