/*
 * Uploads a software file through the shared Uploader singleton and mirrors the upload's status
 * events in a status text, a progress bar and a single multi-purpose button. The file name comes
 * from the arguments set by newInstance. The status listener is registered when the view is
 * created and removed in onDestroy, and the first onResume starts an update of the file. Two
 * flags, canceled and finished, hold the screen's state. They decide what the button does, whether
 * the warning text is appended, and whether back press may leave the screen.
 */
package com.selvonix.ace8android.fragment.popupFragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.swud.Uploader;
import com.selvonix.ace8android.fragment.BaseFragment;
import com.selvonix.ace8android.fragment.navigationFragments.StatusFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.utilities.ViewHelper;

public class SoftwareUpdateFragment extends BaseFragment implements OnBackPressedExtra {

    private TextView statusText;
    private ProgressBar progressBar;
    private Button cancelButton;

    private String filename;

    /**
     * canceled becomes true after a user cancel or any failure event; finished becomes true only
     * on SUCCESS. Both are reset each time the view is created.
     */
    private boolean canceled = false;
    private boolean finished = false;
    private boolean updateStarted = false;

    /**
     * A null filename is stored as-is and read back as null in onCreateView.
     */
    public static SoftwareUpdateFragment newInstance(String filename) {
        Bundle args = new Bundle();
        args.putString("filename", filename);

        SoftwareUpdateFragment fragment = new SoftwareUpdateFragment();
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_software_update, container, false);
        ViewHelper.setupFocusHack(root);

        statusText = (TextView) root.findViewById(R.id.status_text);
        progressBar = (ProgressBar) root.findViewById(R.id.updateprogressbar);
        cancelButton = (Button) root.findViewById(R.id.cancel_button);

        // MULTIPLY tints the bar's drawable green while keeping its shading.
        progressBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);

        Bundle args = getArguments();
        if (args != null) {
            filename = args.getString("filename");
        } else {
            filename = null;
        }

        // The listener is added on the singleton, so events keep arriving here until onDestroy
        // removes it.
        Uploader.getInstance(getMainActivity()).addStatusListener(uploaderStatusListener);

        finished = false;
        canceled = false;

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button has three roles. When canceled, it retries the same file and clears
                // the flag. When finished, it resumes background updates and opens StatusFragment.
                // Otherwise it resumes background updates, cancels the upload and sets canceled at
                // once, before any CANCELED event arrives.
                if (canceled) {
                    canceled = false;
                    Uploader.getInstance(getMainActivity()).update(filename);
                } else if (finished) {
                    getMainActivity().restartBackgroundUpdates();
                    getMainActivity().replaceFragment(StatusFragment.class);
                } else {
                    getMainActivity().restartBackgroundUpdates();
                    Uploader.getInstance(getMainActivity()).cancel();
                    canceled = true;
                }
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume starts an update of the stored filename; retries use the button.
        if (!updateStarted) {
            updateStarted = true;
            Uploader.getInstance(getMainActivity()).update(filename);
        }
    }

    @Override
    public void onDestroy() {
        Uploader.getInstance(getMainActivity()).removeStatusListener(uploaderStatusListener);
        super.onDestroy();
    }

    private void HandleUpdateProgress(Uploader.ProgressInfo progressInfo) {
        // Max is set before progress, so the current value is judged against the new range.
        progressBar.setMax(progressInfo.getMax());
        progressBar.setProgress(progressInfo.getCurrentProgress());
    }

    private void setStatus(String str) {
        // The warning is appended only while the upload is still running; failure and success
        // messages are shown without it. This is why the flags are set before setStatus in those
        // branches.
        if (!canceled && !finished) {
            str += "\n\n" + getString(R.string.update_warning);
        }
        statusText.setText(str);
    }

    Uploader.UploaderStatusListener uploaderStatusListener = new Uploader.UploaderStatusListener() {
        @Override
        public void statusChanged(Uploader.UploaderStatusChangedEvent e) {
            // This switch relies on fall-through. NEXT_STAGE shows its message, then runs the
            // PARSING setup: background updates are stopped, navigation is hidden, the bar is
            // reset to 0 of 1 and the button reads Cancel. It then continues into the
            // plain-message group, which shows the message again before the break.
            switch (e.getStatus()) {
                case NEXT_STAGE:
                    setStatus(e.getMessage());
                case PARSING:
                    getMainActivity().stopBackgroundUpdates();
                    getMainActivity().hideNavigation(true);
                    progressBar.setMax(1);
                    progressBar.setProgress(0);
                    cancelButton.setText("Cancel");
                case PARSED:
                case CREATING_PACKETS:
                case CREATED_PACKETS:
                case PREPARING_FOR_UPLOAD:
                    setStatus(e.getMessage());
                    break;
                case UPLOADING:
                    HandleUpdateProgress(e.getProgress());
                    setStatus(e.getMessage());
                    break;
                case PARSING_FAILED:
                case PACKET_CREATION_FAILED:
                case ERROR:
                case CANCELED:
                    // Any failure or cancel resumes background updates, restores navigation and
                    // turns the button into Retry. Setting canceled here also makes the click
                    // handler retry next time.
                    getMainActivity().restartBackgroundUpdates();
                    getMainActivity().hideNavigation(false);
                    canceled = true;
                    cancelButton.setText("Retry");

                    progressBar.setMax(1);
                    progressBar.setProgress(0);
                    setStatus(e.getMessage());
                    break;
                case UPLOADED:
                    setStatus(e.getMessage());
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    break;
                case SUCCESS:
                    getMainActivity().restartBackgroundUpdates();
                    getMainActivity().hideNavigation(false);
                    // finished is set before setStatus so the success message carries no warning
                    // and the button leaves the screen.
                    finished = true;
                    setStatus(e.getMessage());
                    cancelButton.setText("Finish");

                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    break;
            }
        }
    };


    @Override
    public boolean OnBackPressExit() {
        return canceled;
    }

    @Override
    public boolean ExitBlockTask() {
        return !canceled;
    }
}
