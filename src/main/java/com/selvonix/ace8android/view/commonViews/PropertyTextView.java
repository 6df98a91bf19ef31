/*
 * Shows one device property as a titled row, either as read-only text or as an editable field, and
 * keeps it in step with the device through request and reply messages. sendMessage asks the main
 * activity to build and send a value request and records its app id. The request is a named
 * message, or a GET_PROPERTIES range query for an analog property. messageReceived matches replies
 * by that id, writes the value through setValue and colours the row from status data. setValue
 * stores the raw value, picks a warning colour from flags, a state map or level limits, then
 * updateValue localizes, formats, pads and shows it. An edit finishes on the IME Done action,
 * after which saveValue sends '<message>_save', and the valueChanging and valueChanged flags keep
 * received values from overwriting text the user is typing or has not yet saved.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AnalogProperty;
import com.selvonix.ace8android.communication.enums.DiscreteProperty;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.CustomValueHandler;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.intergration.OnValueReceivedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.utilities.InputValidator;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.PropertyHelper;
import com.selvonix.ace8android.utilities.UnitLocalization;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.StringTools;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Row view showing a title and a property value, optionally editable.
 */
public class PropertyTextView extends LinearLayout implements AdjustmentElement {

    private static final Logger logger = LoggerFactory.getLogger(PropertyTextView.class);

