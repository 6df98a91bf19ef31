/*
 * Shows one optical reading as up to three text lines (a primary value, a wavelength built from
 * two parts and an ITU channel), along with a title, an optional icon, divider lines, spacers and
 * a background colour for the warning level. Layout options come from XML attributes, which are
 * read before setup() inflates the child views and applies them. sendMessage() sends the request
 * named by messageName and remembers its app id. messageReceived() accepts only the reply with
 * that id, fills the texts or falls back to the N/A placeholder, and then colours the background
 * from driver checks and flags. When no message name is set, sendMessage() only updates the
 * colour.
 */
package com.selvonix.ace8android.view.retPathViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.Driver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.view.CustomDriverStatusHandler;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.parser.FlagParser;

import java.text.DecimalFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TextView for displaying power or wavelength as text.
 * Supports indicator of warning level by background colour. May include h/w driver that controls
 * which drivers allows this to be visible.
 */
public class RetOePropertyTextView extends RelativeLayout implements CommunicatingElement {

    private static final Logger logger = LoggerFactory.getLogger(RetOePropertyTextView.class);

    /**
     * Sentinel for "no icon resource" and "no text size"; while a field holds it, that option is
     * ignored.
     */
    private static final int NOT_SET_VALUE = -1;
    /**
     * Shown in the secondary line whenever no valid value is available; parseWaveLenValue also
     * compares against it to decide whether to append the unit.
     */
    private static final String PLACEHOLDER_VALUE = "N/A";

    /**
     * Keys looked up in the map returned by MainActivity.parseMessage for the primary value, the
     * two wavelength parts and the ITU channel; each value is converted to a String.
     */
    private static final String VALUE_PARAMETER_NAME = "value";
    private static final String WAVELEN_FULL_PARAMETER_NAME = "full";
    private static final String WAVELEN_PART_PARAMETER_NAME = "part";
    private static final String ITU_PARAMETER_NAME = "itu";

    private View textContainerView;
    /** Optional icon shown with the text. */
    private ImageView iconImageView;

    private TextView titleView;
    private TextView primaryText;
    private TextView tertiaryText;

    private TextView secondaryText;
    private View topLineView;
    private View bottomLineView;

    private View rightSpacer;
    private View leftSpacer;

    private String valueString = PLACEHOLDER_VALUE;
    private String titleString;
    private int iconImage = NOT_SET_VALUE;
    private boolean topLineVisible;
    private boolean bottomLineVisible;
    private boolean powerTextVisible = true;
    private boolean waveTextVisible = true;
    private boolean ituTextVisible;
    private boolean onFocus;
    private boolean textOnSide;
    /* Used with textOnSide: centres the text container in the parent instead of placing it right of the icon.*/
    private boolean textHorizontallyCentered;
    /* Used for resizing text. */
    private int valueTextSize = NOT_SET_VALUE;
    /* Bit 1 shows the left spacer-view, bit 2 the right one.*/
    private int showSpacer;

    /** The MainActivity instance which this element is used. */
    private MainActivity mainActivity;
    /** The name of the datamodel message for reading the value. */
    private String messageName;
    /** If flags are used, handle them. Otherwise set warning level to OK always. */
    private int[][] flagsToCheck = null;

    /** Drivers parameters **/
    private DriverHelper driverHelper = null;
    /**
     * Driver ids handed to driverHelper.checkDriver. When null, checkStatus only asks whether any
     * driver is set. Filled by setDriversToCheck or by the driverNames attribute.
     */
    private byte[] driversToCheck = null;

    private CustomDriverStatusHandler customDriverStatusHandler;
    /**
     * App id of the last request sent by sendMessage(), and replies with any other id are ignored.
     * It stays null until a request has been sent, so no value is shown before then.
     */
    private Integer valueAppId;

    /**
     * Created from code, so no XML attributes are read and every option keeps its field default;
     * message name, flags and drivers must come through the setters.
     */
    public RetOePropertyTextView(final Context c) {
        super(c);
        setup();
    }

