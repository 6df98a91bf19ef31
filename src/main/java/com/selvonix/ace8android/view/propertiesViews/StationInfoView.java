/*
 * Shows a station's type, hardware version, serial number and software version, and drives a
 * software-update button for it. `sendMessage` sends a general-data request and a motherboard
 * version request, and keeps the version request's app id. `messageReceived` uses that id to tell
 * the two replies apart: the version reply enables the button and relabels it, and any other
 * accepted reply fills the fields. When the view is built, `setupUpdateButton` picks one of two
 * update paths: a confirmation dialog that sends a motherboard update command, or the shared
 * uploader, whose status listener `removeListeners` detaches.
 */
package com.selvonix.ace8android.view.propertiesViews;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.swud.SwudHelper;
import com.selvonix.ace8android.communication.swud.Uploader;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.preference.SessionInfo;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.PropertyTextView;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.Map;

public class StationInfoView extends LinearLayout implements CommunicatingElement {

    /**
     * Placeholder shown when a field is absent or its value is not a String.
     */
    private static final String NOT_AVAILABLE = "N/A";

    /**
     * Set only when the hosting context is a MainActivity; stays null otherwise.
     */
    private MainActivity mainActivity;
    private PropertyTextView typeView;
    private PropertyTextView hwVersionView;
    private PropertyTextView serialView;
    private PropertyTextView swVersionView;
    private Button swUpdateButton;
    private LinearLayout fieldContainer;
    /**
     * App id of the pending motherboard version request; -1 means none is pending, so replies fall
     * through to the general-data branch.
     */
    private int modemMoboAppVersionAppId = -1;
    /**
     * Last motherboard version received; `compareSw` checks it when the button is clicked.
     */
    private String storedMoboVersion;

    /**
     * Disables the button while an upload is in progress and re-enables it on any terminal status
     * (failure, cancel, uploaded, success), so a second upload cannot start mid-run; unlisted
     * statuses leave it as is.
     */
    private Uploader.UploaderStatusListener uploaderStatusListener = new Uploader.UploaderStatusListener() {
        @Override
        public void statusChanged(Uploader.UploaderStatusChangedEvent statusChangedEvent) {
            switch (statusChangedEvent.getStatus()) {
                case NEXT_STAGE:
                case PARSING:
                case PARSED:
                case CREATING_PACKETS:
                case CREATED_PACKETS:
                case PREPARING_FOR_UPLOAD:
                case UPLOADING:
                    swUpdateButton.setEnabled(false);
                    break;
                case PARSING_FAILED:
                case PACKET_CREATION_FAILED:
                case UPLOADED:
                case ERROR:
                case CANCELED:
                case SUCCESS:
                    swUpdateButton.setEnabled(true);
                    break;
            }
        }
    };

    public StationInfoView(Context context) {
        super(context);
        setup();
    }

    public StationInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public StationInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        if (getContext() instanceof MainActivity) {
            this.mainActivity = (MainActivity) getContext();
        }
        // Must run before `setupViews`, whose `findViewById` lookups search the children this
        // inflation adds.
        inflate(getContext(), R.layout.view_station_info, this);


        setBackgroundResource(R.color.default_property_bg);
        setOrientation(HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Converts a 10dp right padding to pixels for the screen density.
        setPadding(0, 0, ViewHelper.pixelsFromDP(getContext(),10), 0);

        setupViews();
    }

    private void setupViews() {
        typeView = (PropertyTextView) findViewById(R.id.type_view);
        hwVersionView = (PropertyTextView) findViewById(R.id.hw_version_view);
        serialView = (PropertyTextView) findViewById(R.id.serial_number_view);
        swVersionView = (PropertyTextView) findViewById(R.id.sw_version_view);
        swUpdateButton = (Button) findViewById(R.id.update_sw_button);
        fieldContainer = (LinearLayout) findViewById(R.id.field_container);

        // Starts disabled; only a version reply or a terminal uploader status enables it here.
        swUpdateButton.setEnabled(false);

        // Skipped in the layout editor, since update setup needs the activity and session state.
        if (!isInEditMode()) {
            setupUpdateButton();
        }
    }

    /**
     * Visible gives each row value weight 2, title 2, sum 4, so the value takes half the row;
     * hidden gives value 1, title 2, sum 3, so it takes a third. The field container is width 0
     * beside a visible button and full width otherwise.
     */
    public void setSwUpdateButtonVisibility(boolean shouldBeVisible) {
        int weight = 1;
        if (shouldBeVisible) {
            weight = 2;
        }

        typeView.setValueWeight(weight);
        typeView.setTitleWeight(2);
        typeView.setWeightSum(weight + 2);

        hwVersionView.setValueWeight(weight);
        hwVersionView.setTitleWeight(2);
        hwVersionView.setWeightSum(weight + 2);
        hwVersionView.invalidate();

        serialView.setValueWeight(weight);
        serialView.setTitleWeight(2);
        serialView.setWeightSum(weight + 2);

        swVersionView.setValueWeight(weight);
        swVersionView.setTitleWeight(2);
        swVersionView.setWeightSum(weight + 2);

        LinearLayout.LayoutParams params = (LayoutParams) fieldContainer.getLayoutParams();
        params.width = shouldBeVisible ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        fieldContainer.setLayoutParams(params);

        swUpdateButton.setVisibility(shouldBeVisible ? VISIBLE : GONE);
    }

