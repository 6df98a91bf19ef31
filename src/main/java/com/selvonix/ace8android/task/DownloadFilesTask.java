/*
 * Runs device setup off the UI thread. It copies and parses the device definition named by the
 * identifier, applies its UI and application settings, and then loads and reads the files that
 * definition lists through FileManager. Each finished stage calls publishProgress, which switches
 * the activity subtitle between two reading messages. onPostExecute then passes the stage reached,
 * or -1, to MainActivity. The activity is held weakly, so each callback does nothing once it has
 * been collected.
 */
package com.selvonix.ace8android.task;

import android.os.AsyncTask;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.definitions.device.DeviceFileDefinition;
import com.selvonix.ace8android.preference.ApplicationSettings;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.DeviceFileLoader;
import com.selvonix.ace8android.utilities.FileManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/** 
 * A task class that loads and reads the device definition files
 * 
 * On PreExecute
 * 		Updates the status on mainactivity
 * 
 * On doInBackground
 * 		Loads and reads the files
 * On progressUpdate
 * 		Updates the status on mainactivity
 * 
 * On postExecute
 * 		Provides result to mainactivity
 * 
 * results are the following:
 * 		one of the integer values or -1 if the activity is gone
 */
public class DownloadFilesTask extends AsyncTask<Void, Integer, Integer>
{
	/**
	 * The codes also show how far a run got: a failing definition read returns
	 * UI_DEFINITIONS_DOWNLOADED, a failing FileManager read returns FILES_DOWNLOADED, a full run
	 * returns FILES_READ, and any other exception returns FAILED.
	 */
	public final static Integer FAILED = 1, UI_DEFINITIONS_DOWNLOADED = FAILED, UI_DEFINITIONS_READ = 2, FILES_DOWNLOADED = 3, FILES_READ = 4;
	
	/**
	 * Flipped by each progress update so that successive updates show different messages; it
	 * starts true, so the first update shows reading_config2.
	 */
	private boolean showFirstStatus = true;

	/**
	 * Held weakly so a running task does not keep a finished activity alive; every callback
	 * fetches it again and skips its work when it is null.
	 */
	private final WeakReference<MainActivity> mainActivityWeakReference;
	private final String txId;
	/**
	 * Set on the UI thread in onPreExecute and cleared in onPostExecute or onCancelled.
	 */
	private boolean isRunning = false;
	
	public DownloadFilesTask(MainActivity activity, String txId)
	{
		this.txId = txId;
		mainActivityWeakReference = new WeakReference<MainActivity>(activity);
	}
	
	@Override
	protected void onPreExecute() 
	{
		isRunning = true;
		MainActivity mainActivity = mainActivityWeakReference.get();
		if (mainActivity != null)
		{
			mainActivity.updateSubTitle(R.string.downloading_config);
		}
	}
	

	@Override
	protected Integer doInBackground(Void... params) 
	{
		// Fetched once; this strong local keeps the activity reachable for the rest of the
		// background run.
		final MainActivity mainActivity = mainActivityWeakReference.get();
		if(mainActivity != null)
		{
			try
			{
				// The loader copies <txId>.json from assets and logs rather than throws on
				// failure, so a missing asset shows up as the IOException from readFiles below.
				DeviceFileLoader deviceFileLoader = new DeviceFileLoader(mainActivity, txId);
				deviceFileLoader.loadFiles();
				publishProgress(UI_DEFINITIONS_DOWNLOADED);
				
				DeviceFileDefinition deviceFileDefinition;
				
				try
				{
					deviceFileDefinition = deviceFileLoader.readFiles();
				}
				catch(IOException ioException)
				{
					return UI_DEFINITIONS_DOWNLOADED;
				}
				
				publishProgress(UI_DEFINITIONS_READ);

				// If readFiles returned null after a parse error, this call throws and the outer
				// catch returns FAILED.
				UISettings.setSettings(deviceFileDefinition.getUiSettings());

				// Application definitions are optional; when they are absent, whatever
				// ApplicationSettings already holds is left unchanged.
				if(deviceFileDefinition.getApplicationDefinitions() != null)
				{
					ApplicationSettings.setSettings(deviceFileDefinition.getApplicationDefinitions());
				}

				FileManager fileManager = new FileManager(mainActivity, deviceFileDefinition.getDeviceDescFile(), deviceFileDefinition.getMappingsFile(), deviceFileDefinition.getFlagSpecFile(), deviceFileDefinition.getPassiveSpecFile(), deviceFileDefinition.getAlarmDefsFile(), this.txId);
				fileManager.loadFiles();
				publishProgress(FILES_DOWNLOADED);

				try
				{
					fileManager.readFiles();
				}
				catch(IOException ioException)
				{
					return FILES_DOWNLOADED;
				}

				return FILES_READ;
			}
			catch(Exception e)
			{
				// Catches everything not handled above, including runtime errors from the settings
				// calls or from FileManager.
				return FAILED;
			}
		}
		else
		{
			return -1;
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		MainActivity mainActivity = mainActivityWeakReference.get();
		if (mainActivity != null)
		{
			// The published value is ignored, and only the number of updates so far picks the
			// message: updates 1, 2 and 3 show reading_config2, reading_config1 and
			// reading_config2.
			mainActivity.updateSubTitle(getChangingStatusResourceId());
		}
	}

	private int getChangingStatusResourceId()
	{
		if(showFirstStatus)
		{
			showFirstStatus = false;
			return R.string.reading_config2;
		}
		else
		{
			showFirstStatus = true;
			return R.string.reading_config1;
		}
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		// Cleared before the activity is notified, so isRunning() is already false inside
		// deviceFilesDownloadComplete.
		isRunning = false;
		MainActivity mainActivity = mainActivityWeakReference.get();
		if (mainActivity != null)
		{
			mainActivity.deviceFilesDownloadComplete(result);
		}
	}

	@Override
	protected void onCancelled()
	{
		// After cancellation this runs instead of onPostExecute, so the activity gets no result.
		isRunning = false;
	}
	
	public boolean isRunning()
	{
		return isRunning;
	}

	public String getDeviceIdentifier()
	{
		return txId;
	}
}
