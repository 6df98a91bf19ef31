/*
 * Copies the configured device, mapping, flag, passive and alarm definition files from the app's
 * assets into the internal files directory, then feeds the copies to TSEMP, Passives and
 * AlarmDefs. Callers are expected to run loadFiles before readFiles, because readFiles only opens
 * files from that directory and never reads the assets itself. Copy errors are logged and
 * swallowed. readFiles rethrows TSEMP load errors as IOException. The passive and alarm file names
 * may be null: they are then skipped when copying, but readFiles still passes them on to their
 * loaders.
 */
package com.selvonix.ace8android.utilities;

import android.content.Context;

import com.selvonix.ace8android.definitions.alarmDefs.AlarmDefs;
import com.selvonix.ace8android.preference.Passives;
import com.selvonix.tsemp.TSEMP;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileManager {
  private static final Logger logger = LoggerFactory.getLogger(FileManager.class);
  private final Context context;
  private final String deviceSpecFile;
  private final String mappingFile;
  private final String flagSpecFile;
  private final String passiveSpecFile;
  private final String alarmDefsFile;
  /**
   * Passed together with the file paths to both TSEMP loaders in readFiles.
   */
  private final String deviceIdentifier;

  public static final String APP_FOLDER = "commandroid";

  public static final String SERVER_ADDRESS = "http://10.173.21.69:8000/";

  public FileManager(Context context,
                     String deviceSpecFile,
                     String mappingFile,
                     String flagSpecFile,
                     String passiveSpecFile,
                     String alarmDefsFile,
                     String deviceIdentifier) {
    this.context = context;
    this.deviceSpecFile = deviceSpecFile;
    this.mappingFile = mappingFile;
    this.flagSpecFile = flagSpecFile;
    this.passiveSpecFile = passiveSpecFile;
    this.alarmDefsFile = alarmDefsFile;
    this.deviceIdentifier = deviceIdentifier;
  }

  /**
   * Copies from the bundled assets only; the server download path is not used here.
   */
  public void loadFiles() {
    getAssetFiles();
  }

  /**
   * All copies share one try block, so the first file that cannot be opened or written stops the
   * rest and is only logged. For example, a missing mapping asset leaves the flag, passive and
   * alarm files uncopied.
   */
  private void getAssetFiles() {
    try {
      saveAsset(context.getAssets().open(deviceSpecFile), deviceSpecFile);
      saveAsset(context.getAssets().open(mappingFile), mappingFile);
      saveAsset(context.getAssets().open(flagSpecFile), flagSpecFile);
      if(passiveSpecFile != null) saveAsset(context.getAssets().open(passiveSpecFile), passiveSpecFile);
      if(alarmDefsFile != null) saveAsset(context.getAssets().open(alarmDefsFile), alarmDefsFile);
      logger.debug("Files loaded from assets successfully");
    } catch (Exception e) {
      logger.error("Error loading files from assets", e);
    }
  }

  /**
   * The whole asset is read with a single read into a buffer sized by available(), and the input
   * is closed before anything is written. When nothing is read, no output file is opened, so any
   * copy already at that path is left as it was.
   */
  private void saveAsset(InputStream inputStream, String file) throws Exception {
    int size = inputStream.available();
    byte[] buffer = new byte[size];
    int length = inputStream.read(buffer);
    inputStream.close();

    if (length <= 0)
      return;

    // The destination is built by string concatenation with "/", so a name containing subfolders
    // needs those folders to exist already.
    FileOutputStream fos = new FileOutputStream(getFilePath().concat("/" + file));
    try {
      fos.write(buffer);
    } finally {
      fos.close();
    }
  }

  /**
   * Only the device, mapping and flag files are fetched, by appending each name to SERVER_ADDRESS.
   * An exception on one URL skips the remaining downloads and is only logged.
   */
  private void downloadFiles() {
    try {
      String[] fileNames = {deviceSpecFile, mappingFile, flagSpecFile};
      URL[] urls = {
              new URL(SERVER_ADDRESS + fileNames[0]),
              new URL(SERVER_ADDRESS + fileNames[1]),
              new URL(SERVER_ADDRESS + fileNames[2])};
      for (URL u : urls) {
        getFile(u);
      }
    } catch (Exception e) {
      logger.error("Error loading files from server", e);
    }
  }

  /**
   * The load order is device definition and mapping first, then flags, then passives, then alarm
   * definitions. A failure in either TSEMP step is logged and rethrown as IOException, so none of
   * the later loaders run.
   */
  public void readFiles() throws IOException {
    logger.debug("Files downloaded, try to load");
    try {
      TSEMP.getInstance().loadDeviceDefinitionConfig(new File(getFilePath(), deviceSpecFile),
              new File(getFilePath(), mappingFile), deviceIdentifier);
    } catch (Exception e) {
      logger.error("Failed to load mappings", e);
      throw new IOException(e);
    }

    try {
      TSEMP.getInstance().loadDeviceFlagConfig(new File(getFilePath(), flagSpecFile), deviceIdentifier);
    } catch (Exception e) {
      logger.error("Failed to read flag config", e);
      throw new IOException(e);
    }

    Passives.getInstance().loadPassiveConfig(getFilePath(), passiveSpecFile);

    AlarmDefs.getInstance().loadAlarmDefsConfig(getFilePath(), alarmDefsFile);
  }

  /**
   * Recomputed on each call from StorageHelper rather than cached, so every read and write uses
   * the directory current at that moment.
   */
  private String getFilePath() {
    return  StorageHelper.getInternalFilesDir(context).toString();
  }

  /**
   * URL.getFile returns the path part of the URL, which starts with a slash. The local name
   * therefore mirrors the server path under the internal files directory.
   */
  private void getFile(URL url) throws Exception {
    logger.debug("Get file: {}", url.toString());
    String fileName = url.getFile();
    String destinationFile = getFilePath().concat("/" + fileName);
    saveUrl(destinationFile, url.toString());
  }

  /**
   * Copies in 1024-byte chunks until read returns -1. Both streams are closed in the finally block
   * even when the connection or a write fails, and a partial file can remain at the destination.
   */
  private void saveUrl(final String filename, final String urlString) throws IOException {
    BufferedInputStream in = null;
    FileOutputStream fout = null;
    try {
      in = new BufferedInputStream(new URL(urlString).openStream());
      fout = new FileOutputStream(filename);

      final byte data[] = new byte[1024];
      int count;
      while ((count = in.read(data, 0, 1024)) != -1) {
        fout.write(data, 0, count);
      }
      logger.debug("Successfully saved: {}", filename);
    } finally {
      if (in != null) {
        in.close();
      }
      if (fout != null) {
        fout.close();
      }
    }
  }
}