    private void setupUpdateButton() {
        // Dialog path when the activity accepts the motherboard version message name; otherwise
        // the uploader path, but only for a valid session. If neither applies, no click handling
        // is attached.
        if (mainActivity.testMessage("modem_motherboard_application_version")) {

            swUpdateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares the stored version using a dot regex as separator; the result is
                    // passed to the dialog builder.
                    int result = SessionInfo.getInstance().compareSw(storedMoboVersion, "\\.");

                    SwudHelper.getSwudAlertDialog(mainActivity, result, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EMSMessage message = mainActivity.createMessage("modem_update_motherboard");

                            // A null from `createMessage` means nothing is sent.
                            if (message != null) {
                                mainActivity.sendMessage(message);
                            }
                        }
                    }).show();


                }
            });

        } else if (SessionInfo.getInstance().isValid()) {
            String version = SessionInfo.getInstance().getSwVersion();
            String typeName = SessionInfo.getInstance().getTypeName();

            // Hands the session's type name and version to SwudHelper together with the status
            // listener that toggles the button.
            SwudHelper.setupButton(mainActivity, uploaderStatusListener, swUpdateButton, typeName, version);
        }
    }

    public void removeListeners() {
        // Call when the view is discarded, so the shared uploader no longer updates this button.
        Uploader.getInstance(mainActivity).removeStatusListener(uploaderStatusListener);
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // Rejected messages are dropped before any parsing.
        if (!MessageHelper.isMessageOk(message)) {
            return;
        }

        Map<String, Object> map = mainActivity.parseMessage(message);
        if (map == null) {
            return;
        }

        // The version reply is recognised by the app id recorded in `sendMessage`; every other
        // reply is treated as general data.
        if (message.getAppId() == modemMoboAppVersionAppId) {
            String version = (String) map.get("value");
            // A missing value leaves the button state and label unchanged.
            if (version != null) {
                storedMoboVersion = version;
                swUpdateButton.setEnabled(true);
                swUpdateButton.setText(String.format("Update software to %s", version));
            }

            // Reset so later messages reach the general-data branch, even one reusing this id.
            modemMoboAppVersionAppId = -1;
        } else {
            Object type = map.get("HW-model");
            Object hwVersion = map.get("HW-version");
            Object serial = map.get("serial");
            Object swVersion = map.get("SW-version");
            String swVersionString = ObjectConvertUtils.convertInstanceOfObject(swVersion, String.class);

            setTypeName(type);
            setValue(hwVersionView, hwVersion);
            setValue(serialView, serial);
            // A non-String version skips formatting; `setValue` then leaves the view untouched.
            setValue(swVersionView, swVersionString == null ? null : formatVersion(swVersionString));
        }
    }

    /**
     * Updates null, 0.0.0 and 0.0 -> [NOT AVAILABLE]
     * @param swVersion initial sw version
     * @return changed sw version
     */
    private String formatVersion(String swVersion) {
        // For example "0.0" and "0.0.0" become "N/A", while "1.2.3" is returned unchanged.
        if (swVersion == null || swVersion.equals("0.0.0") || swVersion.equals("0.0")) {
            return NOT_AVAILABLE;
        }
        return swVersion;
    }

    /**
     * Sets type name based on device generation.
     *
     * @param value type name value from the message
     */
    private void setTypeName(Object value) {
        // Null leaves the current text; a non-String value shows "N/A".
        if (value != null) {
            if (value instanceof String) {
                String typeName = (String) value;

                Map<String, Object> sysConfig = mainActivity.getSysConfig();

                // The generation suffix is appended only when the system config is non-empty and
                // yields a driver type.
                if (!sysConfig.isEmpty()) {
                    String doc = DriverHelper.STATION.getDriverType(sysConfig);

                    if (doc != null) {
                        typeName += DriverHelper.getGenerationDescription(doc);
                    }
                }

                typeView.setValue(typeName);
            } else {
                typeView.setValue(NOT_AVAILABLE);
            }
        }
    }

    /**
     * Null keeps the current text; a non-String shows "N/A"; a String is shown as is.
     */
    private void setValue(PropertyTextView view, Object value) {
        if (value != null) {
            if (value instanceof String) {
                view.setValue((String) value);
            } else {
                view.setValue(NOT_AVAILABLE);
            }
        }
    }

    // ------------------
    // Communicator setup
    // ------------------

    @Override
    public void sendMessage() {
        // The general-data request's id is not tracked; its reply is recognised only by not
        // matching the version id.
        EMSMessage message = mainActivity.createMessage("EMS_GET_GEN_DATA");
        if (message != null) {
            mainActivity.sendMessage(message, this);
        }

        message = mainActivity.createMessage("modem_motherboard_application_version");

        if (message != null) {
            // The id is recorded before sending so the reply can be matched in `messageReceived`.
            modemMoboAppVersionAppId = message.getAppId();
            mainActivity.sendMessage(message, this);
        }
    }
}
