/*
 * Slider control that shows, edits and sends back an integer held in hundredths, using a seek bar,
 * step buttons, a text field and an icon. Attributes are read first, then the layout is inflated
 * and setupViews applies them and wires the listeners. Incoming data messages set max, min, step
 * and value and then enable the controls. Every user action goes through setValue, which clamps
 * the value to the range and updates all displays. saveValue sends the value only when it differs
 * from the last received one, and the reply is matched by its app id. While the user is editing,
 * or a change is not yet saved, incoming updates and read-only changes are held back.
 */
package com.selvonix.ace8android.view.retPathViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.ControlElementUserState;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.AbstractAdjustmentView;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.ace8android.view.retPathViews.ConnectionView.Align;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.ByteHelper;
import com.selvonix.tsemp.utils.StringTools;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Value Text is in int format. So you'll get 12 87 for 12.87.
 * 
 */
public class IngressSliderAdjustmentView extends AbstractAdjustmentView implements ControlElementUserState {

    private static final Logger logger = LoggerFactory.getLogger(IngressSliderAdjustmentView.class);

    private static final int DEFAULT_SLIDER_DECIMALS = 1;
    /**
     * Seek bar steps per stored unit: 10^1 = 10, so a range of 120 stored units gives a seek bar
     * of 1200 steps.
     */
    private static final int SEEKBAR_MULTIPLIER = (int) Math.pow(10, DEFAULT_SLIDER_DECIMALS);
    /**
     * Turns a typed decimal into stored hundredths, so 12.87 becomes 1287.
     */
    private static final int VALUE_TO_VISIBLE_MULTIPLIER = 100;

    private TextView minTextView;
    private TextView maxTextView;

    protected SeekBar seekBar;
    private TextView valueText;
    private TextView valueTextPostFix;
    protected CustomEditText editText;
    protected TextView editTextPostFix;
    protected ImageButton leftButton;
    protected ImageButton rightButton;
    private ImageView iconImageView;

    /**
     * Decides whether the arrow buttons, seek bar, edit field and min/max labels are shown (see
     * setControlState).
     */
    private boolean onFocus;

    private ConnectionView.Align alignment = Align.LEFT;
    private boolean centerHorizontal = true;

    /**
     * When true, setupViews uses RIGHT alignment instead of LEFT.
     */
    private boolean mirrorView = false;

    private View.OnClickListener onImageClickListener = null;
    private boolean showPostfixOnIcon = true;
    private View topLineView;
    private View bottomLineView;

    private boolean topLineVisible;
    private boolean bottomLineVisible;
    private View root;
    private LinearLayout valueTextContainer;

