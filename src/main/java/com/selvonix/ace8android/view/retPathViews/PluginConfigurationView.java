/*
 * A custom Android view that lets the user pick a return-path plugin usage from a spinner and
 * shows the plugin's status text, exchanging EMS messages through MainActivity. sendMessage
 * requests the configuration and remembers that request's app id. messageReceived matches each
 * reply by app id: it either ends a pending save or applies the status and usage to the UI, unless
 * the user is editing. Spinner selections update pluginUsage and fire the save-changed support.
 * saveValue then sends the chosen usage under saveMessageName.
 */
package com.selvonix.ace8android.view.retPathViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.RetPluginUsage;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.view.commonViews.CustomSpinner;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;
import java.util.Map;

public class PluginConfigurationView  extends LinearLayout implements AdjustmentElement {

    /**
     * Disabled before each programmatic selection and re-enabled inside onItemSelected right after
     * fire, so the fire for that selection runs while disabled.
     */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);

    private static final String STATUS_PARAM = "PLUG_STATUS";
    private static final String USAGE_PARAM = "PLUG_USAGE";

    private CustomSpinner pluginTypeSpinner;
    private TextView pluginStatusView;
    private TextView pluginTitle;
    private View textContainer;
    private ArrayAdapter<CharSequence> spinnerAdapter;
    private RetPluginUsage pluginUsage;
    private ValueIndexedEnum pluginStatus;

    private boolean valueChanged = false;
    private boolean valueChanging = false;
    /**
     * App ids of the outstanding configuration request and save request; -1 means none is pending.
     */
    private Integer pluginConfAppId = -1;
    private Integer saveAppId = -1;
    private MainActivity mainActivity;
    private boolean initialSetup = true;
    private boolean isMultiLine = false;

    private String messageName = "return_path_plugin_configuration";
    private String saveMessageName = "plugin_usage_save";

    private boolean hideTitle = false;
    private boolean mirrorView = false;


    public PluginConfigurationView(Context context) {
        super(context);
        // Placeholder adapter; setup replaces it via setupSpinner before it is ever attached to
        // the spinner.
        spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_style_selvonix_dp);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
        setup();
    }

    public PluginConfigurationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_style_selvonix_dp);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
        // Must run before setup, because setup reads hideTitle and mirrorView to decide title
        // visibility and child order.
        readAttributeSet(attrs);
        setup();
    }

    private void readAttributeSet(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PluginConfigurationView);
        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = typedArray.getIndex(i);
            switch (attr)
            {
                case R.styleable.PluginConfigurationView_MessageName:
                    messageName = typedArray.getString(attr);
                    break;
                case R.styleable.PluginConfigurationView_SaveMessageName:
                    saveMessageName = typedArray.getString(attr);
                    break;
                case R.styleable.PluginConfigurationView_HideTitle:
                    // The index comes from getIndex, so the attribute is present and its own value
                    // wins; the default only covers an unreadable value.
                    hideTitle = typedArray.getBoolean(attr, true);
                    break;
                case R.styleable.PluginConfigurationView_MirrorView:
                    mirrorView = typedArray.getBoolean(attr, false);
                    break;
            }
        }
        typedArray.recycle();
    }

    private void setup() {
        inflate(getContext(), R.layout.view_plugin_configuration_view, this);

        this.textContainer = findViewById(R.id.textContainer);
        pluginTypeSpinner = (CustomSpinner) findViewById(R.id.settingsSpinner);
        pluginStatusView = (TextView) findViewById(R.id.text_view);
        pluginTitle = (TextView) findViewById(R.id.titleView);

        // Tapping the text area opens the spinner's dropdown, so the whole row acts as one
        // control.
        textContainer.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pluginTypeSpinner.performClick();
                }
            });

        saveValueChangedSupport.setEnabled(false);

        pluginTypeSpinner.setOnItemSelectedExListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position -1 means no item, so pluginUsage keeps its last value instead of
                    // parsing a missing selection.
                    if(i != -1) {
                        pluginUsage = RetPluginUsage.getFromString(pluginTypeSpinner.getSelectedItem().toString());
                    }
                    saveValueChangedSupport.fire(true);
                    saveValueChangedSupport.setEnabled(true);
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    valueChanging = false;
                }
            }
        );

        // setupSpinner reads isMultiLine here, at construction time, where it still holds its
        // initial false.
        setupSpinner();

        if (!hideTitle) {
            showTitle(true);
        }

        if (mirrorView) {
            setMirrorView(true);
        }
    }

    public void setMirrorView(boolean state) {
        mirrorView = state;

        // Reorders by detaching every direct child and re-adding only the text container and
        // spinner; true puts the text first.
        this.removeAllViews();

        if (state) {
            this.addView(textContainer);
            this.addView(pluginTypeSpinner);
        }
        else {
            this.addView(pluginTypeSpinner);
            this.addView(textContainer);
        }
    }

    public void showTitle(boolean state) {
        pluginTitle.setVisibility(state ? VISIBLE : GONE);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pluginStatusView.getLayoutParams();
        // Passing 0 drops the CENTER_VERTICAL rule, so the status sits below a visible title. When
        // the title is hidden the status is centred instead.
        lp.addRule(RelativeLayout.CENTER_VERTICAL, state ? 0 : RelativeLayout.TRUE);
        pluginStatusView.setLayoutParams(lp);
    }

    @Override
    public void sendMessage() {
        // createMessage may return null; then nothing is sent and pluginConfAppId keeps its
        // previous value.
        EMSMessage m = mainActivity.createMessage(messageName);
        if (m != null) {
            pluginConfAppId = m.getAppId();
            mainActivity.sendMessage(m, this);
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // Reply to a pending save request
        if (message.getAppId() == saveAppId) {
            saveAppId = -1;
            valueChanged = false;
            return;
        }
        if(!MessageHelper.isMessageOk(message)) return;
        Map<String, Object> valuesMap = mainActivity.parseMessage(message);
        if (valuesMap == null) return;

        if (message.getAppId() == pluginConfAppId) {
            // Skips the update while the user is editing or has an unsaved change, so a reply
            // cannot overwrite their choice; the request id is still cleared.
            if (!valueChanging && !valueChanged) {
                handlePluginStatus(valuesMap.get(STATUS_PARAM));
                setValue((RetPluginUsage) valuesMap.get(USAGE_PARAM));
            }
            pluginConfAppId = -1;
        }
    }

    /**
     * A non-null status that is not a ValueIndexedEnum leaves the previously shown status
     * unchanged.
     */
    private void handlePluginStatus(Object param) {
        if (param == null) return;

        if (param instanceof ValueIndexedEnum) {
            pluginStatus = (ValueIndexedEnum) param;
        }

        if (pluginStatus != null) {
            pluginStatusView.setText(pluginStatus.toString());
        }
    }

    private void setValue(RetPluginUsage retPluginUsage) {
        if (retPluginUsage == null) return;

        pluginUsage = retPluginUsage;
        // Looks the usage up by its display string. UNDEFINED is never added to the adapter, so it
        // yields -1: pluginUsage is updated but the spinner is not moved.
        int position = spinnerAdapter.getPosition(retPluginUsage.toString());
        if (position != -1) {
            // Disabled so the selection event caused by this programmatic change does not report a
            // user edit.
            saveValueChangedSupport.setEnabled(false);
            pluginTypeSpinner.setSelection(position);
        }
    }

    private void setupSpinner() {
        // Picks a two-line or one-line item layout; the dropdown layout is the same either way.
        if (isMultiLine) {
            spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_style_selvonix_white_2line);
        } else {
            spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_style_selvonix_white);
        }
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_style_selvonix_white);

        // Every usage except UNDEFINED becomes a spinner entry, in the enum's declaration order.
        for (RetPluginUsage usage : RetPluginUsage.values()) {
            if (usage != RetPluginUsage.UNDEFINED) {
                spinnerAdapter.add(usage.toString());
            }
        }

        this.pluginTypeSpinner.setAdapter(spinnerAdapter);
    }

    public void setMultiLine(boolean state) {
        // Only stores the flag; setupSpinner is the reader that applies it to the adapter layout.
        isMultiLine = state;
    }

    @Override
    public void saveValue() {
        // Sends only after onValueChange has marked a change; the usage's enumeration value is
        // sent as a short under the key "data".
        if (!valueChanged) return;

        Map<String, Object> valuesMap = new HashMap<>();
        valuesMap.put("data", (short)pluginUsage.enumerationValue());

        EMSMessage m = mainActivity.createMessage(saveMessageName, valuesMap);
        if (m != null) {
            // valueChanged stays true until messageReceived sees the reply with this id.
            saveAppId = m.getAppId();
            mainActivity.sendMessage(m, this);
        } else {
            // Without a message the change is dropped rather than left pending, so later replies
            // can update the view again.
            valueChanged = false;
        }
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        saveValueChangedSupport.setListener(listener);
    }

    @Override
    public void onValueChange() {
        // Marks an unsaved user change and ends the editing state, which blocks incoming
        // configuration from updating the spinner until a save reply or resetChanged.
        valueChanged = true;
        valueChanging = false;
    }

    @Override
    public void setValueChanging(boolean state) {
        this.valueChanging = state;
    }

    @Override
    public void resetChanged() {
        // Clears both flags so the next configuration reply is applied to the view again.
        this.valueChanged = false;
        this.valueChanging = false;
    }

    public void setMessageName(String name) {
        // Takes effect on the next sendMessage; a request already sent is still matched by its
        // stored app id.
        messageName = name;
    }

    public String getMessageName() {
        return messageName;
    }

    public void setSaveMessageName(String name) {
        // Read by saveValue each time, so the new name applies to the next save.
        saveMessageName = name;
    }

    public String getSaveMessageName() {
        return saveMessageName;
    }
}
