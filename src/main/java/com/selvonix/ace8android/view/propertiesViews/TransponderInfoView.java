/*
 * Shows a transponder module's type, hardware version, serial number and software version, and
 * sets up a software-update button for it. `sendMessage` sends a module-data request and an
 * application-version request and records both app ids. `messageReceived` routes each reply by
 * those ids and clears an id once it is handled. The module-data handler stores the type and the
 * version handler stores the version. Each calls `setupUpdateButton` when its value changes, which
 * configures the uploader only once both values are known. Version handling reads the type already
 * shown, so it depends on the module-data reply having been handled first.
 */
package com.selvonix.ace8android.view.propertiesViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.swud.SwudHelper;
import com.selvonix.ace8android.communication.swud.Uploader;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.EDriver;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.PropertyTextView;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.Map;

public class TransponderInfoView extends LinearLayout implements CommunicatingElement {

    private static final String NOT_AVAILABLE = "N/A";

    /**
     * Set only when the hosting context is a MainActivity; `sendMessage` does nothing without it.
     */
    private MainActivity mMainActivity;
    private PropertyTextView typeView;
    private PropertyTextView hwVersionView;
    private PropertyTextView serialView;
    private PropertyTextView swVersionView;

    private Button swUpdateButton;
    private LinearLayout fieldContainer;

    /**
     * Raw type from the last module-data reply, before trimming or any generation suffix.
     */
    private String storedType;
    /**
     * Last usable software version, without the " / value2" suffix added for display.
     */
    private String storedVersion;

    /* Whether the device is an E6x device */
    private boolean e6xDevice = false;

    /**
     * App ids of the pending requests; -1 means no reply of that kind is awaited.
     */
    private int mSWVersionMessageId = -1;
    private int mModuleDataMsgId = -1;

    /**
     * Disables the button during upload stages and re-enables it on any terminal status; statuses
     * not listed leave it unchanged.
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

    public TransponderInfoView(Context context) {
        super(context);
        setup();
    }

    public TransponderInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public TransponderInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        if (getContext() instanceof MainActivity) {
            this.mMainActivity = (MainActivity) getContext();
        }
        // Reuses the station layout, so the same view ids are looked up below.
        inflate(getContext(), R.layout.view_station_info, this);

        setBackgroundResource(R.color.default_property_bg);
        setOrientation(HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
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
        // Stays disabled until the uploader setup or a terminal status enables it.
        swUpdateButton.setEnabled(false);

        // The flag is set only when the activity reports exactly this device identifier; it turns
        // on the generation suffix in the type.
        if (mMainActivity != null && mMainActivity.getDeviceIdentifier() != null &&
                mMainActivity.getDeviceIdentifier().equals("9221df5d-3beb-4ed8-8b21-c6768e3e7e0a")) {
            e6xDevice = true;
        }
    }

    private void setupUpdateButton() {
        // Does nothing until both a type and a version have been received.
        if (this.storedVersion != null && this.storedType != null) {
            SwudHelper.setupButton(mMainActivity, uploaderStatusListener, swUpdateButton, this.storedType, this.storedVersion);
        }
    }

    public void removeListeners() {
        Uploader.getInstance(mMainActivity).removeStatusListener(uploaderStatusListener);
    }

    /**
     * Visible: value weight 2, title 2, sum 4, so the value takes half the row; hidden: value 1 of
     * sum 3. The field container shrinks to width 0 only beside a visible button.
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

    @Override
    public void messageReceived(EMSMessage eemsMessage) {
        // Replies whose app id matches neither pending request are ignored.
        if (eemsMessage.getAppId() == mSWVersionMessageId) {
            handleSWVersionMessage(eemsMessage);
        } else if (eemsMessage.getAppId() == mModuleDataMsgId) {
            handleDataIDMessage(eemsMessage);
        }
    }

    private void handleSWVersionMessage(EMSMessage eemsMessage) {
        Map<String, Object> map = mMainActivity.parseMessage(eemsMessage);
        // The type comes from the view, which the module-data reply fills in.
        String type = typeView.getValue();

        // An unparsable reply, or a type that is missing, "N/A" or an AC6990, shows "N/A" instead
        // of a version.
        if (map == null || !isTransponderTypeOk(type)) {
            swVersionView.setValue(NOT_AVAILABLE);
        } else {
            Object swVersion = map.get("value");
            String swVersionString = formatVersion(ObjectConvertUtils.convertInstanceOfObject(swVersion, String.class));

            boolean shouldLoadUpdate = false;

            // "N/A" versions are never stored and never trigger setup. For example, with "1.0"
            // stored, a reply of "1.1" sets `shouldLoadUpdate` and stores "1.1".
            if (!swVersionString.equals(NOT_AVAILABLE)) {
                shouldLoadUpdate = !swVersionString.equals(this.storedVersion);
                this.storedVersion = swVersionString;
            }

            // For AC6992 types under full or partial ACE messaging, a second version is shown
            // after the first, e.g. "2.1 / N/A" when value2 is absent. This suffix never reaches
            // `storedVersion`.
            if (type.contains("AC6992")) {
                if (UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.ACE)
                        || UISettings.getSettings().usesPartialACEMessaging()) {
                    Object value2AsObject = map.get("value2");

                    String value2AsString = formatVersion(ObjectConvertUtils.convertInstanceOfObject(value2AsObject, String.class));

                    swVersionString += " / " + value2AsString;
                }
            }

            swVersionView.setValue(swVersionString);

            if (shouldLoadUpdate) {
                setupUpdateButton();
            }
        }

        // Cleared so a repeat reply with this id is ignored.
        mSWVersionMessageId = -1;
    }

    /**
     * Updates null, 0.0.0 and 0.0 -> [NOT AVAILABLE]
     */
    private String formatVersion(String version) {
        // Null becomes "N/A" first, so the result is never null and the `equals` calls are safe.
        String formatted = formatValue(version);
        if (formatted.equals("0.0.0") || formatted.equals("0.0")) {
            return NOT_AVAILABLE;
        }
        return formatted;
    }

