/*
 * Builds an About screen from R.xml.about in which each entry opens something. The device list
 * shows bundled firmware versions per product, three WebView dialogs load asset files, and one
 * entry launches the Play services open-source licence activity. Two shared fields,
 * versionClickCount and selvonixFossClicked, drive a hidden toggle of R&D mode. Clicks on the
 * version and FOSS entries raise the count, while the other entries reset both fields. When the
 * FOSS entry is clicked with the count at exactly seven and the flag unset, the mode flips and the
 * activity is recreated. The options menu is emptied while this screen is shown.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.utilities.ViewHelper;

import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class AboutFragmentV2 extends PreferenceFragmentCompat implements OnBackPressedExtra {

    private static final String ABOUT_DEVICES     = "about_devices";
    private static final String ABOUT_FOSS        = "about_foss";
    private static final String ABOUT_USB         = "about_usb";
    private static final String ABOUT_VERSION     = "about_version";
    private static final String ABOUT_RELEASE_NOTES  = "release_notes";
    private static final String ABOUT_3RD_PARTY_FOSS = "google_plugin_foss";

    /**
     * Counts version and FOSS clicks since the last reset. The toggle needs exactly
     * REQUIRED_VERSION_CLICK_COUNT, so overshooting to 8 requires a reset through another entry.
     */
    private int versionClickCount = 0;
    /**
     * Set when the toggle fires, so a further FOSS click at count 7 opens the dialog and raises
     * the count instead of toggling again.
     */
    private boolean selvonixFossClicked = false;
    private static int REQUIRED_VERSION_CLICK_COUNT = 7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about);

        // The mode is read once here. Toggling recreates the activity, which rebuilds this
        // fragment, so the summary stays in step with the mode.
        boolean isDevMode = Preferences.isRdModeEnabled();

        final Preference development_version = findPreference(ABOUT_VERSION);
        if (isDevMode) {
            final String postfix = "Developer mode";
            // Yields the version name, an underscore, the build type and "(Developer mode)" in
            // parentheses.
            String developmentVersionTitleText = String.format("%s_%s (%s)", getString(R.string.versionName), getString(R.string.buildType), postfix);
            development_version.setSummary(developmentVersionTitleText);
        }
        development_version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                versionClickCount++;
                // Returning false reports the click as unhandled, so the preference's default
                // click handling still runs after the count is raised.
                return false;
            }
        });

        Preference easterEgg_preference = findPreference(ABOUT_DEVICES);
        easterEgg_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                versionClickCount = 0;
                selvonixFossClicked = false;
                openDeviceListDialog();
                return false;
            }
        });

        Preference about_foss = findPreference(ABOUT_FOSS);
        about_foss.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Example: seven version clicks bring the count to 7, and the next FOSS click
                // toggles the mode without opening a dialog. Six version clicks plus one FOSS
                // click also reach 7, because the FOSS click opens its dialog and increments, so a
                // second FOSS click toggles.
                if(versionClickCount == REQUIRED_VERSION_CLICK_COUNT && !selvonixFossClicked) {
                    selvonixFossClicked = true;
                    // Sets the flag first because checkIfRdMode re-tests both conditions.
                    checkIfRdMode();
                } else {
                    versionClickCount++;
                    openFossDialog();
                }
                return false;
            }
        });

        Preference about_usb = findPreference(ABOUT_USB);
        about_usb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                versionClickCount = 0;
                selvonixFossClicked = false;
                openUSBDevicesDialog();
                return false;
            }
        });

        Preference about_release_notes = findPreference(ABOUT_RELEASE_NOTES);
        about_release_notes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                versionClickCount = 0;
                selvonixFossClicked = false;
                openReleaseNotesDialog();
                return false;
            }
        });

        Preference about_google_foss = findPreference(ABOUT_3RD_PARTY_FOSS);
        about_google_foss.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                versionClickCount = 0;
                selvonixFossClicked = false;
                openGoogleFossDialog();
                return false;
            }
        });
    }

    /**
     * Left empty because the preferences are already added in onCreate through
     * addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onResume() {
        super.onResume();
        getView().setBackgroundColor(getResources().getColor(android.R.color.white));
        MainActivity activity = (MainActivity) getActivity();
        // The cast assumes the host activity is MainActivity and throws ClassCastException
        // otherwise.
        activity.setActionIcon(getClass());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // The menu passed here also holds the activity's items, so clearing it leaves this screen
        // with no options menu at all.
        if(menu.hasVisibleItems()) menu.clear();
    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public boolean OnBackPressExit() {
        return true;
    }

    private void openFossDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(getFOSSView());
        dialog.create().show();
    }
    private void openUSBDevicesDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(getUSBDevicesView());
        dialog.create().show();
    }
    private void openReleaseNotesDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(getReleaseNotesView());
        dialog.create().show();
    }
    private void openGoogleFossDialog() {
        // Launches the Play services open-source licences screen as a separate activity rather
        // than a dialog.
        Intent intent = new Intent(getActivity(), OssLicensesMenuActivity.class);
        startActivity(intent);
    }
    private View getUSBDevicesView(){
        WebView webView = new WebView(getActivity());
        webView.loadUrl("file:///android_asset/usb_devices.html");
        return webView;
    }

    private View getReleaseNotesView() {
        WebView webView = new WebView(getActivity());
        webView.loadUrl("file:///android_asset/release_notes.md");
        return webView;
    }

    private View getFOSSView(){
        WebView webView = new WebView(getActivity());
        webView.loadUrl("file:///android_asset/foss.html");
        return webView;
    }

    /**
     * Seeds a TreeMap with every name from supported_devices mapped to "N/A", so rows come out
     * sorted by product name. It then fills in the highest firmware version found among the
     * bundled .srec assets.
     */
    private TableLayout getDeviceListview(){
        SortedMap<String, String> sortedMap = new TreeMap<>();
        String[] devicesNames = getResources().getStringArray(R.array.supported_devices);
        for (String device: devicesNames) sortedMap.put(device, "N/A");

        AssetManager am = getActivity().getAssets();
        try {
            // Lists only the root of the assets folder. An IOException leaves every product at
            // "N/A".
            String[] assets = am.list("");
            for (String asset: assets) {
                if (asset != null) if (asset.endsWith(".srec")) {
                    // firmware file names are <product>_<x>_<version with '-' separators>.srec
                    asset = asset.replace(".srec", "");
                    // Example: "dev_a_2-10-1.srec" becomes ["dev","a","2-10-1"], giving product
                    // dev and version 2.10.1. Names that split into more or fewer than three parts
                    // are skipped.
                    String[] values = asset.split("_");
                    if (values.length == 3) {
                        String product  = values[0];
                        String version  = values[2].replace("-", ".");
                        // Firmware for products not in the supported_devices array is ignored and
                        // never adds a row.
                        if (sortedMap.containsKey(product)) {
                            String currentVersion = sortedMap.get(product);
                            boolean isVacant = currentVersion == null || currentVersion.equals("N/A");

                            // When several files exist for one product, only the highest version
                            // is kept, whatever order the assets are listed in.
                            if (isVacant || isHigherVersion(version, currentVersion)) {
                                sortedMap.put(product, version);
                            }
                        }
                    }
                }
            }
        } catch (IOException ignored) {}

        TableLayout tableLayout = new TableLayout(getActivity());
        // inflate header
        View.inflate(getActivity(), R.layout.device_header, tableLayout);
        // inflate items
        for (Map.Entry<String, String> item: sortedMap.entrySet()) {
            // A separator is added before every row, so one also sits between the header and the
            // first row.
            addSeparator(tableLayout);
            tableLayout.addView(getRow(item.getKey(), item.getValue()));
        }
        return tableLayout;
    }

    private View getRow(String product, String version) {
        TableRow tableRow = new TableRow(getActivity());
        View.inflate(getActivity(), R.layout.device_item, tableRow);
        TextView prodLabel      = (TextView) tableRow.findViewById(R.id.device_field);
        TextView versionLabel   = (TextView) tableRow.findViewById(R.id.version_field);
        prodLabel.setText(product);
        versionLabel.setText(version);
        return tableRow;
    }
    private void addSeparator(ViewGroup viewGroup){
        View separatorView = new View(getActivity());
        separatorView.setBackgroundResource(android.R.color.darker_gray);
        // The separator fills the full width and is 2 dp high, converted to pixels for the current
        // screen density.
        viewGroup.addView(separatorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.pixelsFromDP(getActivity(), 2));
    }

    private void openDeviceListDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(getDeviceListview());
        dialog.create().show();
    }
    private void enableDisableRDMode() {
        // Flips the persisted flag, then recreates the activity so that mode-dependent UI, such as
        // the version summary, is rebuilt.
        Preferences.setRdModeEnabled(!Preferences.isRdModeEnabled());
        getActivity().recreate();
    }
    private void checkIfRdMode() {
        if (selvonixFossClicked && REQUIRED_VERSION_CLICK_COUNT == versionClickCount) {
            enableDisableRDMode();
        }
    }
    /**
     * Compares dot-separated blocks numerically up to the shorter length; for example, "2.10" vs
     * "2.9" is true because 10 > 9. If the shared blocks are equal, a is higher only when it has
     * more blocks: "1.2.1" vs "1.2" is true, while "1.2" vs "1.2.0" and equal strings are false.
     */
    private boolean isHigherVersion(String a, String b) {
        if (a == null) return false;
        if (b == null) return true;

        String[] versionBlocksA = a.split("\\.");
        String[] versionBlocksB = b.split("\\.");
        // Despite its name, this holds the shorter of the two block counts, so indexing stays in
        // bounds for both arrays.
        int maxLength = (versionBlocksA.length < versionBlocksB.length) ?
                versionBlocksA.length :
                versionBlocksB.length;

        for (int i = 0; i < maxLength; i++) {
            int blockA;
            int blockB;
            // A non-numeric block in a makes it count as not higher. A non-numeric block in b,
            // checked second, makes a count as higher.
            try { blockA = Integer.parseInt(versionBlocksA[i]); } catch (NumberFormatException e) { return false; }
            try { blockB = Integer.parseInt(versionBlocksB[i]); } catch (NumberFormatException e) { return true; }

            if (blockA > blockB) return true;
            else if (blockB > blockA) return false;
        }
        // True only when every shared block is equal and a has extra blocks.
        return versionBlocksA.length > maxLength;
    }
}
