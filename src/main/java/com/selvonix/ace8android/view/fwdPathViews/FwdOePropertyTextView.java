/*
 * Shows one property as a row with a title, a value, an optional reference value and an optional
 * icon, and colors the row background by status. Construction reads XML attributes first, because
 * setup picks one of eight layouts from wideMode and mirrorView before setupViews builds the click
 * dialog and adjusts the layout rules. sendMessage asks MainActivity to create and send up to four
 * messages (enable, value, status, reference) and records their app ids. messageReceived uses
 * those ids to route each reply to the enable state, the value, the reference value or the warning
 * level. updateStatusColor picks the background from the user enable state, the PKF and driver
 * checks, the flags and an optional state-to-color map.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AnalogProperty;
import com.selvonix.ace8android.communication.enums.DiscreteProperty;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.FlagHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.PropertyHelper;
import com.selvonix.ace8android.utilities.SystemConfigurationHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.CustomDriverStatusHandler;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.parser.FlagParser;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property row with a title, a value, an optional reference value and an optional icon.
 * The background color follows the status of the property, resolved from flags, drivers,
 * a status message or a map of colors per received value.
 * Clicking the row offers to save the current value as the reference value.
 **/
public class FwdOePropertyTextView extends RelativeLayout implements CommunicatingElement {
    
    private static final Logger logger = LoggerFactory.getLogger(FwdOePropertyTextView.class);
    
    /**
     * Text shown in the value view while the property is user-disabled, or after a value reply
     * could not be parsed.
     */
    private static final String PLACEHOLDER_VALUE = "N/A";
    private static final String EMPTY_TITLE = "";
    /**
     * Marker meaning "not set" for the icon resource and the value text size, and the type slot
     * written by setFlagsToCheck(int[]).
     */
    private static final int NOT_SET_VALUE = -1;
    
    /**
     * Assigned only when the context is a MainActivity. While it is null, messageReceived ignores
     * every message and sendMessage logs an error and returns.
     */
    private MainActivity mainActivity;
    private String title;
    /**
     * Name of the value request message. When it is null at setup, the value text view is hidden.
     */
    private String messageName;
    /**
     * Set only through setEnableMessage. If the reply's "value" is the string "Enabled",
     * userEnabled becomes true; any other value makes it false.
     */
    private String enableMessageName = null;
    /**
     * Name of the reference value request. sendMessage does not request names ending in "_save",
     * but saveReferenceValue uses such a name unchanged as the save message.
     */
    private String secondMessageName;
    /**
     * While this is non-null, updateStatusColor leaves the background to the status replies.
     * sendMessage nulls it if the message cannot be created, and setMessage also clears it.
     */
    private String statusMessageName;

    
    /**
     * Driver codes passed to DriverHelper; filled by setDriversToCheck or parsed from the
     * driversToCheck attribute.
     */
    private byte[] driversToCheck;

    /* Computed by component */
    private Integer valueAppId;
    /**
     * Together with valueAppId, holds the app id of the last value and reference request sent, so
     * messageReceived can match their replies.
     */
    private Integer secondValueAppId;
    
    private TextView titleView;
    private TextView valueTextView;
    private TextView refTextView;
    private TextView secondValueTextView;
    /**
     * Found only in the mirrored wideMode 2 layout. This view and mirrorUnit2View show the unit
     * part of replies split as "number unit".
     */
    private TextView mirrorUnit1View;
    private TextView mirrorUnit2View;
    private View bottomLineView;
    private View topLineView;
    private View anchorView;
    private ImageView iconImageView;
    private RelativeLayout textContainer;
    /**
     * Built only outside the layout preview. A click opens it, and OK tries to save the current
     * value as the reference.
     */
    private AlertDialog alertDialog;

    
    /**
     * This placeholder and valuePlaceHolder are shown only in the layout preview (edit mode).
     */
    private String secondValuePlaceHolder;
    private String valuePlaceHolder;
    
    private CustomDriverStatusHandler customDriverStatusHandler;
    private DriverHelper driverHelper;
    
    /**
     * App id of the last enable message sent, used to recognise its reply.
     */
    private Integer enableValueAppId;
    /**
     * sendMessage sets this to true; an unparseable value reply sets it to false. While false,
     * value, reference and status replies are ignored and clicks do not open the dialog.
     */
    private boolean enabled = true;
    /**
     * Set from an enable reply or the "mode" entry of a value reply. While false, the value view
     * shows N/A and the background is reset to no warning.
     */
    private boolean userEnabled = true;

    // Flags
    private int[][] flagsToCheck;
    /**
     * When any of these flags is not OK, the background is set to the no-warning color and no
     * further checks are made.
     */
    private int[][] flagsToGrey;
    
    // Colors
    private Map<String, Integer> stateColorMap;

    
    /**
     * Non-null from the moment a save message is sent until a reply to it that MainActivity can
     * parse arrives.
     */
    private Integer saveAppId;
    