    /**
     * Reports user edits to the listener set through setSaveValueChangedListener; on Done it fires
     * true when the typed value differs from the last received one.
     */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);

    /**
     * True while the edit field is tapped or focused; messageReceived ignores received values
     * meanwhile so typing is not overwritten.
     */
    protected boolean valueChanging = false;
    /**
     * Set by onValueChange or setValueChanged and cleared by resetChanged or by the reply to a
     * save; while true, received values are also ignored.
     */
    protected boolean valueChanged = false;

    private String statusMessageName;
    /**
     * Text shown when the driver check fails; a value equal to it gets no postfix and no flag
     * colouring.
     */
    private String undefinedValue = PropertyTextView.UNDEFINED_VALUE;
    /**
     * Value currently shown, held after delocalizing but before localizing or formatting;
     * saveValue sends it and getValue returns it.
     */
    private String valueString;
    private TextView titleTextView;
    private CustomEditText valueEditText;
    private TextView valueEditTextPostFixView;
    private TextView valueTextView;
    private ImageView iconImageView;
    private View iconImageViewContainer;
    private View bottomLineView;
    private View topLineView;
    private String messageName;
    private String titleString;
    private String postFix;
    private String propertyType;
    private MainActivity mainActivity;
    private boolean statusOk = true;
    private boolean enableStatus = true;
    private boolean analogProperty = false;
    private boolean mMirrorView;
    /**
     * The propertyQuery fields describe the GET_PROPERTIES range that is requested;
     * propertyValueID and propertyValueIndex pick the single entry of the reply that is shown.
     */
    private byte propertyQueryStartID;
    private byte propertyQueryStartIndex;
    private short propertyQueryCount;
    private byte propertyValueID;
    private byte propertyValueIndex;
    private View root;
    private int imageSrc = -1;
    /**
     * Last value passed to setValue. The status checks read it, and on Done it is compared with
     * valueString to tell whether an edit changed anything; checkColorByState may replace it with
     * defaultValue.
     */
    private String lastValue = PropertyTextView.PLACEHOLDER_VALUE;
    private int inputType = -1;
    private boolean mCenterAsWhole = false;
    private float valueWeight = -1;
    private float titleWeight = -1;
    private float postFixWeight = -1;
    private float weightSum = -1;

    private DisplayType displayType = DisplayType.LIST_ITEM;

    /**
     * Read with getInt, so it holds a colour value that setBackgroundColor applies directly; null
     * leaves the background to the warning-level colouring.
     */
    private Integer backgroundResource = null;

    private Integer textColorResource = null;

    /**
     * Scale that saveValue uses to turn the shown decimal into the short sent to the device; -1
     * (unset) and 1 both send the text unchanged.
     */
    private int unformatCoefficient = -1;
    private int valueWidth = -1;
    private boolean showLineBottom = false;
    private boolean showLineTop = false;
    private int maxLength = -1;


    /**
     * When set together with a max length, shown values are left-padded with this character up to
     * that length.
     */
    private Character padChar;

    private View viewToColor;

    /**
     * App id of the latest value request; replies carrying it are taken as the value, other parsed
     * replies as status.
     */
    private Integer valueAppId;
    /**
     * App id of the pending save request; it is cleared when its reply arrives.
     */
    private Integer saveAppId;

    /**
     * Thresholds for one side of the range. On the low side a value at or below a level triggers
     * it, on the high side a value at or above does; checkWarningLevel tests error, then warning,
     * then notify.
     */
    public class LevelLimits {
        public final Integer warningLevel;
        public final Integer errorLevel;
        public final Integer notifyLevel;

        public LevelLimits(Integer warningLevel, Integer errorLevel, Integer notifyLevel) {
            this.warningLevel = warningLevel;
            this.errorLevel = errorLevel;
            this.notifyLevel = notifyLevel;
        }
    }

    private LevelLimits highLevelLimits;

    private LevelLimits lowLevelLimits;

    private OnValueReceivedListener valueReceivedListener = null;

    private CustomValueHandler customValueHandler = null;

    private InputValidator inputValidator;

    private String defaultValue = null;

    private static final String UNDEFINED_VALUE = "N/A";

    private boolean stateByIndex;

    private static final String PLACEHOLDER_VALUE = "-";

    private Integer receivedValueId;

    private boolean allCaps = false;

    /**
     * Flag ids that FlagHelper turns into a warning level when no status message is used.
     */
    private int[] flagsToCheck = null;

    private DriverHelper mDriverType;

    /**
     * State text, or numeric state index, to warning level; used by checkColorByState.
     */
    private Map<String, WarningLevel> stateColorMap;

    private static final int NOT_SET_VALUE = -1;

    /**
     * Modem drivers for which a 'lid' property on a plug transponder is shown as Unknown; see
     * setValue.
     */
    private static final byte[] NO_TRANSPONDER_DRIVERS = new byte[]{
            (byte) ACDriver.SAME_DRIVER.getDriver(), (byte) ACDriver.EMPTY_DRIVER.getDriver(),
            (byte) ACDriver.CORRUPT_DRIVER.getDriver(), (byte) ACDriver.BROKEN_DRIVER.getDriver(),
            (byte) ACDriver.NOT_SUPPORTED.getDriver()
    };

    /**
     * LIST_ITEM shows the value as plain text with the postfix appended, while EDIT_ITEM shows the
     * edit field with the postfix in its own view. The display_type attribute is read as an
     * ordinal, so the order of the constants matters.
     */
    public enum DisplayType {
        LIST_ITEM,
        EDIT_ITEM
    }

    public PropertyTextView(Context context) {
        super(context);

        setup();
    }

    /**
     * Attributes are read before setup because setup picks the mirror layout and configures the
     * views from them.
     */
    public PropertyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributeset(attrs);

        setup();
    }

    public PropertyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributeset(attrs);

        setup();
    }

    /**
     * Only attributes actually set in XML are visited, so every other field keeps its initializer.
     */
    private void readAttributeset(AttributeSet attrs) {

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.PropertyTextView);

        int count = ta.getIndexCount();

        for (int i = 0; i < count; i++) {
            int attribute = ta.getIndex(i);

            switch (attribute) {
                case R.styleable.PropertyTextView_center_as_whole:
                    mCenterAsWhole = ta.getBoolean(attribute, false);
                    break;

                case R.styleable.PropertyTextView_mirror_view:
                    mMirrorView = ta.getBoolean(attribute, false);
                    break;

                case R.styleable.PropertyTextView_image_src:
                    imageSrc = ta.getResourceId(attribute, -1);
                    break;

                case R.styleable.PropertyTextView_input_type:
                    inputType = ta.getInt(attribute, 0);
                    break;

                case R.styleable.PropertyTextView_text_color:
                    // Read as an int, so the stored number is a colour value and not a resource
                    // id.
                    textColorResource = ta.getInt(attribute, -1);
                    break;

                case R.styleable.PropertyTextView_bg_color:
                    backgroundResource = ta.getInt(attribute, -1);
                    break;

                case R.styleable.PropertyTextView_value_weight:
                    valueWeight = ta.getFloat(attribute, -1);
                    break;

                case R.styleable.PropertyTextView_title_weight:
                    titleWeight = ta.getFloat(attribute, -1);
                    break;

                case R.styleable.PropertyTextView_post_fix_weight:
                    postFixWeight = ta.getFloat(attribute, -1);
                    break;

                case R.styleable.PropertyTextView_weight_sum:
                    weightSum = ta.getFloat(attribute, -1);
                    break;

                case R.styleable.PropertyTextView_all_caps:
                    allCaps = ta.getBoolean(attribute, false);
                    break;

                case R.styleable.PropertyTextView_property_type:
                    String type = ta.getString(attribute);
                    if (type != null && type.length() > 0) {
                        propertyType = type;
                    }
                    break;

                case R.styleable.PropertyTextView_unformat_coefficient:
                    // The default of 1 applies only to an attribute that is present; an absent
                    // attribute leaves -1, and both values turn unformatting off.
                    unformatCoefficient = ta.getInt(attribute, 1);
                    break;

                case R.styleable.PropertyTextView_value_width:
                    valueWidth = ta.getInt(attribute, -1);
                    break;

                case R.styleable.PropertyTextView_show_line_bottom:
                    showLineBottom = ta.getBoolean(attribute, false);
                    break;

                case R.styleable.PropertyTextView_show_line_top:
                    showLineTop = ta.getBoolean(attribute, false);
                    break;

                case R.styleable.PropertyTextView_title:
                    titleString = ta.getString(attribute);
                    break;

                case R.styleable.PropertyTextView_message:
                    messageName = ta.getString(attribute);
                    break;

                case R.styleable.PropertyTextView_status_message:
                    statusMessageName = ta.getString(attribute);
                    break;

                case R.styleable.PropertyTextView_post_fix:
                    postFix = ta.getString(attribute);
                    break;

                case R.styleable.PropertyTextView_max_length:
                    maxLength = ta.getInt(attribute, -1);
                    break;

                case R.styleable.PropertyTextView_padding_char:
                    String padCharString = ta.getString(attribute);
                    // Only a single character is accepted; longer or empty text leaves padChar
                    // null, which turns padding off.
                    if (padCharString.length() == 1) {
                        padChar = padCharString.charAt(0);
                    }
                    break;
                case R.styleable.PropertyTextView_display_type:
                    // Ordinal 0 is LIST_ITEM and 1 is EDIT_ITEM.
                    displayType = DisplayType.values()[ta.getInt(attribute, 0)];
                    break;
                case R.styleable.PropertyTextView_value:
                    // The value attribute applies only in the layout editor preview, since at
                    // runtime values come from the device. setValue runs here before the views
                    // exist, so it only stores the value.
                    if (!isInEditMode()) {
                        break;
                    }
                    setValue(ta.getString(attribute));
                    break;
                case R.styleable.PropertyTextView_unit_localization:
                    // Skipped in the layout editor; the key is an ordinal of UnitLocalization.
                    if (!isInEditMode()) {
                        int key = ta.getInt(attribute, -1);
                        if (key != -1) {
                            unitLocalizationHelper = UnitLocalization.values()[key];
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Recycling returns the TypedArray to the framework; it must not be read after this.
        ta.recycle();
    }

    /**
     * Set from the unit_localization attribute. It localizes values and the postfix for display
     * and delocalizes typed text.
     */
    private UnitLocalization unitLocalizationHelper;

    private void setup() {
        // Without a MainActivity context, requests, saves and message handling all return early.
        if (getContext() instanceof MainActivity) {
            mainActivity = (MainActivity) getContext();
        }

        if (!mMirrorView) {
            // Inflating with this view as the root attaches the layout to it and returns this
            // view, so root and viewToColor are the whole row.
            root = inflate(getContext(), R.layout.view_property_text_view, this);
        } else {
            root = inflate(getContext(), R.layout.view_property_text_view_mirror, this);
        }

        setupViews(root);

    }

    private void setupViews(View rootView) {

        // A postfix given in XML only switches localization on; its text is replaced by the
        // localized postfix.
        if (unitLocalizationHelper != null && postFix != null && !postFix.isEmpty()) {
            postFix = unitLocalizationHelper.getLocalizedPostFix();
        }

        valueEditTextPostFixView = rootView.findViewById(R.id.value_post_fix);

        titleTextView = rootView.findViewById(R.id.title_textview);

        iconImageView = rootView.findViewById(R.id.icon_imageview);
        // These are looked up on this view; because the layout was inflated into it, the result
        // matches a lookup on rootView.
        iconImageViewContainer = findViewById(R.id.icon_imageview_cotainer);

        valueTextView = rootView.findViewById(R.id.value_textview);
        valueEditText = rootView.findViewById(R.id.value_edittext);

        bottomLineView = findViewById(R.id.bottom_line);
        topLineView = findViewById(R.id.top_line);

        // Only EDIT_ITEM needs changes here; the layout defaults serve LIST_ITEM.
        if (DisplayType.EDIT_ITEM.equals(displayType)) {
            valueEditText.setVisibility(View.VISIBLE);
            if (postFix != null) {
                valueEditTextPostFixView.setVisibility(View.VISIBLE);
            }

            valueTextView.setVisibility(View.GONE);
        }

        viewToColor = rootView;

        valueEditText.setSingleLine();
        valueEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Tapping or focusing marks the field as being edited so messageReceived leaves it alone;
        // losing focus or the IME back key ends that.
        valueEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valueChanging = true;
            }
        });
        valueEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                valueChanging = hasFocus;
            }
        });
        valueEditText.setOnImeBackListener(new OnImeBackListener() {
            @Override
            public void OnBack(CustomEditText customEditText) {
                valueChanging = false;
            }
        });
        valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    // the user is done typing.
                    updateValue(textView.getText().toString(), true);
                    saveValueChangedSupport.fire(!lastValue.equals(valueString));

                    // With easy multi-editing on, the keyboard stays open for the next field.
                    if (!Preferences.isEasyMultiEditingEnabled()) {
                        InputMethodCloser.closeInput(textView);
                    }

                    return true; // consume.
                }
                return false; // pass on to other listeners.
            }
        });

        // Layout editor preview: title, placeholder '-' and warning colour.
        if (isInEditMode()) {
            setTitle(titleString);
            setValue(lastValue);
            setWarningLevel(WarningLevel.WARNING);
        }

        // With an icon, the icon replaces the title and the value is centred; the separator lines
        // are toggled only in this case.
        if (imageSrc != -1) {
            iconImageView.setImageResource(imageSrc);
            iconImageViewContainer.setVisibility(View.VISIBLE);

            titleTextView.setVisibility(View.GONE);

            valueTextView.setGravity(Gravity.CENTER);

            bottomLineView.setVisibility(showLineBottom ? View.VISIBLE : View.GONE);
            topLineView.setVisibility(showLineTop ? View.VISIBLE : View.GONE);
        }

        // In a horizontal row, weights and width are applied only where the attribute was set (not
        // -1), and the weight sum defaults to 3.
        if (getOrientation() == HORIZONTAL) {
            setTitleWeight(titleWeight);
            setValueWeight(valueWeight);
            setPostFixWeight(postFixWeight);
            setValueWidth(valueWidth);

            if (weightSum != -1) {
                setWeightSum(weightSum);
            } else {
                setWeightSum(3);
            }

            // Title pushed right and value pushed left, so the pair meets in the middle of the
            // row.
            if (mCenterAsWhole) {
                titleTextView.setGravity(Gravity.RIGHT);
                valueEditText.setGravity(Gravity.LEFT);
                valueTextView.setGravity(Gravity.LEFT);
            }
        } else {
            // In a vertical row each part spans the full width and centres its text.
            if (mCenterAsWhole) {
                titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                setWidthToMatchParent(titleTextView);

                valueEditText.setGravity(Gravity.CENTER_HORIZONTAL);
                setWidthToMatchParent(valueEditText);

                valueTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                setWidthToMatchParent(valueTextView);
            }
        }

        if (textColorResource != null) {
            titleTextView.setTextColor(textColorResource);
            valueEditText.setTextColor(textColorResource);
            valueTextView.setTextColor(textColorResource);
            valueEditTextPostFixView.setTextColor(textColorResource);
        }

        if (allCaps) {
            valueTextView.setAllCaps(true);
            valueEditText.setAllCaps(true);
        }

        if (inputType != -1) {
            valueEditText.setInputType(inputType);
        }

        if (maxLength != -1) {
            valueEditText.setMaxLength(maxLength);
        }

        // Without a fixed background, the row starts with no warning colour.
        if (backgroundResource != null) {
            setBackgroundColor(backgroundResource);
        } else {
            setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
        }

        // setPostFix writes the possibly localized postfix into its view.
        setTitle(titleString);
        setPostFix(postFix);
    }

    /**
     * Also switches the inner value views, which the framework would not do for child views.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        valueTextView.setEnabled(enabled);
        valueEditText.setEnabled(enabled);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void messageReceived(EMSMessage message) {
        // The pending save is checked before the OK check, so any reply with that app id clears
        // the changed flag and is consumed here.
        if (saveAppId != null && saveAppId.equals(message.getAppId())) {
            //reset save app id
            saveAppId = null;
            valueChanged = false;
            return;
        }

        if (!MessageHelper.isMessageOk(message)) {
            return;
        }

        if (mainActivity == null) {
            return;
        }

        // Analog replies are decoded by hand. Bytes 0 and 1 hold a count and a status byte, and
        // from offset 2 come entries made of a 3-byte header (ID, index, unit count) and a body.
        if (analogProperty && valueAppId != null && valueAppId.equals(message.getAppId())) {
            byte[] payload = message.getPayload();

            if (payload.length >= 2) {
                byte propertyCount = payload[0];
                byte statusByte = payload[1];

                int propertyUnitLen = 20;

                int index = 2;

                // The loop runs only while at least four bytes remain, enough for a header and one
                // more byte.
                while (index + 3 < payload.length) {
                    byte parameterID = payload[index++];
                    byte parameterIndex = payload[index++];
                    byte parameterUnits = payload[index++];

                    // An entry with units has a body of 2 + 2*units bytes, e.g. 3 units skip 8
                    // bytes; an entry with no units has a fixed 20-byte body.
                    int propertyLen = 2 + 2 * parameterUnits;

                    if (parameterUnits == 0) {
                        if (parameterID == propertyValueID && parameterIndex == propertyValueIndex) {

                            // We have match
                            if (payload.length >= index + propertyUnitLen) {
                                // The body must be complete: for the first entry the header ends
                                // at offset 5, so the payload needs at least 25 bytes. The status
                                // byte is the first body byte, and the value sits at offsets 8 and
                                // 9.
                                byte propertyStatusByte = payload[index];
                                // big-endian value starts three bytes after the status byte
                                int valueIndex = index + 3;
                                int highByte = payload[valueIndex] << 8;
                                // The low byte is masked to 0..255 and the sign-extended high byte
                                // is shifted, then the short cast keeps 16 bits. So 0x01,0x2C
                                // gives 300 and 0xFF,0xFE gives -2.
                                short propertyValue = (short) ((payload[valueIndex + 1] & 0xFF) | highByte);

                                // The support is off while the device value is written, so this
                                // update is kept out of the edit reporting; it is switched back on
                                // afterwards.
                                saveValueChangedSupport.setEnabled(false);

                                setValue(String.valueOf(propertyValue));

                                // The entry's status byte sets the row colour through
                                // handleStatusValue.
                                AnalogProperty analogProperty = AnalogProperty.getInstanceFromCodeValue(propertyStatusByte);

                                handleStatusValue(analogProperty);

                                saveValueChangedSupport.setEnabled(true);
                            }
                            // Decoding stops at the first matching entry, even one too short to
                            // read.
                            break;
                        }

                        index += propertyUnitLen;
                    } else {
                        index += propertyLen;
                    }
                }
            }
        } else {
            // Reached for views without an analog property, and for analog views when the reply is
            // not their value request.
            Map<String, Object> propertyValues = mainActivity.parseMessage(message);

            if (propertyValues == null) {
                return;
            }

            // A reply to the value request updates only when the user is neither typing nor
            // holding an unsaved change.
            if (valueAppId != null && valueAppId.equals(message.getAppId())) {

                if (!valueChanging && !valueChanged) {
                    saveValueChangedSupport.setEnabled(false);

                    String value = null;

                    // A custom handler picks the value from the parsed map; otherwise the 'value'
                    // entry is used. A null result leaves the shown value but still applies
                    // 'value_status'.
                    if (customValueHandler != null) {
                        Object values = customValueHandler.getValue(propertyValues);
                        value = ObjectConvertUtils.convertInstanceOfObject(values, String.class);
                    } else {
                        value = ObjectConvertUtils.convertInstanceOfObject(propertyValues.get("value"), String.class);
                    }

                    if (value != null) {
                        setValue(value);
                        if (valueReceivedListener != null) {
                            valueReceivedListener.ValueReceived(this, valueString, receivedValueId);
                        }
                    }
                    Object value_status = propertyValues.get("value_status");

                    if (value_status != null) {
                        handleStatusValue(value_status);
                    }

                    saveValueChangedSupport.setEnabled(true);
                }
            } else {
                // Any other reply, such as the answer to the status request (whose app id is not
                // stored), is taken as a status, and its 'value' entry colours the row.
                handleStatusValue(propertyValues.get("value"));
            }
        }
    }

    /**
     * Maps an AnalogProperty or DiscreteProperty to a warning level; any other object, null
     * included, gives NO_WARNING_LEVEL and clears the colour. A null from the helpers is logged
     * and leaves the colour as it was.
     */
    private void handleStatusValue(Object statusValue) {

        WarningLevel warningLevel = WarningLevel.NO_WARNING_LEVEL;

        if (statusValue instanceof AnalogProperty) {
            warningLevel = PropertyHelper.analogPropertyToWarningLevel((AnalogProperty) statusValue);
        } else if (statusValue instanceof DiscreteProperty) {
            warningLevel = PropertyHelper.discretePropertyToWarningLevel((DiscreteProperty) statusValue);
        }

        if (warningLevel != null) {
            setWarningLevel(warningLevel);
        } else {
            logger.warn("Property: '{}' doesn't match any warningLevel", statusValue);
        }
    }

    /**
     * Requests the current value, and for non-analog views also the status, unless the driver
     * check marks the property as unsupported.
     */
    @Override
    public void sendMessage() {
        if (mainActivity == null) {
            logger.error("No main activity available from PropertyTextView");
            return;
        }

        if (messageName == null) {
            logger.debug("No message set for view titled: {}", getTitle());
            return;
        }

        // The driver check runs only when drivers were given through setFlagsToCheck and a system
        // configuration exists; otherwise statusOk keeps its last result, initially true.
        if (mDriverType != null && okDrivers != null && okDrivers.length > 0 && mainActivity.getSysConfig() != null) {
            statusOk = mDriverType.checkDriver(mainActivity.getSysConfig(), okDrivers);
        }

        valueEditText.setEnabled(statusOk);

        if (statusOk) {
            // Analog views ask for a range of properties, and messageReceived picks the wanted
            // entry out of the reply.
            if (analogProperty) {
                Map<String, Object> values = new HashMap<>();

                values.put("parameterID", propertyQueryStartID);
                values.put("parameterIndex", propertyQueryStartIndex);
                values.put("parameterCount", propertyQueryCount);

                EMSMessage msg = mainActivity.createMessage("GET_PROPERTIES", values);
                if (msg != null) {
                    // Storing the app id lets messageReceived tell the value reply from other
                    // replies; a new request replaces the old id.
                    valueAppId = msg.getAppId();
                    mainActivity.sendMessage(msg, this);
                }
            } else {
                EMSMessage msg = mainActivity.createMessage(messageName);
                if (msg != null) {
                    valueAppId = msg.getAppId();
                    mainActivity.sendMessage(msg, this);
                }

                if (statusMessageName != null && enableStatus) {
                    EMSMessage statusMsg = mainActivity.createMessage(statusMessageName);
                    if (statusMsg == null) {
                        statusMessageName = null;// Status message is not supported, stop requesting it.
                    } else {
                        mainActivity.sendMessage(statusMsg, this);
                    }
                }
            }
        } else {
            // Unsupported driver: the undefined text is shown without colour and bypasses
            // setValue, so lastValue keeps the previous value.
            valueString = undefinedValue;
            setWarningLevel(WarningLevel.NO_WARNING_LEVEL);

            updateValue(valueString);
        }
    }

    /**
     * Sends the shown value back to the device as '<message>_save'; messageReceived clears the
     * changed flag when the reply arrives.
     */
    @Override
    public void saveValue() {
        if (mainActivity == null) {
            logger.error("No main activity available from PropertyTextView");
            return;
        }

        if (messageName == null) {
            logger.debug("No message set for view titled: {}", getTitle());
            return;
        }

        // Only editable rows can be saved.
        if (!DisplayType.EDIT_ITEM.equals(displayType)) {
            return;
        }

        // The validator checks the field's current text, while the value sent is valueString,
        // which is set when Done is pressed.
        if (inputValidator != null) {
            if (!inputValidator.validate(valueEditText.getText().toString())) {
                resetChanged();
                return;
            }
        }

        Map<String, Object> values = new HashMap<>();
        String value_str = valueString;
        // Example: valueString '12.5 V' with postfix 'V' and coefficient 10 sends the short 125 as
        // 'data'. With coefficient -1 or 1 the string itself is sent.
        if (unformatCoefficient != -1 && unformatCoefficient != 1) {
            Short value = getUnformattedValue(value_str);
            if (value == null) {
                resetChanged();
                return;
            }
            values.put("data", value);
        } else {
            values.put("data", value_str);
        }

        EMSMessage msg = mainActivity.createMessage(messageName + "_save", values);
        if (msg != null) {
            saveAppId = msg.getAppId();
            mainActivity.sendMessage(msg, this);
        }
    }

    /**
     * Removes the first match of the postfix (replaceFirst reads it as a regular expression), then
     * scales by unformatCoefficient. Returns null when what remains is not a number, so saveValue
     * aborts and resets the edit flags.
     */
    private Short getUnformattedValue(String value) {
        if (postFix != null) {
            value = value.replaceFirst(postFix, "").trim();
        }

        try {
            double doubleValue = Double.valueOf(value);

            // The product is rounded to the nearest whole number and then narrowed to short, so
            // values outside the short range wrap.
            return (short) Math.round(doubleValue * unformatCoefficient);
        } catch (NumberFormatException e) {
            logger.warn("Invalid number value: {}", value, e);
            return null;
        }
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener saveValueChangedListener) {
        saveValueChangedSupport.setListener(saveValueChangedListener);
    }

    /**
     * Marks the value as changed and no longer being typed, then passes the current valueString
     * and the registered id to the value listener.
     */
    @Override
    public void onValueChange() {
        valueChanged = true;
        valueChanging = false;

        if (valueReceivedListener != null) {
            valueReceivedListener.ValueReceived(this, getValue(), receivedValueId);
        }
    }

    @Override
    public void setValueChanging(boolean valueChanging) {
        this.valueChanging = valueChanging;
    }

    @Override
    public void resetChanged() {
        valueChanged = false;
        valueChanging = false;
    }

    /**
     * Unlike resetChanged, this also fires the save-changed support with the new flag.
     */
    public void setValueChanged(boolean valueChanged) {
        this.valueChanged = valueChanged;

        saveValueChangedSupport.fire(valueChanged);
    }

    /**
     * The id is handed back with every callback so one listener can serve several rows.
     */
    public void setValueReceivedListener(OnValueReceivedListener valueReceivedListener, Integer id) {
        receivedValueId = id;
        this.valueReceivedListener = valueReceivedListener;
    }

    /**
     * The field is stored even before the views exist; the postfix view is updated only once
     * inflated.
     */
    public void setPostFix(String postFix) {
        this.postFix = postFix;

        if (valueEditTextPostFixView != null) {
            valueEditTextPostFixView.setText(postFix);
        }
    }

    public String getTitle() {
        return titleString;
    }

    public void setTitle(String title) {
        titleString = title;

        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    /**
     * Both sides must be set for checkWarningLevel to colour the row.
     */
    public void setLevelLimits(LevelLimits highLimit, LevelLimits lowLimit) {
        highLevelLimits = highLimit;
        lowLevelLimits = lowLimit;
    }

    /**
     * Entry point for values to display. It stores the raw value, sets the colour, then refreshes
     * both value views.
     */
    public void setValue(String value) {
        lastValue = value;

        // For a 'lid' property on a plug transponder, 'Unknown' is shown when the station driver
        // is none of the four listed and the modem driver check against NO_TRANSPONDER_DRIVERS
        // passes. lastValue is already stored, but valueString and the edit field are left as they
        // were.
        if (propertyType != null && "lid".equals(propertyType) && DeviceConfigurationDefinition.TransponderType.PLUG.equals(UISettings.getSettings().getTypeInfo().getTransponderType())) {
            Map<String, Object> data = mainActivity.getSysConfig();

            String stationDriver = DriverHelper.STATION.getDriver(data);

            if (!ACDriver.ICON7900.equals(stationDriver) && !ACDriver.DAN300.equals(stationDriver) &&
                    !ACDriver.DAN300_1x2.equals(stationDriver) && !ACDriver.DAN3.equals(stationDriver) &&
                    DriverHelper.MODEM.checkDriver(data, NO_TRANSPONDER_DRIVERS, null)) {
                setWarningLevel(WarningLevel.NO_WARNING_LEVEL);

                valueTextView.setText("Unknown");
                return;
            }
        }

        // Status runs before display because checkColorByState may swap lastValue for
        // defaultValue, and updateValue then shows the swapped value.
        checkStatus();

        updateValue(lastValue);
    }

    /**
     * Analog views get their colour from the status byte in the reply, so they are skipped here.
     */
    private void checkStatus() {

        if (analogProperty) {
            return;
        }

        // Without a status message and with status enabled, flags decide the colour when set,
        // otherwise the state map. An undefined value clears the colour.
        if (statusMessageName == null && enableStatus) {
            if (flagsToCheck != null) {
                if (undefinedValue.equals(lastValue)) {
                    setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
                } else {
                    if (mainActivity != null) {
                        setWarningLevel(FlagHelper.getWarningLevel(mainActivity.getFlagMap(), flagsToCheck));
                    }
                }
            } else {
                checkColorByState();
            }
        } else {
            // With a status message, or with status disabled, the level limits colour the row when
            // set. Without limits, disabled status clears the colour, while enabled status leaves
            // colouring to the status replies.
            if (!checkWarningLevel() && !enableStatus) {
                setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
            }
        }
    }

    public String getValue() {
        return valueString;
    }

    private StringTools.StringFormatting stringFormatting;

    public void setStringFormatting(StringTools.StringFormatting stringFormatting) {
        this.stringFormatting = stringFormatting;
    }

    private void setWarningLevel(WarningLevel warningLevel) {
        FlagHelper.setWarningLevel(viewToColor, warningLevel);
    }

    /**
     * Looks up lastValue, or the number extracted from it, in the state map; does nothing when no
     * map is set.
     */
    public void checkColorByState() {
        if (stateColorMap != null) {
            WarningLevel warningLevel;

            if (stateByIndex) {
                Integer index = NOT_SET_VALUE;

                try {
                    // Everything but digits, dots and commas is dropped: 'State 3' gives key '3',
                    // while '1.5' or text without digits fails to parse and looks up '-1'.
                    index = Integer.valueOf(lastValue.replaceAll("[^0-9.,]+", ""));
                } catch (NumberFormatException ex) {
                    // not a number, keep NOT_SET_VALUE
                }

                warningLevel = stateColorMap.get(index.toString());
            } else {
                warningLevel = stateColorMap.get(lastValue);
            }

            if (warningLevel != null) {
                setWarningLevel(warningLevel);
            } else {
                // An unknown state with a default set replaces lastValue with the default and
                // clears the colour; with no default the colour stays unchanged.
                if (defaultValue != null) {
                    lastValue = defaultValue;
                    setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
                }
            }
        }
    }

    /**
     * Restores the display from the last received value, dropping any typed text, and clears both
     * edit flags.
     */
    public void resetValue() {
        updateValue(lastValue);

        resetChanged();
    }

    public void updateValue(String value) {
        updateValue(value, false);
    }

    /**
     * delocalize is true only for text typed before Done; device values are stored as given.
     */
    private void updateValue(String value, boolean delocalize) {
        if (delocalize && unitLocalizationHelper != null) {
            valueString = unitLocalizationHelper.delocalize(value, false);
        } else {
            valueString = value;
        }

        // Before the views are inflated only valueString is stored.
        if (valueTextView == null) {
            return;
        }

        String updatedValue = valueString;

        // The second argument is true when there is no postfix; its effect lies in
        // UnitLocalization.
        if (unitLocalizationHelper != null) {
            updatedValue = unitLocalizationHelper.localize(updatedValue, postFix == null);
        }

        // Formatting first parses the value as an integer.
        if (stringFormatting != null) {
            updatedValue = StringTools.getFormattedString(Integer.valueOf(updatedValue), stringFormatting);
        }

        // Padding needs both a max length and a pad character, e.g. '7' with max length 3 and '0'
        // gives '007'. The edit field gets the bare value because its postfix has a view of its
        // own.
        if (valueEditText.getMaxLength() != -1 && padChar != null) {
            valueEditText.setText(padLeft(updatedValue, valueEditText.getMaxLength(), padChar));
        } else {
            valueEditText.setText(updatedValue);
        }

        // Example: '12' with postfix 'V' shows '12 V'; the undefined text is shown without a
        // postfix.
        if (!undefinedValue.equals(updatedValue) && postFix != null && !postFix.isEmpty()) {
            valueTextView.setText(String.format("%s %s", updatedValue, postFix));
        } else {
            valueTextView.setText(updatedValue);
        }
    }

    /**
     * A string that is longer than length, or exactly as long, comes back unchanged.
     */
    private String padLeft(String inputString, int length, char c) {
        if (inputString.length() > length) {
            return inputString;
        }

        StringBuilder sb = new StringBuilder(inputString);
        while (sb.length() < length) {
            sb.insert(0, c);
        }
        return sb.toString();
    }


    /**
     * Colours the row from the two limits and returns true; unless both are set it changes nothing
     * and returns false. Bounds are inclusive, and error beats warning beats notify: with low
     * 10/20/30 and high 90/80/70, 25 gives NOTIFICATION, 20 WARNING and 50 OK.
     */
    private boolean checkWarningLevel() {
        if (highLevelLimits != null && lowLevelLimits != null) {
            Double value = Double.valueOf(lastValue);

            WarningLevel warningLevel;

            if (value <= lowLevelLimits.errorLevel || value >= highLevelLimits.errorLevel) {
                warningLevel = WarningLevel.ERROR;
            } else if (value <= lowLevelLimits.warningLevel || value >= highLevelLimits.warningLevel) {
                warningLevel = WarningLevel.WARNING;
            } else if (value <= lowLevelLimits.notifyLevel || value >= highLevelLimits.notifyLevel) {
                warningLevel = WarningLevel.NOTIFICATION;
            } else {
                warningLevel = WarningLevel.OK;
            }

            setWarningLevel(warningLevel);

            return true;
        }

        return false;
    }

    /**
     * Works in both directions at runtime. Unlike setupViews, it also hides the edit views for
     * LIST_ITEM and refreshes the text, so the postfix moves between the two views.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;

        if (DisplayType.EDIT_ITEM.equals(displayType)) {
            valueEditText.setVisibility(View.VISIBLE);
            if (postFix != null) {
                valueEditTextPostFixView.setVisibility(View.VISIBLE);
                valueEditTextPostFixView.setText(postFix);
            }

            valueTextView.setVisibility(View.GONE);
        } else {
            valueEditText.setVisibility(View.GONE);
            valueEditTextPostFixView.setVisibility(View.GONE);

            valueTextView.setVisibility(View.VISIBLE);
        }

        // this will update UI accordingly
        if(valueString != null) {
            updateValue(valueString);
        }
    }

    public String getMessageName() {
        return messageName;
    }

    public void setMessageName(String message) {
        messageName = message;
    }

    /**
     * Unlike setMessageName, this also drops the status message, so later status checks fall back
     * to flags, the state map or nothing.
     */
    public void setMessage(String messageName) {
        this.messageName = messageName;
        statusMessageName = null;
    }

    public void setFlagsToCheck(int[] flagsToCheck) {
        this.flagsToCheck = flagsToCheck;
    }

    private byte[] okDrivers;

    /**
     * sendMessage uses okDrivers and the driver helper to decide whether the value can be
     * requested at all.
     */
    public void setFlagsToCheck(int[] flagsToCheck, byte[] okDrivers, DriverHelper checkDriver) {
        this.flagsToCheck = flagsToCheck;
        this.okDrivers = okDrivers;
        mDriverType = checkDriver;
    }

    /**
     * The query asks for parameterCount entries starting at (parameterID, parameterIndex), while
     * valueID and valueIndex pick the entry shown. From then on replies are decoded in
     * messageReceived, and checkStatus skips flag and state colouring.
     */
    public void setAnalogPropertyToShow(byte parameterID, byte parameterIndex, short parameterCount, byte valueID, byte valueIndex) {
        propertyQueryStartID = parameterID;
        propertyQueryStartIndex = parameterIndex;

        propertyValueID = valueID;
        propertyValueIndex = valueIndex;

        propertyQueryCount = parameterCount;

        analogProperty = true;
    }

    /**
     * With indexByState, numbers extracted from the value are the keys; otherwise the exact text
     * is.
     */
    public void setColorByState(Map<String, WarningLevel> colorMap, boolean indexByState) {
        this.stateColorMap = colorMap;
        stateByIndex = indexByState;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setStatusEnabled(boolean enabled) {
        enableStatus = enabled;
    }

    public void setUndefinedValue(String undefinedValue) {
        this.undefinedValue = undefinedValue;
    }

    /**
     * Removing first keeps the same watcher from being registered twice on repeated calls.
     */
    public void setTextWatcher(TextWatcher textWatcher) {
        valueEditText.removeTextChangedListener(textWatcher);
        valueEditText.addTextChangedListener(textWatcher);
    }

    public void setCustomInputValidator(InputValidator inputValidator) {
        this.inputValidator = inputValidator;
    }

    /**
     * -1 means not set and leaves the layout alone. Width 0 lets the weight decide the share of
     * the row, e.g. weights 1 and 2 with sum 3 split it one third to two thirds.
     */
    public void setTitleWeight(float weight) {
        if (weight != -1) {

            titleWeight = weight;

            LayoutParams params = (LayoutParams) titleTextView.getLayoutParams();

            params.width = 0;
            params.weight = titleWeight;

            titleTextView.setLayoutParams(params);
        }
    }

    /**
     * The text view and the edit field share the weight, since only one of them is visible at a
     * time.
     */
    public void setValueWeight(float weight) {
        if (weight != -1) {

            valueWeight = weight;

            LayoutParams params = (LayoutParams) valueTextView.getLayoutParams();
            params.width = 0;
            params.weight = weight;

            valueTextView.setLayoutParams(params);

            params = (LayoutParams) valueEditText.getLayoutParams();
            params.width = 0;
            params.weight = weight;

            valueEditText.setLayoutParams(params);
        }
    }

    /**
     * Ignored without a postfix, since the postfix view is then not shown.
     */
    public void setPostFixWeight(float weight) {
        if (weight != -1 && postFix != null) {
            postFixWeight = weight;

            LayoutParams params = (LayoutParams) valueEditTextPostFixView.getLayoutParams();

            params.width = 0;
            params.weight = postFixWeight;

            valueEditTextPostFixView.setLayoutParams(params);
        }
    }

    /**
     * Replaces the layout params outright, so any weight set earlier on the view is dropped.
     */
    private void setWidthToMatchParent(View view) {
        if (view != null) {
            view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * width is given in dp and converted to pixels; the stored valueWidth holds pixels.
     */
    public void setValueWidth(int width) {
        if (width != -1) {
            valueWidth = ViewHelper.pixelsFromDP(getContext(), width);

            valueTextView.setWidth(valueWidth);
            valueEditText.setWidth(valueWidth);
        }
    }

    public void setAllCaps(boolean value) {
        valueTextView.setAllCaps(value);
        valueEditText.setAllCaps(value);
    }

    public void setCustomValueHandler(CustomValueHandler customValueHandler) {
        this.customValueHandler = customValueHandler;
    }
}
