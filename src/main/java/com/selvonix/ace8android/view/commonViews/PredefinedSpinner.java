/*
 * Spinner whose options come from a string like "Low{1},High{2}", shown by title and stored as
 * integers. parseValues turns the string into an ordered title-to-number map. setValues fills an
 * ArrayAdapter with the titles and builds the reverse number-to-title map, and the getters and
 * setSelectionBy methods translate between the selection and those maps. initAdapter builds the
 * adapter from optional spinner and dropdown layouts and an optional gravity, and installs it
 * through setAdapterInternal because the public setAdapter always throws. Values, separator,
 * layouts and gravity can come from XML attributes, which are read before setup builds the first
 * adapter.
 */
package com.selvonix.ace8android.view.commonViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple wrapper to help creating list of single selectable options that are saved as numbers.
 */

public class PredefinedSpinner extends CustomSpinner {

    private static final String DEFAULT_SEPARATOR = ",";

    /**
     * Raw option string last passed to setValues; getValues returns it unchanged.
     */
    private String values;
    /**
     * Passed to String.split, so it is a regular expression: "," works as is, but a character such
     * as "|" would need escaping.
     */
    private String separator = DEFAULT_SEPARATOR;

    /**
     * Both maps are rebuilt by setValues. Titles are unique keys here; numbers need not be, and
     * when two titles share a number displayValueMap keeps the later title.
     */
    private Map<String, Integer> valueMap; // display value to value map
    private Map<Integer, String> displayValueMap; // value to display value map
    private ArrayAdapter<String> spinnerAdapter; // Adapter we are using

    /**
     * -1 means no layout given; initAdapter then falls back to
     * android.R.layout.simple_spinner_item.
     */
    private int spinnerLayout = -1;
    private int dropDownLayout = -1;
    /**
     * Applied to row text only when neither layout is set, since only that fallback adapter
     * overrides getView and getDropDownView.
     */
    private int gravity = Gravity.NO_GRAVITY;

    public PredefinedSpinner(Context context) {
        super(context);
        setup();
    }

    public PredefinedSpinner(Context context, int mode) {
        super(context, mode);
        setup();
    }

