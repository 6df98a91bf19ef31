/*
 * Copies the JSON device definition for one identifier from the app assets into internal storage
 * and parses it into a DeviceFileDefinition. Callers run loadFiles first and readFiles afterwards,
 * because readFiles only looks at the copied file. Copy errors are logged rather than thrown, so a
 * missing asset shows up later as the FileNotFoundException from readFiles. A parse error is
 * logged and gives null.
 */
package com.selvonix.ace8android.utilities;

import android.content.Context;

import com.selvonix.ace8android.definitions.device.DeviceFileDefinition;
import com.selvonix.ace8android.definitions.device.parser.DeviceFileParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFileLoader
{
	private final static Logger logger = LoggerFactory.getLogger(DeviceFileLoader.class);

	private final String deviceFile;
	private final Context context;

	public static final String SERVER_ADDRESS = "http://203.0.113.10:8000/";

	public DeviceFileLoader(Context context, String identifier)
	{
		this.context = context;
		// For identifier AB12, both the asset and the stored file are named AB12.json.
		this.deviceFile = identifier + ".json";
	}

	public void loadFiles()
	{
		getAssetFiles();
	}

	private void getAssetFiles()
	{
		try
		{
			InputStream inputStream = context.getAssets().open(this.deviceFile);
			saveAsset(inputStream, deviceFile);
			logger.debug("Files loaded from assets successfully");
		}
		catch (Exception e)
		{
			logger.error("Error loading files from assets", e);
		}
	}

	private void saveAsset(InputStream inputStream, String fileName) throws Exception
	{
		// The buffer is sized by available() and filled by one read; if that read returns 0 or -1,
		// nothing is written and any earlier copy stays in place.
		byte[] buffer = new byte[inputStream.available()];
		int tmp = inputStream.read(buffer);
		inputStream.close();
		if (tmp <= 0)
		{
			return;
		}
		// Writes under the same name in the internal files directory, replacing an earlier copy.
		FileOutputStream outputStream = new FileOutputStream(this.getFilePath().concat("/" + fileName));
		outputStream.write(buffer);
		outputStream.close();
	}

	private void downloadFiles()
	{
		try
		{
			URL[] urls =
			{
				new URL(DeviceFileLoader.SERVER_ADDRESS + this.deviceFile),
				new URL(DeviceFileLoader.SERVER_ADDRESS + this.deviceFile),
				new URL(DeviceFileLoader.SERVER_ADDRESS + this.deviceFile),
			};

			for (URL url : urls)
				getFile(url);
		}
		catch(Exception e)
		{
			logger.error("Error loading files from server", e);
		}
	}

	public DeviceFileDefinition readFiles() throws IOException
	{
		logger.debug("Files downloaded, try to load");
		File deviceFileDef = new File(getFilePath(), this.deviceFile);

		// A directory with the file's name also counts as missing.
		if(!deviceFileDef.exists() || deviceFileDef.isDirectory())
		{
			throw new FileNotFoundException("Missing device file, device not supported");
		}

		try
		{
			DeviceFileParser deviceFileParser = new DeviceFileParser(deviceFileDef);
			deviceFileParser.parseFiles();
			return deviceFileParser.getDefinition();
		}
		catch(Exception e)
		{
			logger.error("Failed to load device config file definitions", e);
			// Callers get null rather than an exception here and must check it before using the
			// result.
			return null;
		}
	}

	private String getFilePath()
	{
		File folder = StorageHelper.getInternalFilesDir(context);
		return folder.toString();
	}

	private void getFile(final URL url) throws Exception
	{
		logger.debug("Get file: {}", url.toString());
		this.saveUrl(getFilePath().concat("/" + url.getFile()), url.toString());
	}

	private void saveUrl(final String filePath, final String url) throws IOException
	{
		BufferedInputStream bufferedInputStream = null;
		FileOutputStream fileOutputStream = null;
		try
		{
			bufferedInputStream = new BufferedInputStream(new URL(url).openStream());
			fileOutputStream = new FileOutputStream(filePath);

			final byte[] data = new byte[1024];
			int count;
			while ((count = bufferedInputStream.read(data, 0, 1024)) != -1)
				fileOutputStream.write(data, 0, count);
			logger.debug("Successfully saved: {}", filePath);
		}
		finally
		{
			if (bufferedInputStream != null)
				bufferedInputStream.close();
			if (fileOutputStream != null)
				fileOutputStream.close();
		}
	}
}
