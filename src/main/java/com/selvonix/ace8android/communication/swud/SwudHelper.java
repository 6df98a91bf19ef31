/*
 * Gathers ".srec" software image names from an app storage directory and from the root of the app
 * assets, keeps those whose names start with a given software type, and picks the one with the
 * highest version. setupButton drives the flow: getSwFiles, then findSwFilesByTypeName, then the
 * version scan, then one of the dialog builders, whose dialog is shown when the button is clicked.
 * With one candidate a confirm dialog opens SoftwareUpdateFragment for that file. With several, a
 * choice dialog preselects either the newest file or the file remembered per type in Preferences,
 * and updates that remembered choice when the user confirms.
 */
package com.selvonix.ace8android.communication.swud;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.dialogFragments.SwudAlertDialogBuilder;
import com.selvonix.ace8android.fragment.popupFragments.SoftwareUpdateFragment;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.utilities.StorageHelper;
import com.selvonix.ace8android.utilities.VersionComparer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwudHelper {

    private static final String SREC_EXT = ".srec";
    private static final String FILENAME_VERSION_SEPARATOR = "-";
    /**
     * Matches either a dash or a literal dot, so it is passed to VersionComparer along with both
     * version strings in setupButton.
     */
    private static final String VERSION_SPLIT_REGEX = FILENAME_VERSION_SEPARATOR + "|\\.";
    private static final String READABLE_VERSION_SEPARATOR = ".";
    private static final String EMPTY_STRING = "";
    private static final String FILENAME_SEPARATOR = "_";

    private static final Logger logger = LoggerFactory.getLogger(SwudHelper.class);

    /**
     * Registers the listener with the Uploader instance on every call, then configures the button;
     * the button ends up disabled when no file of the given type exists.
     */
    public static void setupButton(final MainActivity context,
                                   Uploader.UploaderStatusListener listener,
                                   Button button, String swType, String usedVersion) {

        Uploader.getInstance(context).addStatusListener(listener);


        String fileNew = null;
        int notificationLevel = 0;
        logger.debug("Finding software files for type {}", swType);
        List<String> swFiles = getSwFiles(context);
        List<String> swFilesByType = findSwFilesByTypeName(swFiles, swType);
        logger.debug("Software files {} found for type {}", swFilesByType.size(), swType);
        String updateVersion = "";
        boolean hasUpdate = false;
        for (String swFile : swFilesByType) {
            // The version is the part after the last underscore with ".srec" removed, e.g.
            // "main_ctrl_1-2-3.srec" gives "1-2-3".
            String[] split = swFile.split(FILENAME_SEPARATOR);
            // String.split drops trailing empty strings, so a name made only of underscores yields
            // an empty array and is skipped here.
            if (split.length == 0) continue;
            String version = split[split.length - 1];
            version = version.replace(SREC_EXT, EMPTY_STRING);

            int level;

            // Once a version newer than the used one is found, only newer candidates replace it
            if (hasUpdate) {
                level = VersionComparer.compare(updateVersion, version, VERSION_SPLIT_REGEX);
                boolean newerVersion = level > 0;
                if (newerVersion) {
                    fileNew = swFile;
                    updateVersion = version;
                    notificationLevel = level;
                }
            } else {
                // Until an update is found, each candidate replaces fileNew and updateVersion even
                // when it is not newer than usedVersion, so with no newer file the last candidate
                // scanned is kept; the code treats a positive result as "newer".
                notificationLevel = VersionComparer.compare(usedVersion, version, VERSION_SPLIT_REGEX);
                hasUpdate = notificationLevel > 0;
                fileNew = swFile;
                updateVersion = version;
            }

        }


        // With several candidates the button text is left as it was, and the choice dialog is
        // built once here and reused on every click.
        if (swFilesByType.size() > 1) {
            logger.debug("More than 1 candidate for type {}, best candidate is '{}'",
                    swType, fileNew);
            final AlertDialog alertDialog =
                    getSwudChoiceDialog(context, swFilesByType,
                            fileNew, swType, updateVersion);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.show();
                }
            });

        } else if (swFilesByType.size() == 1) {
            logger.debug("'{}' file marked as candidate for type {}", fileNew, swType);
            final AlertDialog alertDialog =
                    getSwudAlertDialog(context, swFilesByType.get(0), notificationLevel);
            // Dashes become dots for display, e.g. "1-2-3" shows as "Update software to 1.2.3".
            button.setText(String.format("Update software to %s", updateVersion.replaceAll(FILENAME_VERSION_SEPARATOR, READABLE_VERSION_SEPARATOR)));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.show();
                }
            });
        }

        // Runs after both branches, so a type with no files leaves the button disabled with no
        // click handler set here.
        button.setEnabled(!swFilesByType.isEmpty());
    }

    /**
     * Confirming the dialog pushes SoftwareUpdateFragment for the given file; the notification
     * level is only passed on to the builder.
     */
    public static AlertDialog getSwudAlertDialog(final MainActivity mainActivity,
                                                 final String updateFilename,
                                                 int notificationLevel) {

        return new SwudAlertDialogBuilder(mainActivity)
                .setNotificationLevel(notificationLevel)
                .setOnPositive(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mainActivity.pushFragment(SoftwareUpdateFragment.newInstance(updateFilename));
                    }
                })
                .create();
    }

    /**
     * Same dialog as above, but the caller decides what the positive button does.
     */
    public static AlertDialog getSwudAlertDialog(Context context,
                                                 int notificationLevel,
                                                 DialogInterface.OnClickListener dialogClickListener) {

        return new SwudAlertDialogBuilder(context)
                .setNotificationLevel(notificationLevel)
                .setOnPositive(dialogClickListener)
                .create();
    }

    public static AlertDialog getSwudChoiceDialog(final MainActivity mainActivity,
                                                  final List<String> updateFilenames,
                                                  final String newestFile,
                                                  final String swType, String updateVersion) {


        // A list of fewer than two names gets no dialog; setupButton only calls this with more
        // than one.
        if (updateFilenames.size() < 2) return null;

        // The stored value is a full file name, not a version; it is cleared whenever the user
        // picks the newest file.
        String lastVersion = Preferences.getPrefSwUpdateVersion(swType);
        // A remembered file that is no longer among the candidates falls back to the newest one.
        String chosenFile = lastVersion == null || !updateFilenames.contains(lastVersion)
                ? newestFile : lastVersion;

        // If chosenFile is not in the list this is -1 and no item starts checked.
        int updateFileIndex = updateFilenames.indexOf(chosenFile);

        return new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.update_title)
                .setSingleChoiceItems(updateFilenames.toArray(new String[updateFilenames.size()]),
                        updateFileIndex,
                        null).setCancelable(true)
                .setPositiveButton(R.string.ok_option,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog alert = (AlertDialog) dialog;
                                int position = alert.getListView().getCheckedItemPosition();
                                // With no checked item the position is -1, so the click does
                                // nothing.
                                if (position < 0 || position >= updateFilenames.size()) return;
                                String chosenFilename = updateFilenames.get(position);
                                // Picking the newest file clears the stored choice, so a later,
                                // newer file becomes the default; any other pick is stored and
                                // preselected next time.
                                if (chosenFilename.equals(newestFile)) {
                                    Preferences.setPrefSwUpdateVersion(swType, null);
                                } else {
                                    Preferences.setPrefSwUpdateVersion(swType, chosenFilename);
                                }
                                Bundle b = new Bundle();
                                b.putString("filename", chosenFilename);
                                mainActivity.pushFragment(SoftwareUpdateFragment.newInstance(chosenFilename));
                            }
                        })
                .setNegativeButton(R.string.cancel_option, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    /**
     * Matching is a case-sensitive prefix test on the whole file name, and the input order is
     * kept.
     */
    public static List<String> findSwFilesByTypeName(List<String> swFiles, String swType) {
        List<String> files = new ArrayList<>();
        // A null or empty type returns the immutable empty list rather than matching every file.
        if (swFiles.isEmpty() || swType == null || swType.isEmpty()) {
            return Collections.emptyList();
        }
        for (String fileName : swFiles) {
            if (fileName.startsWith(swType)) {
                files.add(fileName);
            }
        }
        return files;
    }

    /**
     * Names come from a HashSet, so a name present in both sources appears once and the result
     * order follows set iteration, not version.
     */
    public static List<String> getSwFiles(MainActivity context) {
        try {
            List<String> swFiles = new ArrayList<>();

            Set<String> files = new HashSet<>();
            try {
                File dir = StorageHelper.getExternalFilesDir(context, 2);
                files.addAll(Arrays.asList(dir.list()));
            } catch (IOException ignored) {
            }
            files.addAll(Arrays.asList(context.getAssets().list("")));


            for (String fileName : files) {
                if (fileName.endsWith(SREC_EXT)) {
                    swFiles.add(fileName);
                }
            }

            return swFiles;
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }
}