    /**
     * Drawable resource id for the icon; the icon is shown only when this is set.
     */
    private int iconImage = NOT_SET_VALUE;
    /**
     * Last value passed to setValue. saveReferenceValue skips saving when it equals
     * secondValueString, and it is the key used in stateColorMap.
     */
    private String valueString;
    private String secondValueString;
    private String lastValue = PLACEHOLDER_VALUE;
    private String secondLastValue = PLACEHOLDER_VALUE;

    // Layout settings
    private boolean mirrorView = false;
    /**
     * This flag and bottomLineVisible control the separator lines above and below the row; both
     * default to hidden.
     */
    private boolean topLineVisible;
    private boolean bottomLineVisible;
    private boolean showValueAboveIcon = false;
    /**
     * Size in pixels, applied to both value views when set.
     */
    private int valueTextSize = NOT_SET_VALUE;
    /**
     * For example, with coefficient 10 a displayed "12.5" is saved as 125. If the attribute is
     * present, getInt falls back to 0 when it cannot be read; without the attribute the
     * coefficient stays 1.
     */
    private int unformatCoefficient = 1;    //Factor to multiply the text view contents to get the floating point value for the app
    private boolean doPkfCheck = false; //Do the PKF module check
    private String pkfName = null;      //PKF module this property is for
    private boolean centerControlsHorizontal = false;

    /**
     * When true, the separator line is made invisible, so it still takes up its space.
     */
    private boolean hideSeparatorBar = false;
    /**
     * Selects the layout: 0 is normal, 3 is offset, 2 puts the values under each other, and any
     * other nonzero value gives the plain wide layout.
     */
    private int wideMode = 0;

    //region Constructors

    public FwdOePropertyTextView(Context context) {
        // Without attributes the defaults apply: normal layout, not mirrored, and no message
        // names.
        super(context);
        setup();
    }