    private boolean isTransponderTypeOk(String type) {
        // Rejects null, "N/A" and any type containing "AC6990".
        return type != null && !type.equals(NOT_AVAILABLE) && !type.contains("AC6990");
    }

    private void handleDataIDMessage(EMSMessage eemsMessage) {
        Map<String, Object> map = mMainActivity.parseMessage(eemsMessage);
        // An unparsable reply blanks all three fields to "N/A"; the stored type is kept.
        if (map == null) {
            typeView.setValue(NOT_AVAILABLE);
            hwVersionView.setValue(NOT_AVAILABLE);
            serialView.setValue(NOT_AVAILABLE);
        } else {
            Object type = map.get("TYPE");

            String typeString = ObjectConvertUtils.convertInstanceOfObject(type, String.class);

            boolean shouldLoadUpdate = false;

            if (typeString != null) {
                // Setup is needed only when the raw type differs from the one stored.
                shouldLoadUpdate = !typeString.equals(this.storedType);

                this.storedType = typeString;
            }

            if (e6xDevice && typeString != null) {
                // Trimmed for display only, before a suffix is added.
                typeString = typeString.trim();

                // The driver value identifies 1st/2nd gen E6x modules
                Object deviceDriverValue = map.get("DRIVER");

                // The driver value is read as a Short; a missing or unrecognised driver adds no
                // suffix.
                Short driVal = StringUtils.numberValueOf(deviceDriverValue, Short.class);

                if (driVal != null) {
                    if (driVal.shortValue() == EDriver.E62_RIS_USB.getDriver()) {
                        typeString += " (1st gen)";
                    } else if (driVal.shortValue() == EDriver.E62_RIS_USB_2ndGen.getDriver()) {
                        typeString += " (2nd gen)";
                    }
                }
            }

            typeView.setValue(formatValue(typeString));

            Object hwVersion = map.get("HW_VERSION");
            // `typeString` is reused for the hardware version and serial; null shows as "N/A".
            typeString = ObjectConvertUtils.convertInstanceOfObject(hwVersion, String.class);

            hwVersionView.setValue(formatValue(typeString));

            Object serial = map.get("SERIAL");
            typeString = ObjectConvertUtils.convertInstanceOfObject(serial, String.class);

            serialView.setValue(formatValue(typeString));

            if (shouldLoadUpdate) {
                setupUpdateButton();
            }
        }


        // Cleared whether or not parsing succeeded.
        mModuleDataMsgId = -1;
    }

    private String formatValue(String value) {
        if (value == null) {
            return NOT_AVAILABLE;
        }

        return value;
    }

    @Override
    public void sendMessage() {
        if (mMainActivity != null) {
            EMSMessage transponderModuleDataMessage = mMainActivity.createMessage("transponder_module_data");

            if (transponderModuleDataMessage != null) {
                // Each id is recorded before sending so `messageReceived` can match the reply.
                mModuleDataMsgId = transponderModuleDataMessage.getAppId();
                mMainActivity.sendMessage(transponderModuleDataMessage, this);
            }

            EMSMessage transponderVersionMessage = mMainActivity.createMessage("transponder_application_version");

            if (transponderVersionMessage != null) {
                mSWVersionMessageId = transponderVersionMessage.getAppId();
                mMainActivity.sendMessage(transponderVersionMessage, this);
            }
        }
    }
}
