/*
 * Shows an RPD module's model, hardware revision, serial number and software revision, and opens
 * RpdInfoFragment from a more-info button. sendMessage sends one fixed request, and every message
 * received is parsed without checking its app id. The reply's "value" is a single string of KEY:
 * value pairs separated by semicolons, optionally wrapped in a fixed leading marker and a trailing
 * ">>". The parser strips the wrapper, splits the pairs and writes each known key into its field.
 */
package com.selvonix.ace8android.view.propertiesViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.popupFragments.RpdInfoFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.view.commonViews.PropertyTextView;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpdModuleInfoView extends RelativeLayout implements CommunicatingElement {

    private static final Logger logger = LoggerFactory.getLogger(RpdModuleInfoView.class);

    /**
     * Fixed request name; unlike ModuleInfoView, it is not built from moduleName.
     */
    private static final String RPD_MODULE_MESSAGE = "rpd_module_data";

    private TextView titleView;
    private PropertyTextView typeView;
    private PropertyTextView hwVersionView;
    private PropertyTextView serialView;
    private PropertyTextView swVersionView;
    private Button moreInfoButton;

    private MainActivity mainActivity;

    private String moduleName;
    private String title;

    /**
     * Written by the parser from MODEL and SW_REV.
     */
    private String storedVersion;
    private String storedType;

    private boolean dynamicType = false;

    private DriverHelper driverHelper = null;

    /**
     * Keys recognised in the reply string; matching is exact and case-sensitive, after trimming.
     */
    private static final String PARAM_MODEL = "MODEL";
    private static final String PARAM_HW_REV = "HW_REV";
    private static final String PARAM_SW_REV = "SW_REV";
    private static final String PARAM_SERIAL = "SERIAL";

    public RpdModuleInfoView(Context context) {
        super(context);
        setup();
    }

    public RpdModuleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeset(attrs);
        setup();
    }

    public RpdModuleInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeset(attrs);
        setup();
    }

    public RpdModuleInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributeset(attrs);
        setup();
    }

    private void readAttributeset(AttributeSet attrs)
    {
        // Uses the ModuleInfoView styleable, so both views accept the same XML attributes.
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
    }

    private void setup()
    {
        // mainActivity stays null unless the context is a MainActivity; the button click,
        // sendMessage and the parser all use it.
        if (getContext() instanceof MainActivity) {
            mainActivity = (MainActivity) getContext();
        }

        inflate(getContext(), R.layout.view_rpd_module, this);
        setupViews();
    }

    private void setupViews()
    {
        titleView = (TextView) findViewById(R.id.title);
        if (title != null) {
            titleView.setText(title);
        } else if (!dynamicType) {
            titleView.setVisibility(GONE);
        }

        typeView = (PropertyTextView) findViewById(R.id.type_view);
        hwVersionView = (PropertyTextView) findViewById(R.id.hw_version_view);
        serialView = (PropertyTextView) findViewById(R.id.serial_number_view);
        swVersionView = (PropertyTextView) findViewById(R.id.sw_version_view);
        moreInfoButton = (Button) findViewById(R.id.more_info_button);
        moreInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes RpdInfoFragment through the hosting activity.
                mainActivity.pushFragment(RpdInfoFragment.class);
            }
        });
    }

    @Override
    public void messageReceived(EMSMessage message)
    {
        // Each incoming message is parsed, because no app id is kept to filter on.
        handleDataMessage(message);
    }

    private void handleDataMessage(EMSMessage message)
    {
        Map<String, Object> params;

        // For an invalid message params stays null, so no field changes.
        if (!MessageHelper.isMessageOk(message))
        {
            logger.debug("Invalid message");
            params = null;
        }
        else
        {
            params = mainActivity.parseMessage(message);
        }

        if (params != null)
        {
            String info = ObjectConvertUtils.convertInstanceOfObject(params.get("value"), String.class);

            if (info != null) {
                // An empty value resets all four fields to N/A; a null value leaves them as they
                // are.
                if (info.isEmpty()) {
                    setNa();
                } else {
                    int suffixStart = "Selvonix RPD <<".length();
                    int infoLength = info.length();

                    //Remove always prefix
                    if (infoLength >= suffixStart && info.startsWith("Selvonix RPD <<")) {
                        info = info.replaceFirst("Selvonix RPD <<", "");
                    }

                    // The suffix check below uses the length taken before the marker was removed.
                    int suffixEnd = ">>".length();

                    // Remove always suffix
                    if (infoLength >= suffixEnd && info.endsWith(">>")) {
                        int endIndex = info.length() - suffixEnd;
                        info = info.substring(0,endIndex);
                    }

                    // For example, "MODEL: A1; HW_REV: 2" splits into two pairs, showing type A1
                    // and hardware revision 2.
                    String[] params_list = info.split(";");

                    for (String param : params_list) {
                        String[] param_elements = param.split(":");

                        // Pairs without a colon are skipped, and text after a second colon is
                        // dropped; for example, "SW_REV: 1:2" shows "1".
                        if (param_elements.length >= 2) {
                            String key = param_elements[0].trim();
                            String value = param_elements[1].trim();

                            // A key maps to a slot number, and the slot selects the field; unknown
                            // keys keep -1 and change nothing.
                            int parameterId = -1;

                            switch (key) {
                                case PARAM_MODEL:
                                    parameterId = 1;
                                    break;
                                case PARAM_HW_REV:
                                    parameterId = 0;
                                    break;
                                case PARAM_SW_REV:
                                    parameterId = 3;
                                    break;
                                case PARAM_SERIAL:
                                    parameterId = 2;
                                    break;
                                default:
                                    break;
                            }

                            switch (parameterId) {
                                case 0:
                                    hwVersionView.setValue(value);
                                    break;
                                case 1:
                                    // Model and software revision are cached as well as displayed.
                                    storedType = value;
                                    typeView.setValue(value);
                                    break;
                                case 2:
                                    serialView.setValue(value);
                                    break;
                                case 3:
                                    storedVersion = value;
                                    swVersionView.setValue(value);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks all four fields as N/A when the reply value is empty.
     */
    private void setNa() {
        typeView.setValue("N/A");
        hwVersionView.setValue("N/A");
        serialView.setValue("N/A");
        swVersionView.setValue("N/A");
    }

    @Override
    public void sendMessage()
    {
        EMSMessage message = mainActivity.createMessage(RPD_MODULE_MESSAGE);

        if (message != null)
        {
            // The reply comes back through messageReceived on this view.
            mainActivity.sendMessage(message, this);
        }
    }
}