    public FwdOePropertyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before setup, because the layout choice and the view setup
        // depend on them.
        readAttributeset(attrs);
        setup();
    }

    public FwdOePropertyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeset(attrs);
        setup();
    }

    /**
     * Walks only the attributes that are actually present, so any field whose attribute is absent
     * keeps its initializer value.
     */
    private void readAttributeset(AttributeSet attrs){
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.FwdOePropertyTextView);

        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.FwdOePropertyTextView_centerControlsHorizontal:
                    centerControlsHorizontal = a.getBoolean(
                            attr, false);
                    break;
                case R.styleable.FwdOePropertyTextView_driversToCheck:
                    String dToCheck = a.getString(
                            attr);
                    parseDriversToCheck(dToCheck);
                    break;
                case R.styleable.FwdOePropertyTextView_flagsToCheck:
                    parseFlagsToCheck(a.getString(
                            attr));
                    break;
                case R.styleable.FwdOePropertyTextView_hideSeparatorBar:
                    // Reads by the styleable constant itself rather than by attr; both name the
                    // same attribute here.
                    hideSeparatorBar = a.getBoolean(R.styleable
                                    .FwdOePropertyTextView_hideSeparatorBar,
                            false);
                    break;
                case R.styleable.FwdOePropertyTextView_flagsToGrey:
                    parseFlagsToGrey(a.getString(
                            attr));
                    break;
                case R.styleable.FwdOePropertyTextView_iconImage:
                    iconImage = a.getResourceId(
                            attr, NOT_SET_VALUE);
                    break;
                case R.styleable.FwdOePropertyTextView_messageName:
                    messageName = a.getString(
                            attr);
                    break;
                case R.styleable.FwdOePropertyTextView_mirrorView:
                    mirrorView = a.getBoolean(
                            attr, false);
                    break;
                case R.styleable.FwdOePropertyTextView_secondMessageName:
                    secondMessageName = a.getString(attr);
                    break;
                case R.styleable.FwdOePropertyTextView_secondValuePlaceHolder:
                    secondValuePlaceHolder = a.getString(attr);
                    break;
                case R.styleable.FwdOePropertyTextView_bottomLineVisible:
                    bottomLineVisible = a.getBoolean(
                            attr, false);
                    break;
                case R.styleable.FwdOePropertyTextView_topLineVisible:
                    topLineVisible = a.getBoolean(
                            attr, false);
                    break;
                case R.styleable.FwdOePropertyTextView_showValuesAboveIcon:
                    showValueAboveIcon = a.getBoolean(
                            attr, false);
                    break;
                case R.styleable.FwdOePropertyTextView_statusMessageName:
                    statusMessageName = a.getString(attr);
                    break;
                case R.styleable.FwdOePropertyTextView_title:
                    title = a.getString(
                            attr);
                    break;
                case R.styleable.FwdOePropertyTextView_unformatCoefficient:
                    // The default of 0 applies only when the attribute is present but cannot be
                    // read as an integer.
                    unformatCoefficient = a.getInt(attr, 0);
                    break;
                case R.styleable.FwdOePropertyTextView_valuePlaceHolder:
                    valuePlaceHolder = a.getString(attr);
                    break;
                case R.styleable.FwdOePropertyTextView_valueTextSize:
                    // Underlying basic type selectable in UI is a dimension, so we need
                    // getDimensionPixelSize() to convert the read string to sensible float/int resource value
                    valueTextSize = a.getDimensionPixelSize(attr, NOT_SET_VALUE);
                    break;
                case R.styleable.FwdOePropertyTextView_wideMode:
                    wideMode = a.getInt(attr, 0);
                    break;
            }
        }
        // Returns the TypedArray to the framework's pool; it must not be used after this.
        a.recycle();
    }

    //endregion

    //region View setup
    
    private void setup(){
        // Other contexts leave mainActivity null, which turns off messaging and the flag and
        // config lookups.
        if(getContext() instanceof MainActivity){
            mainActivity = (MainActivity)getContext();
        }

        //Inflate layout
        if (wideMode != 0) {
            if (!mirrorView) {
                if (wideMode == 3) {
                    View.inflate(getContext(), R.layout.view_fwd_oe_property_text_wide_offset_view, this);
                } else if (wideMode == 2) {
                    View.inflate(getContext(), R.layout.view_fwd_oe_property_text_wide_values_under_view, this);
                } else {
                    View.inflate(getContext(), R.layout.view_fwd_oe_property_text_wide_view, this);
                }
            } else {    //Mirrored
                if (wideMode == 3) {
                    View.inflate(getContext(), R.layout.view_fwd_oe_property_text_view_wide_offset_mirror, this);
                } else if (wideMode == 2) {
                    View.inflate(getContext(), R.layout.view_fwd_oe_property_text_view_wide_values_under_mirror, this);
                } else {
                    View.inflate(getContext(), R.layout.view_fwd_oe_property_text_view_wide_mirror, this);
                }
            }
        }
        else {
            if (!mirrorView) {
                View.inflate(getContext(), R.layout.view_fwd_oe_property_text_view, this);
            } else {
                View.inflate(getContext(), R.layout.view_fwd_oe_property_text_view_mirror, this);
            }
        }

        //Initialize view components
        iconImageView = this.findViewById(R.id.icon_imageview);
        // Each layout is expected to provide these ids; the click listener and setupViews use them
        // without null checks.
        textContainer = this.findViewById(R.id.text_container);
        titleView = this.findViewById(R.id.titleText);
        valueTextView = this.findViewById(R.id.value_textview);
        secondValueTextView = this.findViewById(R.id.second_value_textview);
        anchorView = this.findViewById(R.id.anchor_view);
        topLineView = this.findViewById(R.id.line_view_top);
        bottomLineView = this.findViewById(R.id.line_view_bottom);

        //Get the reference value text views for wide values_under view
        if (wideMode == 2) {
            if (mirrorView) {
                mirrorUnit1View = this.findViewById(R.id.unit_line_1_text);
                mirrorUnit2View = this.findViewById(R.id.unit_line_2_text);
            } else {
                refTextView = this.findViewById(R.id.ref_line);
            }
        }

        // Runs after the views are found, because it calls setTitle and changes their layout
        // params.
        setupViews();
    }

    private void setupViews(){
        //Set up view according to the XML attributes
        setTitle(title);

        //Do the following if not in preview
        if(!this.isInEditMode()){
            // Reference value setting dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.refence_value_title);
            builder.setMessage(R.string.refence_value_detail);

            builder.setCancelable(true);
            builder.setPositiveButton(
                    R.string.ok_option,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The toast appears only when the save message was actually sent. The
                            // dialog closes in either case.
                            if (saveReferenceValue()) {
                                Toast.makeText(getContext(), R.string.refence_value_progress, Toast
                                        .LENGTH_SHORT)
                                        .show();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(
                    R.string.cancel_option,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            alertDialog = builder.create();
            // The whole row is the click target for the reference value dialog.
            setClickable(true);
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares the displayed texts, including any "Ref: " prefix that
                    // updateValue2nd adds. When they match, the click does nothing.
                    if (valueTextView.getText().toString().equals(secondValueTextView.getText()
                            .toString())) {
                        return;
                    }
                    // Clicks are ignored after a failed value reply, until sendMessage runs again.
                    if(enabled) {
                        alertDialog.show();
                    }
                }
            });

        }

        //Initial warning level (normal, no alarm)
        setWarningLevel(WarningLevel.NO_WARNING_LEVEL);

        //For preview show some values and warning level
        if(this.isInEditMode()){
            // The preview shows the placeholder texts on a warning background.
            setValue(valuePlaceHolder);
            setValue2nd(secondValuePlaceHolder);
            setWarningLevel(WarningLevel.WARNING);
        }

        //Set up the icon
        if (iconImage != NOT_SET_VALUE) {
            // The icon is made visible only when a resource was given.
            iconImageView.setImageResource(iconImage);
            iconImageView.setVisibility(VISIBLE);
        }

        topLineView.setVisibility(topLineVisible ? VISIBLE : GONE);
        bottomLineView.setVisibility(bottomLineVisible ? VISIBLE : GONE);

        //Reposition view for value above icon
        if (showValueAboveIcon) {
            // Passing 0 to addRule removes the layout file's side-by-side rules, so the text
            // container can be placed below the title and aligned with the icon edge.
            RelativeLayout.LayoutParams params = (LayoutParams) textContainer.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, 0);
            params.addRule(RelativeLayout.RIGHT_OF, 0);
            params.addRule(RelativeLayout.ALIGN_TOP, 0);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);

            if (mirrorView) {
                params.addRule(RelativeLayout.ALIGN_RIGHT, iconImageView.getId());
            } else {
                params.addRule(RelativeLayout.ALIGN_LEFT, iconImageView.getId());
            }

            params.addRule(RelativeLayout.BELOW, titleView.getId());
            // A 2 dp margin goes on the side aligned with the icon: left in normal layouts, right
            // in mirrored ones.
            int left = (mirrorView ? 0 : ViewHelper.pixelsFromDP(getContext(), 2));
            int right = (mirrorView ? ViewHelper.pixelsFromDP(getContext(), 2) : 0);

            params.setMargins(left, ViewHelper.pixelsFromDP(getContext(), 6), right, 0);
            textContainer.setLayoutParams(params);

            RelativeLayout.LayoutParams icon = (LayoutParams) iconImageView.getLayoutParams();
            icon.setMargins(0, ViewHelper.pixelsFromDP(getContext(), 6), 0, 0);
            // The icon moves below the text and is pinned to the bottom, so the value sits above
            // it.
            icon.addRule(RelativeLayout.BELOW, textContainer.getId());
            icon.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            iconImageView.setLayoutParams(icon);
        }

        //Center elements horizontally
        if (centerControlsHorizontal) {
            //Center title
            RelativeLayout.LayoutParams title = (LayoutParams) titleView.getLayoutParams();
            // The title's right alignment is removed so that horizontal centering can take effect.
            title.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            title.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            titleView.setLayoutParams(title);

            int padding = ViewHelper.pixelsFromDP(getContext(), 6);

            //Center text container below title
            RelativeLayout.LayoutParams valueParams = (LayoutParams) textContainer.getLayoutParams();
            // Every horizontal and vertical rule that could pin the container to a side is cleared
            // before it is centered below the title.
            valueParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            valueParams.addRule(RelativeLayout.ALIGN_TOP, 0);
            valueParams.addRule(RelativeLayout.LEFT_OF, 0);
            valueParams.addRule(RelativeLayout.RIGHT_OF, 0);
            valueParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
            valueParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
            valueParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            valueParams.addRule(RelativeLayout.BELOW, titleView.getId());
            valueParams.setMargins(0, padding, 0, 0);
            textContainer.setLayoutParams(valueParams);

            //Center icon below value
            RelativeLayout.LayoutParams icon = (LayoutParams) iconImageView.getLayoutParams();
            icon.setMargins(0, padding, 0, 0);
            icon.addRule(RelativeLayout.BELOW, textContainer.getId());
            icon.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            icon.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            icon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            iconImageView.setLayoutParams(icon);

            //Align anchor (status touch area) horizontally center
            RelativeLayout.LayoutParams anchor = (LayoutParams) anchorView.getLayoutParams();
            // The anchor view loses its right alignment and is centered to match the other
            // controls.
            anchor.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            anchor.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            anchorView.setLayoutParams(anchor);
        }

        // With no reference message, the reference view is hidden. messageReceived can still fill
        // it if a "ref" value arrives.
        if (secondMessageName == null) {
            secondValueTextView.setVisibility(GONE);
        }

        if (messageName == null) {
            valueTextView.setVisibility(GONE);
        }

        if (valueTextSize != NOT_SET_VALUE) {
            // The unit is pixels because the size was read with getDimensionPixelSize.
            valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
            secondValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
        }

        // Looked up here rather than in setup, and expected to be present in every layout.
        View separatorLine = findViewById(R.id.separator_line);
        if (hideSeparatorBar) {
            separatorLine.setVisibility(View.INVISIBLE);
        }
    }
    //endregion

    //region Methods called based on incoming message
    @Override
    public void messageReceived(EMSMessage message) {
        // Without MainActivity the message cannot be parsed.
        if (mainActivity == null) {
            return;
        }

        //Parse the message
        Map<String, Object> params = mainActivity.parseMessage(message);

        // Replies are matched in a fixed order: enable, then save, then value, reference and
        // status. The last three are handled only while enabled is true.
        if (enableValueAppId != null
                && enableValueAppId.equals(message.getAppId())) {

            if (params == null) {
                return;
            }

            Object enabledMessage = params.get("value");
            if (enabledMessage != null) {
                String tempEnabled = enabledMessage.toString();
                // Any value other than exactly "Enabled" turns the property off for the user; it
                // takes effect on the next updateStatusColor or updateValue.
                userEnabled = tempEnabled.equals("Enabled");
            }
        } else if (saveAppId != null
                && saveAppId.equals(message.getAppId())) {

            // An unparsed save reply returns here, so saveAppId stays set and a later parsed reply
            // with the same id will clear it.
            if (params == null) {
                return;
            }

            //Reset save state after reply has been received
            saveAppId = null;
        } else if (enabled) {
            if (valueAppId != null
                    && valueAppId.equals(message.getAppId())) {
                // A value reply that cannot be parsed blanks both texts, resets the color and sets
                // enabled to false. The following replies are then ignored until sendMessage runs
                // again.
                if (params == null) {
                    // No state has been received
                    enabled = false;
                    setDisabled(false);
                } else {
                    //Resolve the enabled flag if sent within the value message (and not with a
                    //separate enable message)
                    String tempEnabled = ObjectConvertUtils.convertInstanceOfObject(params.get
                            ("mode"), String.class);
                    // A "mode" entry in the value reply sets the user enable state just as a
                    // separate enable reply would.
                    if (tempEnabled != null) {
                        userEnabled = tempEnabled.equals("Enabled");
                    }

                    String value = ObjectConvertUtils.convertInstanceOfObject(params.get("value"),
                            String.class);
                    if (value != null) {
                        // In the mirrored values-under layout, "12.5 bar" is split into the unit
                        // "bar" and the value "12.5". Any string that does not split into exactly
                        // two parts is shown whole.
                        if (wideMode == 2 && mirrorView) {

                            String[] splitReturn = value.split(" ");
                            if (splitReturn.length == 2) {
                                mirrorUnit1View.setText(splitReturn[1]);
                                setValue(splitReturn[0]);
                            } else {
                                setValue(value);
                            }
                        } else {
                            setValue(value);
                        }
                    }

                    // A value reply may also carry the reference value under the key "ref".
                    String secondValueString = ObjectConvertUtils.convertInstanceOfObject(params
                            .get("ref"), String.class);
                    if (secondValueString != null) {
                        if (wideMode == 2 && mirrorView) {

                            String[] splitReturn = secondValueString.split(" ");
                            if (splitReturn.length == 2) {
                                mirrorUnit2View.setText(splitReturn[1]);
                                setValue2nd(splitReturn[0]);
                            } else {
                                setValue2nd(secondValueString);
                            }
                        } else {
                            setValue2nd(secondValueString);
                        }
                    }
                }

            } else if (secondValueAppId != null
                    && secondValueAppId.equals(message.getAppId())) {

                if (params == null) {
                    return;
                }

                // A reference reply without a "value" entry is ignored, so the toString call below
                // cannot fail on null.
                if (params.get("value") == null) {
                    return;
                }

                if (wideMode == 2 && mirrorView) {
                    // A parsed reply without "value" has already been ignored above.
                    String secondValueString = params
                            .get("value").toString();
                    String[] splitReturn = secondValueString.split(" ");
                    if (splitReturn.length == 2) {
                        mirrorUnit2View.setText(splitReturn[1]);
                        setValue2nd(splitReturn[0]);
                    } else {
                        setValue2nd(secondValueString);
                    }
                } else {
                    setValue2nd(params
                            .get("value").toString());
                }

            } else if (userEnabled) {
                // When the PKF or driver check fails, moduleStatusCheck has already set the
                // warning level itself.
                if (moduleStatusCheck()) {

                    if (params == null) {
                        return;
                    }

                    Object foundValue = params.get("value");

                    logger.debug("Status: {}", foundValue);

                    // Only analog and discrete properties change the warning level; values of any
                    // other type are logged and ignored.
                    if (foundValue instanceof AnalogProperty) {
                        AnalogProperty property = (AnalogProperty) foundValue;
                        setWarningLevel(PropertyHelper.analogPropertyToWarningLevel(property));
                    } else if (foundValue instanceof DiscreteProperty) {
                        DiscreteProperty property = (DiscreteProperty) foundValue;
                        setWarningLevel(PropertyHelper.discretePropertyToWarningLevel(property));
                    }
                }
            }
        }
    }

    //endregion

    //region Methods to interact with parent
    @Override
    public void sendMessage() {
        // Re-enables reply handling every time requests are sent, which undoes a previous failed
        // value reply.
        enabled = true;

        if (mainActivity == null) {
            logger.error("No main activity available from PropertyTextView");
            return;
        }


        // The app id is stored before sending, so a reply that arrives immediately can already be
        // matched.
        if (enableMessageName != null) {
            EMSMessage enableMessage = mainActivity.createMessage(enableMessageName);

            if (enableMessage != null) {
                enableValueAppId = enableMessage.getAppId();
                mainActivity.sendMessage(enableMessage, this);
            }
        }

        if (messageName != null) {
            EMSMessage valueMessage = mainActivity.createMessage(messageName);

            if (valueMessage != null) {
                valueAppId = valueMessage.getAppId();
                mainActivity.sendMessage(valueMessage, this);
            }
        }

        if (statusMessageName != null) {
            EMSMessage statusMessage = mainActivity.createMessage(statusMessageName);

            // If the status message cannot be created, the name is dropped so updateStatusColor
            // falls back to flags or the color map.
            if (statusMessage == null) {
                statusMessageName = null;
            } else {
                mainActivity.sendMessage(statusMessage, this);
            }
        }

        // With no value or reference request, no reply will ever call setValue, so the color is
        // computed here once.
        if (messageName == null
                && secondMessageName == null) {
            updateStatusColor();
        }

        // Names ending in "_save" are write-only messages and are never requested.
        if (secondMessageName != null && !secondMessageName.endsWith("_save")) {
            EMSMessage secondValueMessage = mainActivity.createMessage(secondMessageName);

            if (secondValueMessage != null) {
                secondValueAppId = secondValueMessage.getAppId();
                mainActivity.sendMessage(secondValueMessage, this);
            }
        }
    }

    /**
     * Sends the current value as the new reference value with the save message
     *
     * @return true if the save message was sent
     */
    public boolean saveReferenceValue() {
        // Saving is skipped when there is no value yet or the value already equals the stored
        // reference.
        if (valueString == null || valueString.equals(secondValueString)) {
            return false;

        } else {
            try {
                Map<String, Object> params = new HashMap<>();

                // Parses the displayed text with the default locale's NumberFormat, which stops at
                // the first character it cannot use. For example, "12.5 bar" parses to 12.5 in a
                // locale that uses '.' as the decimal point.
                Double referenceValue = Double.valueOf(NumberFormat.getInstance().parse
                        (valueTextView.getText().toString()).doubleValue());

                //The text view contents may not contain value directly, so multiply with the
                //coefficient
                Short value = (short) Math.round(referenceValue * unformatCoefficient);

                params.put("data", value);

                String saveMessageName;
                // A null secondMessageName throws here, and the catch below turns that into false.
                if (secondMessageName.endsWith("_save")) {
                    saveMessageName = secondMessageName;
                } else {
                    saveMessageName = secondMessageName + "_save";
                }

                EMSMessage saveMessage = mainActivity.createMessage(saveMessageName, params);

                if (saveMessage != null) {
                    saveAppId = saveMessage.getAppId();
                    mainActivity.sendMessage(saveMessage, this);
                    // The displayed text becomes the stored reference, so a repeated click with an
                    // unchanged value is skipped when the texts match.
                    secondValueString = valueTextView.getText().toString();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Any parse, naming or creation failure means no message was sent.
                return false;
            }
        }
    }

    //endregion

    //region View manipulation methods

    /**
     * Sets text to be used as title for property view
     * 
     * @param text String that is shown before every property value
     */
    public void setTitle(String text){
        // A null title hides the title view instead of showing empty text.
        if( text != null ){
            titleView.setVisibility(VISIBLE);
            titleView.setText(text);
        } else {
            titleView.setVisibility(GONE);
        }
    }

    /**
     * With clearSecond true only the warning level is reset and both texts are kept. With false,
     * the value shows N/A and the reference text is emptied.
     */
    private void setDisabled(boolean clearSecond) {

        if (!clearSecond) {
            valueTextView.setText(PLACEHOLDER_VALUE);
            secondValueTextView.setText(EMPTY_TITLE);
        }

        setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
    }

    /**
     * @param value String that is shown in property value
     */
    public void setValue(String value) {
        // Every value update also recomputes the background color.
        valueString = value;
        lastValue = value;
        updateValue(value);
        updateStatusColor();
    }

    /**
     * Update the background status color
     */
    private void updateStatusColor() {
        // sysConfig stays null without MainActivity, and the driver check then passes.
        Map<String, Object> sysConfig = null;

        if (mainActivity != null) {
            sysConfig = mainActivity.getSysConfig();
        }

        // When the user has disabled the property, the texts are kept and only the color is reset.
        if (!userEnabled) {
            setDisabled(true);

        } else if (statusMessageName == null && moduleStatusCheck(sysConfig)) {
            // Reached only with no status message and a passing module check. With neither flag
            // set, the color comes from the state map, or OK when there is no map.
            if (flagsToCheck == null
                    && flagsToGrey == null) {
                if (stateColorMap != null) {
                    // A value that is missing from the map leaves the current background
                    // unchanged.
                    Integer resource = stateColorMap.get(valueString);
                    if (resource != null) {
                        setBackgroundResource(resource);
                    }
                } else {
                    setWarningLevel(WarningLevel.OK);
                }
            } else {
                FlagParser.FlagMap flags = null;
                if (mainActivity != null) {
                    flags = mainActivity.getFlagMap();
                } else {
                    // Flag-based coloring needs the flag map from MainActivity; without it the
                    // color is left as it is.
                    return;
                }

                //Grey background if any of the flagsToGrey is not OK
                if (flagsToGrey != null && FlagHelper.getWarningLevel(flags, flagsToGrey) !=
                        WarningLevel.OK) {
                    // getColor() of a WarningLevel is a color resource id, so it is applied as a
                    // background resource.
                    setBackgroundResource(WarningLevel.NO_WARNING_LEVEL.getColor());
                    return;
                }

                //Test if driver status is sufficient
                if (customDriverStatusHandler != null && driverHelper != null && driversToCheck != null && sysConfig != null) {
                    // The custom handler is used only when it, the driver helper, the driver list
                    // and the config are all available; otherwise the flags alone decide the
                    // color.
                    setBackgroundResource(customDriverStatusHandler.getWarningLevel(driverHelper, driversToCheck, flagsToCheck, sysConfig, flags).getColor());
                } else {
                    setBackgroundResource(FlagHelper.getColor(flags, flagsToCheck));
                }
            }
        }
    }

    /**
     * Passes when no driver helper or no config is available. With a driver list the listed
     * drivers are checked; otherwise the helper only tests whether its driver is set.
     */
    private boolean checkStatus(Map<String, Object> sysConfig) {
        if (driverHelper == null || sysConfig == null) {
            return true;
        }

        return (driversToCheck != null) ? driverHelper.checkDriver(sysConfig, driversToCheck,
                null) : driverHelper.isSet(sysConfig);
    }

    /**
     * Checks the driver status, for example, if a required driver is missing.
     *
     * @return If driver status is ok.
     */
    public boolean checkStatus() {
        // Public entry point that reads the current config from MainActivity, or passes null,
        // which always passes.
        Map<String, Object> sysConfig = null;

        if (mainActivity != null) {
            sysConfig = mainActivity.getSysConfig();
        }
        return checkStatus(sysConfig);
    }

    /**
     * Checks module status, for example, if driver or pkf is missing.
     *
     * @return If module status is ok.
     */
    private boolean moduleStatusCheck() {
        // Has side effects: on failure it sets the background warning level before returning
        // false.
        Map<String, Object> sysConfig = null;

        if (mainActivity != null) {
            sysConfig = mainActivity.getSysConfig();
        }
        return moduleStatusCheck(sysConfig);
    }

    private boolean moduleStatusCheck(Map<String, Object> sysConfig) {
        // A failed PKF check shows the no-warning color and stops the driver check.
        if (!pkfCheckOk()) {
            setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
            return false;
        }

        if (!checkStatus(sysConfig)) {
            FlagParser.FlagMap flags = null;
            if (mainActivity != null) {
                flags = mainActivity.getFlagMap();
            }
            //Test if driver status is sufficient
            if (customDriverStatusHandler != null && flags != null) {
                setWarningLevel(customDriverStatusHandler.getIncorrectDriverWarningLevel
                        (driverHelper, driversToCheck, sysConfig, flags));
            } else {
                setWarningLevel(WarningLevel.NO_WARNING_LEVEL);
            }
            return false;
        }

        return true;
    }

    /**
     * Possible reference or disable text can be entered.
     * 
     * @param text Reference string.
     */
    public void setValue2nd(String text) {
        // Unlike setValue, this does not recompute the status color.
        secondValueString = text;
        secondLastValue = text;
        updateValue2nd(text);
    }

    /**
     * Set warning level which will affect the parent row background color
     * 
     * @param level Selected warning level
     */
    public void setWarningLevel(WarningLevel level) {
        // Resolves the color resource id to a color value before applying it.
        setBackgroundColor(getResources().getColor(level.getColor()));
    }

    private void updateValue(String newValue) {

        // Guards against calls that happen before the views are found.
        if (valueTextView == null) {
            return;
        }


        // While the user has disabled the property, N/A is shown instead of the received value.
        if (userEnabled) {
            valueTextView.setText(newValue);

        } else {
            valueTextView.setText(PLACEHOLDER_VALUE);
        }

        // postInvalidate can also be called from a thread other than the UI thread.
        valueTextView.postInvalidate();
    }

    private void updateValue2nd(String newValue) {

        if (secondValueTextView == null) {
            return;
        }

        String tempValue = newValue;

        // A null reference is shown as "Ref: N/A".
        if (newValue == null) {
            tempValue = PLACEHOLDER_VALUE;
        }

        // In the non-mirrored values-under layout, the "Ref:" label goes in its own view and the
        // number alone in the reference view; every other layout shows "Ref: 3" in one view.
        if (wideMode == 2) {

            if (!mirrorView) {
                refTextView.setText("Ref:");
                secondValueTextView.setText(String.format("%s", tempValue));
            } else {
                secondValueTextView.setText(String.format("Ref: %s", tempValue));
            }
        } else {
            secondValueTextView.setText(String.format("Ref: %s", tempValue));
        }

        secondValueTextView.postInvalidate();
    }

    //endregion

    //region Attach data methods
    public void setMessageName(String messageName) {
        this.messageName = messageName;
    }

    /**
     * Driver checks are active only when a helper is given; a null helper makes checkStatus pass.
     */
    public void setDriversToCheck(DriverHelper helper, byte[] driversToCheck) {
        driverHelper = helper;
        this.driversToCheck = driversToCheck;
    }


    /**
     * Expects "name;code,code,…". The name goes to DriverHelper.getDriverHelperFromString, and
     * each code is read with Integer.decode, so "0x10,7" gives {16, 7}. Codes above 127 wrap in
     * the byte cast, for example 200 becomes -56. Empty input, a missing ';' or a bad number
     * leaves the previous settings unchanged.
     */
    private void parseDriversToCheck(String rawData) {
        if (rawData == null || rawData.isEmpty()) {
            return;
        }

        try {
            String[] initialSplit = rawData.split(";");
            String[] byteSplit = initialSplit[1].split(",");

            DriverHelper helper = DriverHelper.getDriverHelperFromString(initialSplit[0]);
            byte[] bytes = new byte[byteSplit.length];
            for (int i = 0; i < byteSplit.length; i++) {
                bytes[i] = (byte)Integer.decode(byteSplit[i]).intValue();
            }
            setDriversToCheck(helper, bytes);
        } catch (Exception ignored) {

        }

    }

    /**
     * Defines message which will be sent when status update request is made
     *
     * @param message Unique name of the message
     */
    public void setMessage(String message) {
        // Clearing the status message makes updateStatusColor take the color from the flags or the
        // state map again.
        messageName = message;
        statusMessageName = null;
    }

    public void set2ndMessage(String message) {
        secondMessageName = message;
    }

    /**
     * @param flagsToCheck Flag indexes, each stored without a type
     */
    public void setFlagsToCheck(int[] flagsToCheck){

        // Each index gets the not-set marker as its type, so {5, 9} becomes {{5, -1}, {9, -1}}.
        int[][] flagsToCheckFormatted = new int[flagsToCheck.length][2];
        for(int i = 0; i < flagsToCheckFormatted.length; i++){
            flagsToCheckFormatted[i] = new int[]{flagsToCheck[i], NOT_SET_VALUE};
        }
        this.flagsToCheck = flagsToCheckFormatted;
    }

    public void setFlagsToCheck(int[][] flagsToCheck) {
        this.flagsToCheck = flagsToCheck;
    }

    private void parseFlagsToCheck(String attribute) {
        // Input that FlagHelper cannot parse returns null and keeps the previous flags.
        int[][] flags = FlagHelper.parseFlagsToCheckWithType(attribute);

        if (flags != null) {
            setFlagsToCheck(flags);
        }
    }

    /**
     * @param flagsToGrey Set of flags
     *                    NOTE! If any of these is not OK, the background becomes grey
     */
    public void setFlagsToGrey(int[][] flagsToGrey) {
        this.flagsToGrey = flagsToGrey;
    }

    /**
     * @param flags Flags for the grey background as string
     */
    private void parseFlagsToGrey(String flags) {
        // As with flagsToCheck, a null parse result keeps the previous value.
        int[][] flagsToGrey = FlagHelper.parseFlagsToCheckWithType(flags);

        if (flagsToGrey != null) {
            setFlagsToGrey(flagsToGrey);
        }
    }

    /**
     * @param stateColorMap Map includes state value and background resource.
     */
    public void setColorByState(Map<String, Integer> stateColorMap) {
        // Keys are compared with the exact value string given to setValue.
        this.stateColorMap = stateColorMap;
    }

    /**
     * Set message which is send to enable the property
     *
     * @param message the name of the message
     */
    public void setEnableMessage(String message) {
        enableMessageName = message;
    }

    public void setPKFCheck(boolean doCheck, String pkfName) {
        // The check is turned on only when requested with a name containing "PKF"; otherwise it is
        // turned off and the name is cleared.
        if (doCheck && pkfName != null && pkfName.contains("PKF")) {
            doPkfCheck = true;
            this.pkfName = pkfName;
        } else {
            this.pkfName = null;
            doPkfCheck = false;
        }
    }

    private boolean pkfCheckOk() {
        // Reads the named boolean from the system config with a default of false, so a missing key
        // fails the check.
        return doPkfCheck ? SystemConfigurationHelper.getBooleanConfig(mainActivity.getSysConfig
                (), pkfName, false) : true;
    }

    public void setCustomDriverStatusHandler(CustomDriverStatusHandler handler) {
        // Used by updateStatusColor and moduleStatusCheck to pick driver-dependent colors when the
        // other inputs are present.
        this.customDriverStatusHandler = handler;
    }
    //endregion
}