    /**
     * Attributes must be read before setup, because setupViews applies the fields they fill.
     */
    public IngressSliderAdjustmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeSet(attrs);
        setup();
    }

    public IngressSliderAdjustmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributeSet(attrs);
        setup();
    }

    private void setup() {
        root = inflate(getContext(), R.layout.view_ingress_slider_adjustment, this);
        valueText = (TextView) root.findViewById(R.id.valueText);
        valueTextPostFix = (TextView) root.findViewById(R.id.valueTextPostFix);
        editText = (CustomEditText) root.findViewById(R.id.editText);
        editTextPostFix = (TextView) root.findViewById(R.id.editTextPostFix);
        seekBar = (SeekBar) root.findViewById(R.id.seekBar);
        leftButton = (ImageButton) root.findViewById(R.id.leftButton);
        rightButton = (ImageButton) root.findViewById(R.id.rightButton);
        iconImageView = (ImageView) root.findViewById(R.id.imageView);
        minTextView = (TextView) root.findViewById(R.id.minValue);
        maxTextView = (TextView) root.findViewById(R.id.maxValue);
        topLineView = root.findViewById(R.id.line_view_top);
        bottomLineView = root.findViewById(R.id.line_view_bottom);
        valueTextContainer = (LinearLayout) root.findViewById(R.id.valueTextContainer);

        new InputMethodCloser(root, editText);

        setupViews();
    }

    public void setMessage(String messagePrefix) {
        this.messageName = messagePrefix;
    }

    /**
     * Copies each styleable attribute present in the XML into its field by index. Indices that are
     * not listed are ignored, and attributes that are not set keep their field defaults.
     */
    protected void readAttributeSet(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SliderAdjustmentView);
        int mAttrsCount = typedArray.getIndexCount();
        for (int i = 0; i < mAttrsCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0:
                    imageSrc = typedArray.getResourceId(attr, 0);
                    break;
                case 25:
                    valueString = typedArray.getString(attr);
                    break;
                case 14:
                    onFocus = typedArray.getBoolean(attr, false);
                    break;
                case 3:
                    centerHorizontal = typedArray.getBoolean(attr, true);
                    break;
                case 15:
                    postFix = typedArray.getString(attr);
                    break;
                case 9:
                    messageName = typedArray.getString(attr);
                    break;
                case 12:
                    mirrorView = typedArray.getBoolean(attr, false);
                    break;
                case 20:
                    showPostfixOnIcon = typedArray.getBoolean(attr, true);
                    break;
                case 19:
                    topLineVisible = typedArray.getBoolean(attr, false);
                    break;
                case 18:
                    bottomLineVisible = typedArray.getBoolean(attr, false);
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();
    }

    private void setupViews() {
        // The controls start disabled and stay that way until the first data message calls
        // setInternalEnabled(true). Save-change support is switched off while the initial values
        // are applied and switched back on near the end.
        setInternalEnabled(false);
        saveValueChangedSupport.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int seekProgress, boolean fromUser) {
                // setValue moves the seek bar through setProgress, which also triggers this
                // callback with fromUser false, so only user drags are fed back.
                if (fromUser) {
                    // Integer division maps ten seek bar steps to one stored unit. With min -100,
                    // progress 1005 gives 100 + (-100) = 0.
                    int newValue = seekProgress / SEEKBAR_MULTIPLIER + getMin();
                    setValue(newValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Sets the editing flag, which makes messageReceived ignore incoming updates.
                valueChanging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                return;
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step is added in stored units and clamped by setValue.
                addProgress(getStepSize());
            }
        });
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addProgress(-getStepSize());
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled; other actions return false so the default
                // handling runs.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    try {
                        // The product is rounded to the nearest whole number, so "1.239" gives 123.9, which becomes 124.
                        double newValue = Double.valueOf(v.getText().toString()) * VALUE_TO_VISIBLE_MULTIPLIER;
                        setValue((int) Math.round(newValue));
                    } catch (NumberFormatException e) {
                        // Unparsable input restores the last formatted value.
                        editText.setText(valueString);
                    }
                    // With easy multi-editing on, the keyboard stays open so the user can move on
                    // to the next field.
                    if (!Preferences.isEasyMultiEditingEnabled()) {
                        InputMethodCloser.closeInput(v);
                    }
                    return true;
                }
                return false;
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focusing the field blocks incoming updates until the keyboard is dismissed
                    // with back.
                    valueChanging = true;
                }
            }
        });

        editText.setOnImeBackListener(new OnImeBackListener() {

            @Override
            public void OnBack(CustomEditText editText) {
                valueChanging = false;

            }
        });

        // Applies the initial value, clamped to the current range, to every display.
        setValue(value);
        editText.setText(valueString);
        setPostFix(postFix);
        // A null image hides the icon, while zero keeps whatever image the layout provides.
        if (imageSrc == null) {
            iconImageView.setVisibility(INVISIBLE);
        } else if (imageSrc != 0) {
            iconImageView.setImageResource(imageSrc);
        }

        iconImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onImageClickListener != null) {
                    onImageClickListener.onClick(IngressSliderAdjustmentView.this);
                }
            }
        });

        topLineView.setVisibility(topLineVisible ? VISIBLE : GONE);
        bottomLineView.setVisibility(bottomLineVisible ? VISIBLE : GONE);

        // Sample range shown only in the layout editor preview.
        if (isInEditMode()) {
            minTextView.setText("-100");
            maxTextView.setText("20");
        }

        saveValueChangedSupport.setEnabled(true);
        // alignment must be set before setControlState, which reads it to decide whether the icon
        // is pinned right.
        alignment = mirrorView ? Align.RIGHT : Align.LEFT;
        setControlState(onFocus, centerHorizontal);
        setAlignment(alignment);

    }

    /**
     * Enable state requested from outside; it takes effect only together with the read-only state.
     */
    private boolean enabled = true;

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setInternalEnabled(boolean enabled) {
        // Controls are enabled only when the argument, the external flag and the non-read-only
        // state all agree.
        enabled = enabled && this.enabled && !isControlElementReadOnly;
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        editTextPostFix.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        leftButton.setEnabled(enabled);
        rightButton.setEnabled(enabled);
    }

    /**
     * Works like setInternalEnabled(true), without the caller's flag; used when only the read-only
     * state has changed.
     */
    private void evaluateEnabled() {
        boolean enabled = this.enabled && !isControlElementReadOnly;
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        editTextPostFix.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        leftButton.setEnabled(enabled);
        rightButton.setEnabled(enabled);
    }

    public void setFocus(boolean onFocus, boolean centerHorizontal) {
        this.onFocus = onFocus;
        setControlState(onFocus, centerHorizontal);
    }

    private void setControlState(boolean onFocus, boolean centerHorizontal) {

        int infoVisibility = onFocus ? VISIBLE : GONE;
        boolean isAlignmentRight = alignment == Align.RIGHT;
        // The icon is pinned right only when it is not centred and the alignment is RIGHT; a value
        // of 0 clears the rule.
        int rightAlign = (!centerHorizontal && isAlignmentRight) ? RelativeLayout.TRUE : 0;
        int horizontalCenter = centerHorizontal ? RelativeLayout.TRUE : 0;

        leftButton.setVisibility(infoVisibility);
        seekBar.setVisibility(infoVisibility);
        rightButton.setVisibility(infoVisibility);
        editText.setVisibility(infoVisibility);
        editTextPostFix.setVisibility(infoVisibility);
        minTextView.setVisibility(infoVisibility);
        maxTextView.setVisibility(infoVisibility);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iconImageView.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, horizontalCenter);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, rightAlign);

        iconImageView.setLayoutParams(params);
    }

    public void setAlignment(Align align) {
        this.alignment = align;
        // Right alignment puts the arrow buttons on the left side of the icon
        boolean isArrowsOnLeft = align == ConnectionView.Align.RIGHT;

        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, isArrowsOnLeft ? 0 : RelativeLayout.TRUE);
        // addRule with 0 clears the rule, so switching alignment back removes the earlier
        // placement.
        params.addRule(RelativeLayout.LEFT_OF, isArrowsOnLeft ? iconImageView.getId() : 0);
        // The 10 dp margin is converted to pixels for the screen density.
        params.rightMargin = isArrowsOnLeft ? 0 : ViewHelper.pixelsFromDP(getContext(), 10);
        rightButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, isArrowsOnLeft ? 0 : iconImageView.getId());
        params.leftMargin = isArrowsOnLeft ? ViewHelper.pixelsFromDP(getContext(), 10) : 0;
        leftButton.setLayoutParams(params);

    }

    public void setPostFix(String postFix) {
        editTextPostFix.setText(postFix);
        // When this is false, the icon's postfix text is left unchanged.
        if (showPostfixOnIcon) {
            valueTextPostFix.setText(postFix);
        }
    }

    @Override
    protected void setMin(int min) {
        super.setMin(min);
        minTextView.setText(StringTools.getFormattedString(getMin(), StringTools.StringFormatting.HUNDRETH_ZERO));
        // Resizes the seek bar and re-clamps the value to the new bound.
        checkRange();
    }

    @Override
    protected void setMax(int max) {
        super.setMax(max);
        maxTextView.setText(StringTools.getFormattedString(getMax(), StringTools.StringFormatting.HUNDRETH_ZERO));
        checkRange();
    }

    private void checkRange() {
        double range = getMax() - getMin();
        // Seek bar length is the range in stored units times 10; min -100 and max 20 give 1200.
        seekBar.setMax((int) (range * SEEKBAR_MULTIPLIER));
        // Re-clamps the stored value so that it and the seek bar fit the new bounds.
        setValue(value); // Refresh value with new range
    }

    private void addProgress(int increase) {
        setValue(value + increase);
    }

    private void setValue(int value) {
        // Clamps into [min, max]. With min -100 and max 20, an input of 50 becomes 20, and the
        // seek bar goes to (20 + 100) * 10 = 1200.
        this.value = Math.max(Math.min(getMax(), value), getMin());
        valueString = StringTools.getFormattedString(this.value, StringTools.StringFormatting.HUNDRETH_ONE);
        editText.setText(valueString);
        valueText.setText(valueString);
        double seekbarPosition = (this.value - getMin()) * SEEKBAR_MULTIPLIER;
        seekBar.setProgress((int) seekbarPosition);
        // Reports the change to the save support; during message handling and setup that support
        // is switched off around these calls.
        saveValueChangedSupport.fire(true);
    }

    @Override
    public void sendMessage() {
        // Requests the current data; the reply arrives in messageReceived because this view is
        // passed as the receiver.
        EMSMessage message = mMainActivity.createMessage(messageName);
        mMainActivity.sendMessage(message, this);
    }

    @Override
    public void messageReceived(EMSMessage msg) {
        // A reply carrying the app id of the last save request confirms that save. The
        // pending-change flag is cleared and the id is reset to -1, so later replies are treated
        // as data.
        if (saveAppId == msg.getAppId()) {
            // Save message, no need to update UI
            logger.debug("Saved value");
            valueChanged = false;
            saveAppId = -1;
            return;
        } else if (!MessageHelper.isMessageOk(msg)) {
            return;
        } else if (mMainActivity == null) {
            return;
        }

        Map<String, Object> contentMap = mMainActivity.parseMessage(msg);
        if (contentMap == null) {
            return;
        }
        // Incoming values must not overwrite a change the user is making or has not yet saved.
        if (valueChanging || valueChanged) {
            return;
        }
        updateReadOnlyState();
        // Save-change support is off while received values are applied, so they are not treated as
        // user edits.
        saveValueChangedSupport.setEnabled(false);

        logger.debug("Slider status: {}", contentMap.get("STATUS"));

        logger.debug("Slider value: {}", contentMap.get("VALUE"));
        logger.debug("Slider max: {}", contentMap.get("MAX"));
        // Max is set before min, so the first re-clamp uses the old min; VALUE is applied last
        // within the final range. Each of MAX, MIN, STEP_SIZE and VALUE must be present and parse
        // as a short, otherwise the call throws.
        setMax(Short.valueOf(contentMap.get("MAX").toString()));
        logger.debug("Slider min: {}", contentMap.get("MIN"));
        setMin(Short.valueOf(contentMap.get("MIN").toString()));
        logger.debug(contentMap.toString());
        setStepSize(Short.valueOf(contentMap.get("STEP_SIZE").toString()));
        short newValue = Short.valueOf(contentMap.get("VALUE").toString());
        setValue(newValue);
        // Remembered so that saveValue can skip sending an unchanged value.
        receivedValue = newValue;
        setInternalEnabled(true);

        saveValueChangedSupport.setEnabled(true);
    }

    /**
     * @param imageClickListener
     *            Listener to set image as clickable.
     */
    public void setImageClickListener(OnClickListener imageClickListener) {
        this.onImageClickListener = imageClickListener;
    }

    @Override
    public void saveValue() {
        if (value == receivedValue) {
            logger.debug("Value not changed, no need to save");
            return;
        }
        // The value is sent as a 16-bit short; values outside the short range wrap on this cast.
        short saveValue = (short) value;
        byte[] buffer = new byte[2];
        // The two-byte buffer is filled only for the hex debug log.
        ByteHelper.saveWord(buffer, 0, saveValue);
        logger.debug("Save value : {} - Hex: {}", value, StringTools.toHexString(buffer));
        Map<String, Object> contentMap = new HashMap<String, Object>();
        contentMap.put("data", saveValue);
        // The save request uses the message name with "_save" appended and carries the value under
        // "data".
        EMSMessage msg = mMainActivity.createMessage(messageName + "_save", contentMap);
        // The app id is kept so that messageReceived can recognise the reply to this save.
        saveAppId = msg.getAppId();
        mMainActivity.sendMessage(msg, this);
    }

    /**
     * Read-only state requested by the caller, paired with the state last applied to the controls.
     */
    private boolean isControlElementReadOnly = false;
    private boolean internalIsControlElementReadOnly = false;

    @Override
    public void setControlElementReadOnlyState(boolean isControlElementReadOnly) {
        this.isControlElementReadOnly = isControlElementReadOnly;
        // While the user is editing or a change is unsaved, applying is deferred; messageReceived
        // calls updateReadOnlyState once an update goes through.
        if (valueChanged || valueChanging) {
            return;
        }
        updateReadOnlyState();
        internalIsControlElementReadOnly = this.isControlElementReadOnly;
    }

    @Override
    public boolean isControlElementReadOnly() {
        return this.isControlElementReadOnly;
    }

    private void updateReadOnlyState() {
        // Re-evaluates the child views only when the requested state differs from the one last
        // applied.
        if (isControlElementReadOnly != internalIsControlElementReadOnly) {
            evaluateEnabled();
            internalIsControlElementReadOnly = isControlElementReadOnly;
        }
    }
}
