/*
 * Presents one radio button per title{value} pair, given in XML or through setValues, inside an
 * inflated layout with an optional icon and optional separator lines. Three maps stay in step:
 * title to value, value to title, and title to button. A response to messageName gives a "value".
 * That value is mapped to a title, and the title to a button to check. Saving maps the checked
 * button's text back to its value and sends it under messageName + "_save". messageName, imageSrc,
 * mMainActivity, the edit flags and saveValueChangedSupport come from AbstractAdjustmentView.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.view.AbstractAdjustmentView;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjustmentRadioGroup extends AbstractAdjustmentView {

    private static final Logger logger = LoggerFactory.getLogger(AdjustmentRadioGroup.class);

    private String values;
    /**
     * Built by parseValues in definition order; when a title repeats, the later value wins.
     */
    protected Map<String, String> valueMap; // Format: title-value
    /**
     * Inverse of valueMap; if two titles share a value, the later title wins.
     */
    protected Map<String, String> displayValueMap; // Format: value-title
    private RadioGroup radioGroup;
    private View root;
    private ImageView imageView;
    private boolean showLineBottom = false;
    private boolean showLineTop = false;
    /**
     * Keyed by title, so handleResponse can find a button from a title.
     */
    protected Map<String, RadioButton> valueRadioMap = new LinkedHashMap<>();
    /**
     * Stays 0 until the first save; messageReceived compares incoming app ids with it.
     */
    private int saveMessageId;


    public AdjustmentRadioGroup(Context context) {
        super(context);
        setup();
    }

    public AdjustmentRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeSet(attrs);
        setup();
    }

    public AdjustmentRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeSet(attrs);
        setup();
    }

    protected void readAttributeSet(AttributeSet attrs) {
        // Runs before setup, so setup sees the values, icon and line flags from XML.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdjustmentRadioGroup);
        final int attributeCount = a.getIndexCount();
        int value;
        for (int i = 0; i < attributeCount; i++) {
            value = a.getIndex(i);
            switch (value) {
                case R.styleable.AdjustmentRadioGroup_imageSrc:
                    // Only attributes present in the XML are visited, so imageSrc stays null
                    // without this attribute and setup then hides the icon.
                    imageSrc = a.getResourceId(value, -1);
                    break;
                case R.styleable.AdjustmentRadioGroup_message_name:
                    messageName = a.getString(value);
                    break;
                case R.styleable.AdjustmentRadioGroup_showLineBottom:
                    showLineBottom = a.getBoolean(value, false);
                    break;
                case R.styleable.AdjustmentRadioGroup_showLineTop:
                    showLineTop = a.getBoolean(value, false);
                    break;
                case R.styleable.AdjustmentRadioGroup_values:
                    values = a.getString(value);
                    break;
            }
        }
        a.recycle();
    }

    private void setup() {

        // The layout is inflated into this view; radioGroup must exist before setValues, which
        // builds the buttons inside it.
        root = inflate(getContext(), R.layout.view_property_radio_group, this);
        radioGroup = (RadioGroup) root.findViewById(R.id.radioGroup);
        imageView = (ImageView) root.findViewById(R.id.imageView);
        View bottomLine = root.findViewById(R.id.bottomLine);
        View topLine = root.findViewById(R.id.topLine);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Fires for every checked change; invalidateRadioGroup and handleResponse disable
                // the support while they change the buttons themselves.
                saveValueChangedSupport.fire(true);
            }
        });

        // Applied after the listener is registered; invalidateRadioGroup suppresses its callbacks
        // while it rebuilds.
        if(values != null){
            setValues(values);
        }
        if (imageSrc != null) {
            imageView.setImageResource(imageSrc);
        } else {
            imageView.setVisibility(View.GONE);
        }
        if (showLineBottom) {
            bottomLine.setVisibility(View.VISIBLE);
        }
        if (showLineTop) {
            topLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: "Low{1}, High{2}" splits at the comma into "Low{1}" and " High{2}". Each item
     * splits at "{"; the "}" is removed and both parts are trimmed, giving Low to 1 and High to 2.
     * Titles and values cannot contain commas. An item without "{" throws.
     */
    private Map<String, String> parseValues(String source) {
        Map<String, String> result = new LinkedHashMap<>(); // Need to preserve order for display!
        String[] itemParts = source.split(","); // Split to titledValue array
        String[] fieldParts;
        for (String item : itemParts) {
            fieldParts = item.split("\\{"); // Separate item and title
            if (fieldParts.length < 2)
                throw new IllegalArgumentException("Each value must define title and actual value in format 'title{value}'");
            result.put(fieldParts[0].trim(), fieldParts[1].replace("}", "").trim()); // Value part wrapped in {}

        }

        return result;
    }

    /**
     * Removes old radio buttons and creates new ones based on 'values' definition
     */
    private void invalidateRadioGroup() {
        // Disabled so that removing and adding buttons does not look like a user edit.
        saveValueChangedSupport.setEnabled(false);
        for (Map.Entry<String, RadioButton> item : valueRadioMap.entrySet()) {
            radioGroup.removeView(item.getValue());
        }

        for (Map.Entry<String, String> item : valueMap.entrySet()) {
            RadioButton button = new RadioButton(getContext());
            button.setTextAppearance(getContext(), R.style.AdjustmentViewText);
            button.setText(item.getKey());
            // Buttons are added in valueMap order, which is the order of the definition string.
            radioGroup.addView(button, RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            valueRadioMap.put(item.getKey(), button);
        }
        saveValueChangedSupport.setEnabled(true);
    }

    //====================================================================================================================
    // GETTERS & SETTERS
    //====================================================================================================================

    public String getValues() {
        return values;
    }



    /**
     * Comma separated values in the format title{value}.
     */
    public void setValues(String values) {
        // Needs setup to have run, because the rebuild uses radioGroup.
        this.values = values;
        valueMap = parseValues(values);

        // Reverse mapping of values for easier usage
        displayValueMap = new LinkedHashMap<>();
        // Lets incoming values, which are device values, be mapped to the titles shown on the
        // buttons.
        for (Map.Entry<String, String> item : valueMap.entrySet()) {
            displayValueMap.put(item.getValue(), item.getKey());
        }

        invalidateRadioGroup();
    }

    public Integer getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(Integer imageSrc) {
        this.imageSrc = imageSrc;
        // A null image hides the view and a non-null one makes it visible again.
        if (imageSrc != null) {
            imageView.setImageResource(imageSrc);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }


    //====================================================================================================================
    // OVERRIDE METHODS
    //====================================================================================================================

    @Override
    public void messageReceived(EMSMessage message) {
        // A save response is matched by id and accepted without the status check; it clears both
        // edit flags.
        if (saveMessageId == message.getAppId()) { // Response from save message
            resetChanged();
            return;
        } else if (valueChanged || valueChanging) {
            return; // ignore late messages
        }
        // Without an activity the response cannot be parsed, so it is dropped.
        if (mMainActivity == null) return;
        if(!MessageHelper.isMessageOk(message)){
            return;
        }

        Map<String, Object> dict = mMainActivity.parseMessage(message);
        handleResponse(dict, "value");

    }

    /**
     * Protected so subclasses can pass their own parsed data and field name. The value is cast to
     * String, mapped to a title and then to a button. With "Low{1},High{2}", a received "2" checks
     * the High button, and RadioGroup unchecks the others.
     */
    protected void handleResponse(Map<String, Object> dict, String valueName) {
        if (dict == null) return;
        saveValueChangedSupport.setEnabled(false); // disable callbacks while updating value
        final String value = (String) dict.get(valueName);
        String displayName = null;
        if (value != null) {
            displayName = displayValueMap.get(value);
            if(displayName != null) {
                RadioButton button = valueRadioMap.get(displayName);
                if (button != null) {
                    button.setChecked(true);
                }
            } else {
                logger.debug("No RadioButton for value '{}' available", value);
            }
        }
        saveValueChangedSupport.setEnabled(true);
    }


    @Override
    public void sendMessage() {

        // The request goes out with this as receiver, so the response reaches messageReceived.
        if (mMainActivity != null) {
            EMSMessage messageOut = mMainActivity.createMessage(messageName);
            mMainActivity.sendMessage(messageOut, this);
        }

    }


    @Override
    public void saveValue() {
        // getValueToSave returns null when no button is checked, and then nothing is sent.
        if (mMainActivity != null) {
            String value = getValueToSave();
            if (value != null) {
                Map<String, Object> dict_data = new HashMap<>();
                dict_data.put("data", value);

                EMSMessage messageOut = mMainActivity.createMessage(messageName + "_save", dict_data);
                if (messageOut != null) {
                    // Recorded so that messageReceived treats the matching response as the save
                    // acknowledgement.
                    saveMessageId = messageOut.getAppId();
                    mMainActivity.sendMessage(messageOut);
                }
            }
        }
        // Runs whether or not a message was sent, so later device responses are applied again
        // right away.
        resetChanged();
    }

    private String getValueToSave() {
        // RadioGroup reports -1 when no button is checked.
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId != -1) {
            // The checked button's text is its title, which maps back to the value; for example
            // "High" yields "2".
            RadioButton activeRadio = (RadioButton) root.findViewById(checkedId);
            if (activeRadio != null) {
                return valueMap.get(activeRadio.getText().toString());
            }
        }
        return null;
    }
}