    public PredefinedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before setup so that XML layouts, gravity and values shape the first
        // adapter; constructors without attributes start with an empty default adapter.
        readAttributeSet(attrs);
        setup();
    }

    public PredefinedSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributeSet(attrs);
        setup();
    }

    public PredefinedSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributeSet(attrs);
        setup();
    }

    private void readAttributeSet(AttributeSet attrs) {

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PredefinedSpinner);
        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.PredefinedSpinner_separator:
                    separator = typedArray.getString(attr);
                    break;
                case R.styleable.PredefinedSpinner_values:
                    values = typedArray.getString(attr);
                    break;
                case R.styleable.PredefinedSpinner_spinnerLayout:
                    spinnerLayout = typedArray.getResourceId(attr, -1);
                    break;
                case R.styleable.PredefinedSpinner_dropDownLayout:
                    dropDownLayout = typedArray.getResourceId(attr, -1);
                    break;
                case R.styleable.PredefinedSpinner_alignGravity:
                    gravity = typedArray.getInteger(attr, Gravity.NO_GRAVITY);
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();
    }

    private void setup() {
        initAdapter();
        if (values != null) {
            // If attribute was defined use this
            setValues(values);
        }
    }

    /**
     * Replaces the adapter entirely, dropping its items, so setValues has to run afterwards to
     * refill it.
     */
    private void initAdapter() {
        // Init adapter based on values
        if (spinnerLayout != -1 && dropDownLayout != -1) {
            spinnerAdapter = new ArrayAdapter<>(getContext(), spinnerLayout);
            spinnerAdapter.setDropDownViewResource(dropDownLayout);
        } else if (spinnerLayout != -1) {
            spinnerAdapter = new ArrayAdapter<>(getContext(), spinnerLayout);
        } else if (dropDownLayout != -1) {
            // A dropdown layout alone keeps the platform item layout for the closed spinner.
            spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
            spinnerAdapter.setDropDownViewResource(dropDownLayout);
        } else {
            spinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item) {

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    // ArrayAdapter builds the row first, and gravity is applied only when that row
                    // is a TextView.
                    View dropDownRow = super.getDropDownView(position, convertView, parent);
                    if(gravity != Gravity.NO_GRAVITY && dropDownRow instanceof TextView) {
                        ((TextView)dropDownRow).setGravity(gravity);
                    }

                    return dropDownRow;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);
                    if(gravity != Gravity.NO_GRAVITY && view instanceof TextView) {
                        ((TextView)view).setGravity(gravity);
                    }

                    return view;
                }
            };
        }

        // Installed through setAdapterInternal because this class's setAdapter override always
        // throws.
        setAdapterInternal(spinnerAdapter);
    }

    private void setAdapterInternal(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    protected void onPreview() {
    }

    @Override
    public final void setAdapter(SpinnerAdapter adapter) {
        // An outside adapter would leave valueMap and displayValueMap out of step with the listed
        // items.
        throw new UnsupportedOperationException("Setting adapter explicitly is not allowed, call setValues or set values in XML instead");
    }

    public String getValues() {
        return values;
    }

    /**
     * Null or unchanged layout arguments keep the current adapter; a changed layout rebuilds it,
     * and passing null values then leaves the new adapter empty.
     */
    public void setValues(String values, String separator, Integer spinnerLayout, Integer dropDownLayout) {
        boolean needsInit = false;
        // A new separator only affects parsing, so it never forces a rebuild.
        if (separator != null && !separator.equals(this.separator)) {
            this.separator = separator;
        }
        if (spinnerAdapter == null) {
            // No adapter yet so need to create it
            needsInit = true;
        }
        // Comparing an Integer with an int unboxes it, so equal ids compare by value.
        if (spinnerLayout != null && spinnerLayout != this.spinnerLayout) {
            this.spinnerLayout = spinnerLayout;
            needsInit = true;
        }
        if (dropDownLayout != null && dropDownLayout != this.dropDownLayout) {
            this.dropDownLayout = dropDownLayout;
            needsInit = true;
        }
        if (needsInit) {
            initAdapter();
        }
        if (values != null) {
            setValues(values);
        }
    }

    /**
     * Set values for spinner
     * Format: title1{value1},title2{value2}
     *
     * @param values
     */
    public void setValues(String values) {
        // Stored before parsing; if parseValues throws, the maps and adapter keep their previous
        // contents while this field already holds the new string.
        this.values = values;
        // Parse value list into map
        valueMap = parseValues(values);
        displayValueMap = new LinkedHashMap<>();
        spinnerAdapter.clear();
        for (Map.Entry<String, Integer> entry : valueMap.entrySet()) {
            // When numbers repeat, a later title overwrites an earlier one here, so
            // setSelectionByValue picks the last title for a number.
            displayValueMap.put(entry.getValue(), entry.getKey());
            spinnerAdapter.add(entry.getKey());
        }
        spinnerAdapter.notifyDataSetChanged();
    }

    private Map<String, Integer> parseValues(String values) {
        Map<String, Integer> valueMap = new LinkedHashMap<>();
        // Format: title1{value1},title2{value2}
        String[] list = values.split(separator);
        try {
            for (String item : list) {
                // Example: "Low{1}, High{2}" splits into "Low{1}" and " High{2}", giving Low to 1
                // and High to 2 after trimming; in "A{1}{2}" only the part after the first brace
                // is used.
                String[] valuesWrapped = item.split("\\{");
                if (valuesWrapped.length < 2) {
                    throw new IllegalArgumentException("Each value must define title and actual value in format 'title{value}'");
                } else {
                    // A repeated title replaces the earlier number but keeps its first position in
                    // the LinkedHashMap.
                    valueMap.put(valuesWrapped[0].trim(), Integer.valueOf(valuesWrapped[1].replace("}", "").trim()));
                }
            }
        } catch (NumberFormatException ex) {
            // Don't allow non-number values here
            throw new IllegalArgumentException("Value must be number", ex);
        }
        return valueMap;
    }

    /**
     * Get currently selected display value from box
     *
     * @return
     */
    public String getSelectedDisplayValue() {
        return ObjectConvertUtils.convertInstanceOfObject(getSelectedItem(), String.class);
    }

    /**
     * Get value for currently selected item
     *
     * @return
     */
    public Integer getSelectedValue() {
        String displayName = getSelectedDisplayValue();
        if (displayName != null) {
            // Maps the selected title back through valueMap; titles are unique keys, so the lookup
            // has one answer.
            return valueMap.get(displayName);
        }
        return null;
    }

    /**
     * Set spinner value by display name. Setting by name because spinner name is always unique whereas value is not.
     * Use from code logic if want to control value manually. Uses setSelectionEx to update value sending flags
     *
     * @param displayValue
     */
    public void setSelectionByDisplayValue(String displayValue) {
        // ArrayAdapter.getPosition returns -1 for a title not in the list, and such titles are
        // ignored.
        int pos = spinnerAdapter.getPosition(displayValue);
        if (pos != -1) {
            setSelectionEx(pos, true);
        }
    }

    /**
     * Set spinner current value based on invisible list value
     * Use from code logic if want to control value manually. Uses setSelectionEx to update value sending flags
     *
     * @param value
     */
    public void setSelectionByValue(int value) {
        // Numbers not in the list are ignored and leave the selection unchanged.
        String displayValue = displayValueMap.get(value);
        if (displayValue != null) {
            // Display name selection
            setSelectionByDisplayValue(displayValue);
        }
    }
}
