/*
 * Copies every top-level app asset except .srec files into the app's internal files directory on a
 * background thread, overwriting any file with the same name. It returns 1 when the asset list was
 * read, and -1 when the activity is gone or listing fails. A failure on a single file is skipped.
 */
package com.selvonix.ace8android.task;

import android.os.AsyncTask;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.utilities.StorageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class DownloadResourcesTask extends AsyncTask<Void, Integer, Integer>
{
	private final WeakReference<MainActivity> mainActivityWeakReference;
	
	public DownloadResourcesTask(MainActivity activity)
	{
		mainActivityWeakReference = new WeakReference<>(activity);
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		MainActivity mainActivity = mainActivityWeakReference.get();
		if(mainActivity == null)
		{
			return -1;
		}
		
		try
		{
			File folder = StorageHelper.getInternalFilesDir(mainActivity);
			
			String[] assetFiles = mainActivity.getAssets().list("");
		
			for(String fileNameWithEnding : assetFiles)
			{
				if(!fileNameWithEnding.endsWith(".srec"))
				{
					InputStream inputStream;
					try
					{
						inputStream = mainActivity.getAssets().open(fileNameWithEnding);
						// The whole asset is read with one read call into a buffer sized by
						// available(); a result of 0 or -1 means nothing is written, so empty
						// assets produce no file.
						byte[] buffer = new byte[inputStream.available()];
						int tmp = inputStream.read(buffer);
						inputStream.close();
						if (tmp > 0)
						{
							FileOutputStream outputStream = new FileOutputStream(folder.toString().concat("/" + fileNameWithEnding));
							outputStream.write(buffer);
							outputStream.close();
						}
					}
					catch(IOException ignored) {}
				}
			}
		}
		catch(IOException e)
		{
			return -1;
		}
		
		return 1;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		// Adds nothing to the base behaviour, so the result never reaches the activity.
		super.onPostExecute(result);
	}
}
