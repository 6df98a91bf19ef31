/*
 * Shows one module's type, hardware version, serial number and software version, and controls a
 * software-update button for it. sendMessage builds two requests named from moduleName, records
 * each request's app id and sends it through MainActivity. messageReceived then routes replies by
 * app id to the data or version handler, and each handler fills its fields and caches the type or
 * version. Once both are cached, a change to either sets up the update button through SwudHelper,
 * and uploaderStatusListener enables or disables the button as an upload advances. With
 * dynamic_type set, each sendMessage also rebuilds the title from the configured driver and may
 * hide the whole view.
 */
package com.selvonix.ace8android.view.propertiesViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.swud.SwudHelper;
import com.selvonix.ace8android.communication.swud.Uploader;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.TypeHelper;
import com.selvonix.ace8android.view.commonViews.PropertyTextView;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleInfoView extends RelativeLayout implements CommunicatingElement {

    private static final Logger logger = LoggerFactory.getLogger(ModuleInfoView.class);

    /**
     * Appended to moduleName to form the request names; for example, module name "rx1" gives
     * "rx1_module_data" and "rx1_application_version".
     */
    private static final String DATA_MESSAGE_SUFFIX = "_module_data";
    private static final String VERSION_MESSAGE_SUFFIX = "_application_version";
    /**
     * Shown for any missing value, and by formatVersion for all-zero versions.
     */
    private static final String NOT_AVAILABLE = "N/A";

    private TextView titleView;
    private PropertyTextView typeView;
    private PropertyTextView hwVersionView;
    private PropertyTextView serialView;
    private PropertyTextView swVersionView;
    private Button swUpdateButton;
    private LinearLayout fieldContainer;

    private MainActivity mainActivity;

    private String moduleName;
    private String title;

    /**
     * Last version and type seen in replies; both must be non-null before the update button is set
     * up, and comparing against them detects a change.
     */
    private String storedVersion;
    private String storedType;

    /**
     * App ids of the most recently sent requests; they stay -1 until sendMessage creates the
     * messages, so replies cannot be routed before the first send.
     */
    private int swVersionMessageId = -1;
    private int moduleDataMsgId = -1;
    /**
     * When true, refreshTitle rebuilds the title from the driver on every send, and the title view
     * is kept visible even with no static title.
     */
    private boolean dynamicType = false;

    private DriverHelper driverHelper = null;
    /**
     * Placeholder until refreshTitle resolves a driver; refreshTitle hides the view for this
     * value.
     */
    private Driver driver = ACDriver.BROKEN_DRIVER;

    public ModuleInfoView(Context context) {
        super(context);
        setup();
    }

    public ModuleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before setup so that setupViews already sees title and dynamicType.
        readAttributeset(attrs);
        setup();
    }

    public ModuleInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeset(attrs);
        setup();
    }

    public ModuleInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributeset(attrs);
        setup();
    }

    /**
     * Walks only the attributes actually present in XML, so absent ones keep the field defaults;
     * the driver string becomes a DriverHelper.
     */
    private void readAttributeset(AttributeSet attrs)
    {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ModuleInfoView);

        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.ModuleInfoView_module_name:
                    moduleName = typedArray.getString(attr);
                    break;
                case R.styleable.ModuleInfoView_title:
                    title = typedArray.getString(attr);
                    break;
                case R.styleable.ModuleInfoView_dynamic_type:
                    dynamicType = typedArray.getBoolean(attr, false);
                    break;
                case R.styleable.ModuleInfoView_driver:
                    driverHelper = DriverHelper.getDriverHelperFromString(typedArray.getString(attr));
                default:
                    break;
            }
        }
        // Returns the TypedArray for reuse; it must not be read after this.
        typedArray.recycle();
    }

    private void setup()
    {
        // mainActivity is assigned only when the context is a MainActivity, and every messaging
        // and update path dereferences it.
        if (getContext() instanceof MainActivity) {
            mainActivity = (MainActivity) getContext();
        }

        // Inflating with this as the root makes the findViewById calls below resolve the layout's
        // children.
        inflate(getContext(), R.layout.view_module, this);
        setupViews();
    }

    private void setupViews()
    {
        titleView = (TextView) findViewById(R.id.title);
        // A static title is shown; without one the title view is hidden, except for dynamic types,
        // whose title refreshTitle fills in later.
        if (title != null) {
            titleView.setText(title);
        } else if (!dynamicType) {
            titleView.setVisibility(GONE);
        }

        typeView = (PropertyTextView) findViewById(R.id.type_view);
        hwVersionView = (PropertyTextView) findViewById(R.id.hw_version_view);
        serialView = (PropertyTextView) findViewById(R.id.serial_number_view);
        swVersionView = (PropertyTextView) findViewById(R.id.sw_version_view);
        swUpdateButton = (Button) findViewById(R.id.update_sw_button);
        fieldContainer = (LinearLayout) findViewById(R.id.field_container);

        // Starts disabled; after this only SwudHelper.setupButton and uploaderStatusListener
        // change its state.
        swUpdateButton.setEnabled(false);
    }

    private void setupUpdateButton() {
        // Both handlers call this when their value changes, so the button is first set up by
        // whichever reply arrives second and again on any later change.
        if (storedVersion != null && storedType != null) {
            SwudHelper.setupButton(mainActivity, uploaderStatusListener, swUpdateButton, storedType, storedVersion);
        }
    }

    /**
     * Detaches uploaderStatusListener from the Uploader singleton; call this when the view is
     * discarded.
     */
    public void removeListeners()
    {
        Uploader.getInstance(mainActivity).removeStatusListener(uploaderStatusListener);
    }

    public void setSwUpdateButtonVisibility(boolean visible) {

        // Titles always get weight 2 and values get 2 or 1; for example, visible gives a sum of 4
        // (value half the row) and hidden gives 3 (value one third).
        int weightMultiplier = visible ? 2 : 1;

        typeView.setValueWeight(weightMultiplier);
        typeView.setTitleWeight(2);
        typeView.setWeightSum(2 + weightMultiplier);

        hwVersionView.setValueWeight(weightMultiplier);
        hwVersionView.setTitleWeight(2);
        hwVersionView.setWeightSum(2 + weightMultiplier);
        hwVersionView.invalidate();

        serialView.setValueWeight(weightMultiplier);
        serialView.setTitleWeight(2);
        serialView.setWeightSum(2 + weightMultiplier);

        swVersionView.setValueWeight(weightMultiplier);
        swVersionView.setTitleWeight(2);
        swVersionView.setWeightSum(2 + weightMultiplier);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) fieldContainer.getLayoutParams();
        // With the button shown the container width becomes 0, leaving its size to the parent
        // LinearLayout's weight distribution; hidden, it fills the parent.
        layoutParams.width = visible ? 0 : LayoutParams.MATCH_PARENT;
        fieldContainer.setLayoutParams(layoutParams);

        swUpdateButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void messageReceived(EMSMessage message)
    {
        // Replies whose app id matches neither stored id are ignored.
        if (message.getAppId() == swVersionMessageId) {
            handleSWVersionMessage(message);
        } else if (message.getAppId() == moduleDataMsgId) {
            handleDataMessage(message);
        }
    }

    private void handleSWVersionMessage(EMSMessage message) {
        boolean newVersion = false;

        if (!MessageHelper.isMessageOk(message))
        {
            logger.debug("Invalid message");
            return;
        }

        // A null map means nothing is displayed or cached for this reply.
        Map<String, Object> params = mainActivity.parseMessage(message);

        if (params != null)
        {
            // If this yields null, storedVersion keeps its old value, the field shows N/A and no
            // button setup happens.
            String version = ObjectConvertUtils.convertInstanceOfObject(params.get("value"), String.class);

            if (version != null) {
                // The first non-null version always counts as new, because storedVersion starts
                // null.
                newVersion = !version.equals(storedVersion); // Which indicates update
                storedVersion = version;
            }

            swVersionView.setValue(formatVersion(version));

            if (newVersion) {
                setupUpdateButton();
            }
        }
    }

    /**
     * Null maps to N/A, and so do "0.0.0" and "0.0"; for example, "1.2.0" is shown unchanged.
     */
    private String formatVersion(String version) {
        String formatted = formatValue(version);

        return formatted.equals("0.0.0") || formatted.equals("0.0") ? NOT_AVAILABLE : formatted;
    }

    private void handleDataMessage(EMSMessage message)
    {
        boolean newType = false;

        // Like the version handler, this one returns here, so an invalid message is not parsed.
        if (!MessageHelper.isMessageOk(message))
        {
            logger.debug("Invalid message");
            return;
        }
        Map<String, Object> params = mainActivity.parseMessage(message);

        if (params != null)
        {
            // Only TYPE is cached and can trigger button setup; a null type leaves storedType
            // unchanged. HW_VERSION and SERIAL are display-only.
            String type = ObjectConvertUtils.convertInstanceOfObject(params.get("TYPE"), String.class);
            if (type != null) {
                newType = !type.equals(storedType); // Which indicates update
                storedType = type;
            }
            typeView.setValue(formatValue(type));

            String hwVer = ObjectConvertUtils.convertInstanceOfObject(params.get("HW_VERSION"), String.class);
            hwVersionView.setValue(formatValue(hwVer));

            String serial = ObjectConvertUtils.convertInstanceOfObject(params.get("SERIAL"), String.class);
            serialView.setValue(formatValue(serial));

            if (newType) {
                setupUpdateButton();
            }
        }
    }

    private String formatValue(String value)
    {
        return value != null ? value : NOT_AVAILABLE;
    }

    @Override
    public void sendMessage()
    {
        // Rebuilt on every poll so a changed system configuration shows in the title and
        // visibility.
        refreshTitle();

        // The data request goes first, then the version request; if createMessage returns null,
        // that request is skipped and its previous app id is kept.
        EMSMessage message = mainActivity.createMessage(moduleName + DATA_MESSAGE_SUFFIX);

        if (message != null)
        {
            // The id is stored before sending so that the reply can be matched in messageReceived.
            moduleDataMsgId = message.getAppId();
            mainActivity.sendMessage(message, this);
        }

        message = mainActivity.createMessage(moduleName + VERSION_MESSAGE_SUFFIX);

        if (message != null)
        {
            swVersionMessageId = message.getAppId();
            mainActivity.sendMessage(message, this);
        }
    }

    private void refreshTitle()
    {
        // Runs only for dynamic types that have a driver attribute.
        if (dynamicType && driverHelper != null)
        {
            driver = driverHelper.getDriverEnum(mainActivity.getSysConfig());
            // The number comes from the DriverHelper enum constant's name; if conversion yields
            // null, no number is appended.
            Integer position = TypeHelper.convertStringToInt(driverHelper.name());

            StringBuilder builder = new StringBuilder();
            boolean isTitleOk = false;

            // The first match wins, in the order RPD, Transmitter, Transponder, Receiver; for
            // example, a transmitter driver with position 2 gives "Transmitter 2".
            if (driver.isRpd())
            {
                builder.append("RPD");
                isTitleOk = true;
            }
            else if (driver.isTransmitter())
            {
                builder.append("Transmitter");
                isTitleOk = true;
            }
            else if (driver.isTransponder())
            {
                builder.append("Transponder");
                isTitleOk = true;
            }
            else if (driver.isReceiver())
            {
                builder.append("Receiver");
                isTitleOk = true;
            }

            if (position != null)
            {
                builder.append(" ");
                builder.append(position);
            }

            // If no kind matched, the previous title stays, even when a position was found.
            if (isTitleOk)
            {
                title = builder.toString();
                titleView.setText(title);
            }
            // Hides the entire view for broken, empty or same drivers and for RPD drivers, and
            // shows it for everything else.
            setVisibility(ACDriver.BROKEN_DRIVER.equals(driver)
                    || ACDriver.EMPTY_DRIVER.equals(driver)
                    || ACDriver.SAME_DRIVER.equals(driver)
                    || driver.isRpd() ? GONE : VISIBLE);
        }
    }

    /**
     * In-progress statuses keep the button disabled, finished or failed statuses re-enable it, and
     * any other status leaves it unchanged.
     */
    private Uploader.UploaderStatusListener uploaderStatusListener = new Uploader.UploaderStatusListener() {
        @Override
        public void statusChanged(Uploader.UploaderStatusChangedEvent event) {

            switch (event.getStatus()) {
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
                default:
                    break;
            }
        }
    };
}
