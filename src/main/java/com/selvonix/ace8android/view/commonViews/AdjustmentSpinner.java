/*
 * Presents titles from a title{value} list in a drop-down and ties the selection to a device
 * setting. A response to messageName gives a "value". That value is mapped to a title and an
 * adapter position, and the spinner selects it. saveValue sends the selected title's value, parsed
 * as a short, under messageName + "_save". Optional text colors apply to the closed view and to
 * the drop-down rows separately. messageName, imageSrc, mMainActivity, the edit flags and
 * saveValueChangedSupport come from AbstractLinearAdjustmentView.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.view.AbstractLinearAdjustmentView;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjustmentSpinner extends AbstractLinearAdjustmentView {

    private static final Logger logger = LoggerFactory.getLogger(AdjustmentSpinner.class);

    private CustomSpinner spinner;
    protected ArrayAdapter<String> spinnerAdapter;
    /**
     * Title to value in definition order; a repeated title keeps the later value.
     */
    protected Map<String, String> valueMap; // Format: title-value
    /**
     * Value to title, used to turn a received value into the title shown in the adapter.
     */
    protected Map<String, String> displayValueMap; // Format: value-title
    private ImageView imageView;

    private View root;
    private String values;
    private boolean showLineBottom = false;
    private boolean showLineTop = false;
    /**
     * 0 means the layout's own color is kept, so a configured fully transparent color is ignored
     * too.
     */
    private int textColor = 0;
    private int secondaryTextColor = 0;


    public AdjustmentSpinner(Context context) {
        super(context);
        setup();
    }

    public AdjustmentSpinner(Context context, AttributeSet attrs){
        super(context, attrs);
        readAttributeSet(attrs);
        setup();
    }

    public AdjustmentSpinner(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        readAttributeSet(attrs);
        setup();
    }

    protected void readAttributeSet(AttributeSet attrs){
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdjustmentSpinner);
        final int attributeCount = a.getIndexCount();
        int value;

        // Only attributes present in the XML are visited, so absent ones keep their defaults.
        for(int i = 0; i < attributeCount; i++){
            value = a.getIndex(i);
            switch(value) {
                case R.styleable.AdjustmentSpinner_message_name:
                    messageName = a.getString(value);
                    break;
                case R.styleable.AdjustmentSpinner_values:
                    values = a.getString(value);
                    break;
                case R.styleable.AdjustmentSpinner_imageSrcSpinner:
                    imageSrc = a.getResourceId(value, -1);
                    break;
                case R.styleable.AdjustmentSpinner_showLineBottom:
                    showLineBottom = a.getBoolean(value, false);
                    break;
                case R.styleable.AdjustmentSpinner_showLineTop:
                    showLineTop = a.getBoolean(value, false);
                    break;
                case R.styleable.AdjustmentSpinner_textColor:
                    textColor = a.getColor(value, 0);
                    break;
                case R.styleable.AdjustmentSpinner_secondaryTextColor:
                    secondaryTextColor = a.getColor(value, 0);
                    break;
            }
        }
        a.recycle();
    }

    private void setup(){
        root = inflate(getContext(), R.layout.view_adjustment_spinner, this);
        spinner = (CustomSpinner) root.findViewById(R.id.spinner);
        imageView = (ImageView) root.findViewById(R.id.imageView);
        final View bottomLine = root.findViewById(R.id.bottomLine);
        final View topLine = root.findViewById(R.id.topLine);

        // Each selection fires the save-changed support; messageReceived disables the support
        // around its own setSelection.
        spinner.setOnItemSelectedExListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                saveValueChangedSupport.fire(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        // Adapter subclass that recolors each row after the standard view is built.
        spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_style_adjustment_spinner_item){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The color is applied only if the row is a TextView.
                if(textColor != 0 && view instanceof TextView) {
                    ((TextView)view).setTextColor(textColor);
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if(secondaryTextColor != 0 && view instanceof TextView) {
                    ((TextView)view).setTextColor(secondaryTextColor);
                }
                return view;
            }
        };
        // The adapter must be attached before setValues, because setValues fills it.
        spinner.setAdapter(spinnerAdapter);


        if(values != null){
            setValues(values);
        }
        if(imageSrc != null){
            imageView.setImageResource(imageSrc);
        } else {
            imageView.setVisibility(View.GONE);
        }
        if(showLineBottom){
            bottomLine.setVisibility(View.VISIBLE);
        }
        if(showLineTop){
            topLine.setVisibility(View.VISIBLE);
        }
    }
    
    public String getValues() {
        return values;
    }

    /**
     * Comma separated values in the format title{value}.
     */
    public void setValues(String values) {
        // A malformed item makes parseValues throw before the adapter is touched. Otherwise the
        // adapter is cleared and refilled in definition order.
        this.values = values;

        valueMap = parseValues(values);
        displayValueMap = new LinkedHashMap<>();
        spinnerAdapter.clear();
        for(Map.Entry<String, String> item : valueMap.entrySet()){
            displayValueMap.put(item.getValue(), item.getKey());
            spinnerAdapter.add(item.getKey());
        }
        spinnerAdapter.notifyDataSetChanged();

    }

    /**
     * Parses items separated by comma. Title and value defined inside braces,
     * so format is titleX{valueX},titleY{valueY}
     */
    private Map<String, String> parseValues(String source) {
        // Example: "Off{0},On{1}" gives Off to 0 and On to 1. Only the text between the first "{"
        // and the next "{" is kept as the value, and any "}" is removed.
        Map<String, String> result = new LinkedHashMap<>(); // Need to preserve order for display!
        String[] itemParts = source.split(","); // Split to titledValue array
        String[] fieldParts;
        for (String item : itemParts) {
            fieldParts = item.split("\\{"); // Separate item and title
            if (fieldParts.length < 2)
                throw new IllegalArgumentException(
                        "Each value must define title and actual value in format 'title{value}'");
            result.put(fieldParts[0].trim(), fieldParts[1].replace("}", "").trim()); // Value part wrapped in {}
        }

        return result;
    }

    @Override
    public void saveValue() {
        // The selected item is a title; it is null when the adapter is empty.
        String selectedItem = (String)spinner.getSelectedItem();
        if(selectedItem != null){

            String value = valueMap.get(selectedItem);
            logger.debug("Saving ({}) Selected item: {}, value: {}", messageName, selectedItem, value);
            // The value must be a decimal number from -32768 to 32767, or Short.valueOf throws;
            // for example "1" is sent as the short 1.
            short shortValue = Short.valueOf(value);
            Map<String, Object> dict_data = new HashMap<String, Object>();
            dict_data.put("data", shortValue);
            EMSMessage messageOut = mMainActivity.createMessage(messageName + "_save", dict_data);
            if(messageOut != null) {
                // No receiver is given and no id is kept, so the save is not acknowledged here and
                // the edit flags are not cleared by this method.
                mMainActivity.sendMessage(messageOut);
            }
        }
    }

    @Override
    public void sendMessage() {
        EMSMessage messageOut = mMainActivity.createMessage(messageName);
        if(messageOut != null) {
            // Passing this routes the response to messageReceived.
            mMainActivity.sendMessage(messageOut, this);
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // Responses with a bad status or that cannot be parsed are dropped first; late responses
        // are dropped next.
        if(!MessageHelper.isMessageOk(message)){
            return;
        }
        Map<String, Object> dict = mMainActivity.parseMessage(message);
        if(dict == null) return;

        if(valueChanged || valueChanging) {
            return; // ignore late messages
        }

        saveValueChangedSupport.setEnabled(false);
        String value = (String)dict.get("value");
        // A missing or unknown value gives a null title, and the selection stays as it is.
        String item = displayValueMap.get(value);
        logger.debug("Received ({}) Selected item: {}, value: {}", messageName, item, value);
        if(item != null){
            // getPosition returns -1 when the title is not in the adapter.
            final int position = spinnerAdapter.getPosition(item);
            if(position != - 1){
                spinner.setSelection(position); // Update selection
            }
        }
        saveValueChangedSupport.setEnabled(true);
    }

}
