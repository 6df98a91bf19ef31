/*
 * Builds an About screen that shows the installed version name, a list of supported devices read
 * from an array resource, and three buttons that open informational dialogs. Two of these dialogs
 * show HTML pages bundled in the app's assets inside a WebView. The third loads Google Play
 * services license text on a background AsyncTask, shows a progress dialog while it waits, and
 * reuses one task field so repeated taps start at most one load at a time. The fragment also
 * clears any options menu items and tells the host's back-press handling that it may exit at once.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;

/**
 * Shows basic info and FOSS details.
 */
@Deprecated
public class AboutFragment extends Fragment implements OnBackPressedExtra {

    public AboutFragment() {
    }

    private AsyncLoadLicenseInfo asyncLoadLicenseInfo;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about, container, false);
        String versionName = "";
        // The version name comes from this app's own package info, and if the lookup fails the
        // text view is left empty instead of the error being raised.
        try {
            PackageInfo pInfo = getMainActivity().
                    getPackageManager().
                    getPackageInfo(getMainActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        TextView tv = (TextView) view.findViewById(R.id.version_name_text);
        tv.setText(versionName);

        View fossButton = view.findViewById(R.id.foss_button);
        fossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFossDialog();
            }
        });

        View googleFossButton = view.findViewById(R.id.google_foss_button);
        googleFossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGoogleFoss();
            }
        });


        View usbButton = view.findViewById(R.id.usbdevices_button);
        usbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUSBDevicesDialog();
            }
        });

        ListView listView = (ListView) view
                .findViewById(R.id.device_list);
        // Each entry of the supported_devices string array becomes one row inflated from
        // device_item.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(container.getContext(),
                R.array.supported_devices, R.layout.device_item);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Needed so onCreateOptionsMenu is called, which is where the menu items are removed while
        // this screen is shown.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        // The host is cast directly to MainActivity here, so the icon is updated with this
        // fragment's class each time the fragment comes back to the foreground.
        super.onResume();
        ((MainActivity) getActivity()).setActionIcon(getClass());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items that other menu contributors have added, so the About screen shows no menu
        // actions.
        if (menu.hasVisibleItems()) {
            menu.clear();
        }
    }

    @Override
    public boolean OnBackPressExit() {
        //if e.g AlertDialog is open exit fragment
        return true;
    }

    @Override
    public boolean ExitBlockTask() {
        //if e.g AsyncTask is running exit fragment
        return false;
    }

    /**
     * Every click builds a new dialog with a fresh WebView, so nothing is shared between openings.
     */
    private void openFossDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity())
                .setView(getFOSSView())
                .create();
        alertDialog.show();
    }

    private void openUSBDevicesDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity())
                .setView(getUSBDevicesView())
                .create();
        alertDialog.show();
    }

    private View getUSBDevicesView() {
        WebView wv = new WebView(getMainActivity());
        wv.loadUrl("file:///android_asset/usb_devices.html");
        return wv;
    }

    private View getFOSSView() {
        WebView wv = new WebView(getMainActivity());
        wv.loadUrl("file:///android_asset/foss.html");
        return wv;
    }

    /**
     * Opens the Google Play Service FOSS information.
     */
    private void openGoogleFoss() {
        // A finished AsyncTask cannot be executed again, so create a new one
        if (asyncLoadLicenseInfo == null
                || asyncLoadLicenseInfo.getStatus() == AsyncTask.Status.FINISHED) {
            asyncLoadLicenseInfo = new AsyncLoadLicenseInfo(getMainActivity());
        }

        // A PENDING task is started here, while a RUNNING one is left alone. This means taps made
        // during loading neither start a second load nor open a second progress dialog.
        if (asyncLoadLicenseInfo.getStatus() != AsyncTask.Status.RUNNING) {
            //The AsyncTask has not started yet
            asyncLoadLicenseInfo.execute();
        }
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground fetches the license
     * text and prepares the alert off that thread, and onPostExecute shows the alert back on the
     * UI thread.
     */
    private class AsyncLoadLicenseInfo extends AsyncTask<Void, Void, AlertDialog.Builder> {
        private ProgressDialog progressDialog;
        private Activity activity;

        public AsyncLoadLicenseInfo(Activity activity) {
            this.activity = activity;
        }

        final public static String LOADING = "Loading legal notices, please wait...";
        final private static String CLOSE = "Close";

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(LOADING);
            // Not cancelable, so the spinner stays up until the license dialog appears and
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected AlertDialog.Builder doInBackground(Void... params) {
            String googleAttribution = GoogleApiAvailability.getInstance().
                    getOpenSourceSoftwareLicenseInfo(activity);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // The alert cannot be canceled, so it closes only through the Close button, whose null
            // listener just dismisses it.
            builder.setTitle("FOSS")
                    .setCancelable(false)
                    .setMessage(googleAttribution)
                    .setPositiveButton(CLOSE, null);
            return builder;
        }

        @Override
        protected void onPostExecute(AlertDialog.Builder builder) {
            AlertDialog alertDialog = builder.create();
            // The progress dialog is dismissed only once the license alert is visible, so there is
            // no moment when neither dialog is on screen.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    progressDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Returns a instance of type MainActivity, or null if the activity could not be cast
     *
     * @return MainActivity object, or null
     */
    private MainActivity getMainActivity() {
        // Returns null when the fragment is detached or hosted by another activity type, and
        // callers pass that result straight into builders and views.
        return (super.getActivity() instanceof MainActivity ? (MainActivity) super.getActivity() : null);
    }
}
