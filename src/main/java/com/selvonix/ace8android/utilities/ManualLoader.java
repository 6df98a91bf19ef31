/*
 * Offers the PDF manuals bundled as assets in a single-choice dialog, preselecting the help file
 * named in UISettings. The dialog's listeners share the indexToOpen field: tapping an item only
 * records it, and OK opens it. Opening copies the asset into the internal files directory once,
 * then hands a content URI to an external PDF viewer through a chooser.
 */
package com.selvonix.ace8android.utilities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.preference.UISettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ManualLoader {
    private MainActivity mainActivity;
    /**
     * Holds the dialog's current choice. It is -1 when the configured manual is not in the list
     * and the user has not picked one, and OK then does nothing.
     */
    private int indexToOpen;

    public ManualLoader(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Lists the PDF assets without their extension, with the first one starting with "Selvonix
     * Commander" moved to the front.
     */
    private ArrayList<String> getManualList() {
        // An IOException while listing leaves the list empty or partial. When several names match
        // the prefix, the last one listed is the one moved to the front. For example, assets
        // "A.pdf" and "B.pdf", where only B matches, give ["B","A"].
        ArrayList<String> manualList = new ArrayList<String>();
        try {
            String[] manuals = mainActivity.getAssets().list("");
            int activeManualIndex = -1;
            for(String manualFile: manuals) {
                if (manualFile.endsWith(".pdf")) {
                    if (manualFile.startsWith("Selvonix Commander"))
                        activeManualIndex = manualList.size();
                    manualList.add(manualFile.substring(0, manualFile.length() - 4));
                }
                else if (manualFile.contains(".pdf")) {
                }
            }
            if (activeManualIndex != -1) {
                // remove(int) returns the entry, which is reinserted at index 0; the other entries
                // keep their order.
                String activeManual = manualList.remove(activeManualIndex);
                if (activeManual != null)
                    manualList.add(0, activeManual);
            }
        } catch (IOException e) {
        }
        return manualList;
    }

    public void openManualDlg() {
        final ArrayList<String> manualList = getManualList();
        // ".pdf" is stripped so the name compares equal to the list entries. No match gives -1,
        // and the dialog then starts with no item checked.
        String currentManual = UISettings.getSettings().getHelpFileName();
        if (currentManual != null && currentManual.endsWith(".pdf"))
            currentManual = currentManual.substring(0, currentManual.length() - 4); //ignore .pdf extension
        int currentManualIndex = manualList.indexOf(currentManual);
        indexToOpen = currentManualIndex;

        String[] manuals = manualList.toArray(new String[manualList.size()]);

        new AlertDialog.Builder(mainActivity)
                .setSingleChoiceItems(manuals, currentManualIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        indexToOpen = which;
                    }
                })
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The extension removed for display is appended again to name the asset.
                        if (indexToOpen >= 0)
                            downloadAndOpenManual(manualList.get(indexToOpen) + ".pdf");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setTitle("Open manual")
                .create()
                .show();
    }

    /**
     * The asset is copied only when no file of that name exists, so an existing copy is reused as
     * is. The read loop continues until available() bytes are read or read returns no data. An
     * empty asset returns without opening anything. An IOException deletes whatever was written
     * and returns silently.
     */
    private void downloadAndOpenManual(String filename) {
        File readFile = StorageHelper.getInternalFilesDir(mainActivity);
        File file = new File(readFile.toString(), filename);
        if (!file.exists()) {
            try {
                InputStream inputStream = mainActivity.getAssets().open(filename);
                byte[] buffer;
                int length = 0;
                try {
                    int size = inputStream.available();
                    buffer = new byte[size];
                    int count;
                    while (length < size && (count = inputStream.read(buffer, length, size - length)) > 0)
                        length += count;
                } finally {
                    inputStream.close();
                }
                if (length <= 0)
                    return;

                FileOutputStream fos = new FileOutputStream(readFile.toString().concat("/" + filename));
                try {
                    fos.write(buffer, 0, length);
                } finally {
                    fos.close();
                }
                file = new File(readFile.toString(), filename);
            } catch (IOException e) {
                file.delete();
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses a content URI from StorageHelper with a read grant, so the external viewer can open
        // a file in this app's internal storage.
        intent.setDataAndType(StorageHelper.getFileUriWithAuthority(mainActivity, file),  "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Intent intentChooser = Intent.createChooser(intent, "Open File");

        try {
            // The important-intent flag is raised before launching, and reset here only when no
            // activity can handle the chooser.
            mainActivity.setImportantIntent(true);
            mainActivity.startActivity(intentChooser);
        } catch (ActivityNotFoundException e) {
            mainActivity.setImportantIntent(false);
            Toast.makeText(mainActivity,
                    "PDF Viewer not installed. Install one to show the manual.", Toast.LENGTH_SHORT).show();
        }
    }
}