    public RetOePropertyTextView(final Context c, final AttributeSet attrs) {
        super(c, attrs);
        // Attributes must be read before setup(), because setupViews() applies the fields they
        // fill.
        readAttributeset(attrs);
        setup();
    }

    public RetOePropertyTextView(final Context c, final AttributeSet attrs, final int defStyle) {
        super(c, attrs, defStyle);
        readAttributeset(attrs);
        setup();
    }

    private void readAttributeset(final AttributeSet attrs) {
        final TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.RetOePropertyTextView);
        final int N = a.getIndexCount();
        // Only attributes present in the XML are visited, so absent ones keep their field
        // initialisers; for example powerTextVisible stays true.
        for (int i = 0; i < N; ++i) {
            final int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.RetOePropertyTextView_messageName:
                    messageName = a.getString(attr);
                    break;
                case R.styleable.RetOePropertyTextView_titleText:
                    titleString = a.getString(attr);
                    break;
                case R.styleable.RetOePropertyTextView_flagNames:
                    parseFlagsToCheck(a.getString(attr));
                    break;
                case R.styleable.RetOePropertyTextView_driverNames:
                    parseDriversToCheck(a.getString(attr));
                    break;
                case R.styleable.RetOePropertyTextView_iconImage:
                    iconImage = a.getResourceId(attr, NOT_SET_VALUE);
                    break;
                case R.styleable.RetOePropertyTextView_topLineVisible:
                    topLineVisible = a.getBoolean(attr, false);
                    break;
                case R.styleable.RetOePropertyTextView_bottomLineVisible:
                    bottomLineVisible = a.getBoolean(attr, false);
                    break;
                case R.styleable.RetOePropertyTextView_powerTextVisible:
                    powerTextVisible = a.getBoolean(attr, true);
                    break;
                case R.styleable.RetOePropertyTextView_wavelengthTextVisible:
                    waveTextVisible = a.getBoolean(attr, true);
                    break;
                case R.styleable.RetOePropertyTextView_ituTextVisible:
                    ituTextVisible = a.getBoolean(attr, false);
                    break;
                case R.styleable.RetOePropertyTextView_focus:
                    onFocus = a.getBoolean(attr, false);
                    break;
                case R.styleable.RetOePropertyTextView_textOnSide:
                    textOnSide = a.getBoolean(attr, false);
                    break;
                case R.styleable.RetOePropertyTextView_textHorizontallyCentered:
                    textHorizontallyCentered = a.getBoolean(attr, false);
                    break;
                case R.styleable.RetOePropertyTextView_valueTextSize:
                    // The value is already converted to pixels, which is why setupViews() applies
                    // it with COMPLEX_UNIT_PX.
                    valueTextSize = a.getDimensionPixelSize(attr, NOT_SET_VALUE);
                    break;
                case R.styleable.RetOePropertyTextView_showSpacer:
                    showSpacer = a.getInteger(attr, 0);
                    break;
            }
        }
        // The TypedArray is released after its values have been copied into fields.
        a.recycle();
    }

    /**
     * Must call when new instance is created
     */
    private void setup() {
        final Context c = this.getContext();
        // Only a MainActivity context provides messaging. With any other context mainActivity
        // stays null, so sendMessage() only logs an error and messageReceived() shows nothing.
        if (c instanceof MainActivity) {
            mainActivity = (MainActivity) c;
        }
        // Inflates the child layout into this view. Every findViewById below depends on its ids,
        // and setupViews() uses the results directly.
        inflate(this.getContext(), R.layout.view_ret_oe_property_text_view, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        textContainerView = findViewById(R.id.text_container);
        iconImageView = (ImageView) findViewById(R.id.icon_imageview);
        secondaryText = (TextView) findViewById(R.id.secondaryText);
        primaryText = (TextView) findViewById(R.id.primaryText);
        tertiaryText = (TextView) findViewById(R.id.tertiaryText);
        topLineView = findViewById(R.id.line_view_top);
        bottomLineView = findViewById(R.id.line_view_bottom);
        titleView = (TextView) findViewById(R.id.titleText);
        rightSpacer = findViewById(R.id.right_spacer);
        leftSpacer = findViewById(R.id.left_spacer);

        setupViews();
    }

    /**
     * Initialises the visible views.
     */
    private void setupViews() {
        setFocus(this.onFocus);
        setTitle(titleString);
        // In a layout preview the background takes the WARNING colour. At run time a view with a
        // message name starts at N/A with no warning colour, and one without a message name starts
        // with all three texts blank.
        if (isInEditMode()) {
            setWarningLevel(WarningLevel.WARNING);
        } else {
            if( messageName == null){
                primaryText.setText("");
                secondaryText.setText("");
                tertiaryText.setText("");
            }else
                setNA();
        }
        setIconImage(iconImage);
        topLineView.setVisibility(topLineVisible ? VISIBLE : GONE);
        bottomLineView.setVisibility(bottomLineVisible ? VISIBLE : GONE);
        if(textOnSide){
            textToRight(textHorizontallyCentered);
        }
        if(valueTextSize != NOT_SET_VALUE){
            primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
            secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
            tertiaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
        }
        // Bit test on showSpacer: 1 shows only the left spacer, 2 only the right one, 3 both and 0
        // neither.
        leftSpacer.setVisibility((showSpacer & 1) == 1 ? VISIBLE : GONE);
        rightSpacer.setVisibility((showSpacer & 2) == 2 ? VISIBLE : GONE);
        // Runs last, so each value line's visibility follows its *TextVisible option whatever
        // setNA() set above.
        invalidateValueVisibilities();
    }

    /**
     * Puts each value line back to its configured visibility. It is called before values are shown
     * because setNAValues() may have changed them.
     */
    private void invalidateValueVisibilities() {
        primaryText.setVisibility(powerTextVisible ? VISIBLE : GONE);
        secondaryText.setVisibility(waveTextVisible ? VISIBLE : GONE);
        tertiaryText.setVisibility(ituTextVisible ? VISIBLE : GONE);
    }

    @Override
    public void messageReceived(final EMSMessage message) {
        // A failed reply clears the display only when it answers this view's own pending request;
        // failures for other requests leave the texts as they are.
        if (!MessageHelper.isMessageOk(message)) {
            if(valueAppId != null && valueAppId.equals(message.getAppId())){
                setNA();
            }
            return;
        }
        if(this.mainActivity == null) return;

        final Map<String, Object> parsedMessage = this.mainActivity.parseMessage(message);
        if(parsedMessage == null) return;

        // Only the reply to this view's last request is shown. valueAppId is null until
        // sendMessage() has sent one.
        if(valueAppId == null || !valueAppId.equals(message.getAppId())) return;

        Map<String, Object> sysConfig = null;
        FlagParser.FlagMap flagMap = null;
        if(this.mainActivity != null) {
            sysConfig = this.mainActivity.getSysConfig();
        }
        if(this.mainActivity != null) {
            flagMap = this.mainActivity.getFlagMap();
        }

        final String power = ObjectConvertUtils.convertInstanceOfObject(parsedMessage.get(VALUE_PARAMETER_NAME), String.class);
        final String wave1 = ObjectConvertUtils.convertInstanceOfObject(parsedMessage.get(WAVELEN_FULL_PARAMETER_NAME), String.class);
        final String wave2 = ObjectConvertUtils.convertInstanceOfObject(parsedMessage.get(WAVELEN_PART_PARAMETER_NAME), String.class);
        final String itu = ObjectConvertUtils.convertInstanceOfObject(parsedMessage.get(ITU_PARAMETER_NAME), String.class);

        final boolean unknownDriver = (driverHelper!=null && driverHelper.isUnknownDriver(sysConfig));
        boolean hasDriver = checkStatus(sysConfig);

        // There are three outcomes. An unknown driver or a missing primary value gives N/A with no
        // warning colour. A driver that fails checkStatus gives N/A text but still a status
        // colour. Otherwise all three lines are filled.
        if (unknownDriver || power == null) {
            setNA();
        } else {
            if(!hasDriver) {
                setNAValues();
            }
            else {
                invalidateValueVisibilities();
                setPrimaryValue(power);
                setWaveLength(wave1, wave2);
                setItuValue(itu);
            }
            updateStatusColor(sysConfig, flagMap, hasDriver);
        }
    }

    private void setWaveLength(String wave1, String wave2) {
        String wavelengthString;
        // Both wavelength parts are needed; if either is missing, the line shows N/A.
        if (wave1 == null || wave2 == null) {
            wavelengthString = PLACEHOLDER_VALUE;
        } else {
            wavelengthString = parseWaveLenValue(wave1, wave2);
        }
        setSecondaryValue(wavelengthString);
    }

    private void setItuValue(String ituString) {
        // Without a driver helper the driver counts as BROKEN_DRIVER, so the ITU line is emptied.
        // Only an ICON68 driver shows a channel.
        Driver driver = driverHelper != null ? driverHelper.getDriverEnum(mainActivity.getSysConfig()) : ACDriver.BROKEN_DRIVER;
        if(ACDriver.ICON68.equals(driver)){
            // A null ITU string on an ICON68 driver leaves the tertiary text as it was.
            if(ituString != null) {
                try {
                    // High byte is the channel letter, low byte the channel number.
                    Integer iTUInt = Integer.decode(ituString);
                    // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal. For
                    // example, "0x4123" gives 16675, shifted right 8 gives 0x41, shown as 'A', and
                    // the low byte 0x23 is 35, so the text is "ITU chA 35".
                    Character iTUChar = (char)(iTUInt >> 8);
                    Integer iTUWavelen = iTUInt & 0xff;
                    setTertiaryValue("ITU ch" + iTUChar + " " + iTUWavelen);
                }catch (NumberFormatException e){
                    setTertiaryValue("");
                }
            }
        }else{
            setTertiaryValue("");
        }
    }

    /**
     * Full fallback: the placeholder texts plus the neutral NO_WARNING_LEVEL background.
     */
    private void setNA() {
        setNAValues();
        setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
    }

    /**
     * Sets the placeholder texts only and leaves the background to the caller. The N/A line is
     * visible if any value line is enabled. With textOnSide the other two lines are hidden;
     * otherwise they keep their visibility and are only emptied.
     */
    private void setNAValues(){
        secondaryText.setVisibility(powerTextVisible || waveTextVisible
                || ituTextVisible ? VISIBLE : GONE);
        if(textOnSide) {
            primaryText.setVisibility(GONE);
            tertiaryText.setVisibility(GONE);
        }

        primaryText.setText("");
        secondaryText.setText(PLACEHOLDER_VALUE);
        tertiaryText.setText("");

    }

    @Override
    public void sendMessage() {
        if(this.mainActivity == null) {
            logger.error("No main activity available from PropertyTextView");
            return;
        }

        if(messageName != null) {
            final EMSMessage message = this.mainActivity.createMessage(messageName);
            if (message != null) {
                // Stored before sending so that messageReceived() can match the reply to this
                // request.
                valueAppId = message.getAppId();
                this.mainActivity.sendMessage(message, this);
            }
        } else {
            // Without a message name there is nothing to read, but the background is still
            // coloured from the current system configuration and flag map.
            final Map<String, Object> sysConfig = this.mainActivity.getSysConfig();
            final boolean hasDriver = checkStatus(sysConfig);
            updateStatusColor(sysConfig, this.mainActivity.getFlagMap(), hasDriver);
        }
    }

    /**
     * Adds the two parts as doubles and formats the sum with at most two decimals, dropping
     * trailing zeros and using the default locale's separator, then appends " nm". For example,
     * "1550" and "0.5" give "1550.5 nm". Input that does not parse gives N/A with no unit.
     */
    private String parseWaveLenValue(final String longName, final String shortName) {
        String waveLengthString;
        try {
            Double number = 0.0;
            number = Double.parseDouble(longName) + Double.parseDouble(shortName);
            DecimalFormat df = new DecimalFormat("#.##");
            waveLengthString = df.format(number);
        } catch (NumberFormatException e) {
            waveLengthString = PLACEHOLDER_VALUE;
            logger.debug("Wawelen parse failed.");
        }
        if(!waveLengthString.equals(PLACEHOLDER_VALUE)) {
            waveLengthString = waveLengthString + " nm";
        }
        return waveLengthString;
    }

    /**
     * A null title hides the title line.
     */
    public void setTitle(final String title) {
        this.titleString = title;
        this.titleView.setText(title);
        this.titleView.setVisibility(titleString != null ? VISIBLE : GONE);
    }

    private void setSecondaryValue(final String value) {
        secondaryText.setText(value);
    }

    private void setPrimaryValue(final String value) {
        primaryText.setText(value);
    }

    private void setTertiaryValue(final String value) {
        tertiaryText.setText(value);
    }

    /**
     * With a valid driver and flags, the background uses the custom handler's level when the
     * handler, helper, driver ids, system config and flag map are all present, and otherwise
     * FlagHelper's colour for the flags alone. With a valid driver and no flags it is OK. Without
     * a valid driver it uses the handler's incorrect-driver level when all of those are present,
     * otherwise NO_WARNING_LEVEL.
     */
    private void updateStatusColor(Map<String, Object> sysConfig, final FlagParser.FlagMap flagMap, final boolean hasDriver) {
        if( hasDriver ) {
            if (flagsToCheck != null) {
                if (customDriverStatusHandler != null && driverHelper != null && driversToCheck != null && sysConfig != null && flagMap != null) {
                    setBackgroundResource(customDriverStatusHandler.getWarningLevel(driverHelper, driversToCheck, this.flagsToCheck, sysConfig, flagMap).getColor());
                }else{
                    setBackgroundResource(FlagHelper.getColor(flagMap, this.flagsToCheck));
                }
            } else {
                this.setWarningLevel(WarningLevel.OK);
            }
        }
        else {
            if (customDriverStatusHandler != null && driverHelper != null && driversToCheck != null && sysConfig != null && flagMap != null) {
                this.setWarningLevel(customDriverStatusHandler.getIncorrectDriverWarningLevel(driverHelper, driversToCheck, sysConfig, flagMap));
            }
            else{
                this.setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
            }
        }
    }

    /**
     * Returns true when there is no helper or no system config, for example in a layout preview,
     * so values are shown. With driver ids it asks the helper whether the configured driver
     * matches them; without ids it asks only whether any driver is set.
     */
    private boolean checkStatus(Map<String, Object> sysConfig) {
        // Check that sysConfig exists or return that everything is fine (this is for ide)
        boolean hasDriver = true;
        if(driverHelper != null && sysConfig != null) {
            if(driversToCheck != null) {  // Check driver type from map
                hasDriver = driverHelper.checkDriver(sysConfig, driversToCheck, null);
            } else {
                hasDriver = driverHelper.isSet(sysConfig); // If driversToCheck == null, just do a check if some driver is put in.
            }
        }
        return hasDriver;
    }

    /**
     * Reads the configuration from the MainActivity; with no activity it returns true.
     */
    public boolean checkStatus() {
        return checkStatus(mainActivity != null ? mainActivity.getSysConfig() : null);
    }

    /**
     * Resolves the level's colour resource and sets it as a solid background colour.
     */
    private void setWarningLevel(WarningLevel warningLevel) {
        this.setBackgroundColor(getResources().getColor(warningLevel.getColor()));
    }

    public void setMessageName(String messageName) {
        this.messageName = messageName;
    }

    /**
     * Each row pairs a flag with a second value. Null means no flags, so a valid driver always
     * gets the OK colour.
     */
    public void setFlagsToCheck(final int[][] ints) {
        flagsToCheck = ints;
    }

    /**
     * Wraps plain flag numbers into rows with NOT_SET_VALUE as the second element; for example {3,
     * 7} becomes {{3, -1}, {7, -1}}. The array must not be null.
     */
    public void setFlagsToCheck(final int[] ints) {
        final int[][] temp = new int[ints.length][2];
        for (int n = 0; n < temp.length; ++n) {
            temp[n] = new int[]{ints[n], NOT_SET_VALUE};
        }
        setFlagsToCheck(temp);
    }

    private void parseFlagsToCheck(final String ints) {

        final int[][] flagsToCheckWithType = FlagHelper.parseFlagsToCheckWithType(ints);
        // A null parse result keeps any flags already set.
        if(flagsToCheckWithType != null) {
            setFlagsToCheck(flagsToCheckWithType);
        }
    }

    /**
     * Replaces both the helper and the id list. A null id list makes checkStatus test only whether
     * any driver is set.
     */
    public void setDriversToCheck(DriverHelper helper, byte[] driversToCheck){
        driverHelper = helper;
        this.driversToCheck = driversToCheck;
    }

    /**
     * Expects "HelperName;id,id,..." with ids in decimal or hex. Each id keeps only its low 8
     * bits, so 300 becomes 44. Any exception, such as a missing ";" or a bad number, is swallowed
     * and leaves the previous driver settings unchanged.
     */
    private void parseDriversToCheck(String driversAttribute){

        if (driversAttribute == null || driversAttribute.isEmpty()) return;
        try {
            String[] splitted = driversAttribute.split(";");
            String helperClassName = splitted[0];
            String[] driverIdsStr = splitted[1].split(",");

            DriverHelper helper = DriverHelper.getDriverHelperFromString(helperClassName);

            byte[] driversToCheck = new byte[driverIdsStr.length];
            for (int i = 0; i < driverIdsStr.length; i++) {
                driversToCheck[i] = Integer.decode(driverIdsStr[i]).byteValue();
            }

            this.setDriversToCheck(helper, driversToCheck);

        } catch (Exception e) {
            // Do nothing
        }

    }


    /**
     * Focused views drop CENTER_HORIZONTAL from the icon, lines and text container; unfocused
     * views centre all four.
     */
    public void setFocus(final boolean isFocused) {
        onFocus = isFocused;
        setControlState(isFocused);
    }

    private void setControlState(final boolean isFocused) {
        final RelativeLayout.LayoutParams imageParam = (LayoutParams) iconImageView.getLayoutParams();
        final RelativeLayout.LayoutParams textContainerParam = (LayoutParams) textContainerView.getLayoutParams();
        final RelativeLayout.LayoutParams topLineParam = (LayoutParams) topLineView.getLayoutParams();
        final RelativeLayout.LayoutParams bottomLineParam = (LayoutParams) bottomLineView.getLayoutParams();

        if (isFocused) {
            // addRule with 0 as the subject removes that rule.
            imageParam.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            topLineParam.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            bottomLineParam.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            textContainerParam.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        } else {
            imageParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            topLineParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            bottomLineParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            textContainerParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }

        // The modified params are set again so the changed rules take effect at the next layout.
        iconImageView.setLayoutParams(imageParam);
        topLineView.setLayoutParams(topLineParam);
        bottomLineView.setLayoutParams(bottomLineParam);
        textContainerView.setLayoutParams(textContainerParam);
    }

    /**
     * The icon loses its BELOW rule, and the text container is then either centred in the parent
     * or vertically centred to the right of the icon.
     */
    public void textToRight(final boolean isHorizontallyCentered) {

        final RelativeLayout.LayoutParams imageParam = (LayoutParams) iconImageView.getLayoutParams();
        imageParam.addRule(RelativeLayout.BELOW, 0);
        iconImageView.setLayoutParams(imageParam);

        final RelativeLayout.LayoutParams textContainerParam = (LayoutParams) textContainerView.getLayoutParams();
        if(isHorizontallyCentered) {
            textContainerParam.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
        }else {
            textContainerParam.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
            textContainerParam.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
        }
        textContainerView.setLayoutParams(textContainerParam);
    }

    public void setCustomDriverStatusHandler(CustomDriverStatusHandler customDriverStatusHandler) {
        this.customDriverStatusHandler = customDriverStatusHandler;
    }

    /**
     * NOT_SET_VALUE hides the icon; any other value is used as a drawable resource id and shows
     * it.
     */
    public void setIconImage(int iconImage) {
        this.iconImage = iconImage;
        if(iconImage != NOT_SET_VALUE){
            iconImageView.setImageResource(iconImage);
            iconImageView.setVisibility(VISIBLE);
        }else{
            iconImageView.setVisibility(GONE);
        }
    }
}
