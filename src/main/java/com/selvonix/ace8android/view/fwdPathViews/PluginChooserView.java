/*
 * Shows and edits a forward-path plugin setting as a spinner holding "Disabled" plus plugin types,
 * or as a status text when no plugin type can be chosen. sendMessage requests the plugin
 * configuration and the plugin type. messageReceived matches each reply by its app id, fills in
 * status, bypass and type, and rebuilds the spinner list when the reported type needs that. A user
 * pick sets bypass and type and fires the save-changed listener, and saveValue then sends the
 * bypass and, for ordinary types, the type. mValueChanging and mValueChanged keep incoming replies
 * from overwriting an edit that is in progress or not yet saved.
 */
package com.selvonix.ace8android.view.fwdPathViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.PluginBypass;
import com.selvonix.ace8android.communication.enums.PluginStatus;
import com.selvonix.ace8android.communication.enums.PluginStatusEx;
import com.selvonix.ace8android.communication.enums.PluginType;
import com.selvonix.ace8android.communication.enums.PluginTypeEx;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.view.commonViews.CustomSpinner;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;
import java.util.Map;

public class PluginChooserView extends LinearLayout implements AdjustmentElement{

    /**
     * App ids of the pending requests, with -1 meaning nothing is awaited; messageReceived
     * compares each reply against these.
     */
    private Integer mPluginConfAppId = -1;
    private Integer mPluginTypeAppId = -1;
    /**
     * Ids of the bypass save and the type save; mValueChanged is cleared only once both are back
     * to -1.
     */
    private Integer mSaveAppId = -1;
    private Integer mSaveAppId2 = -1;
    private ArrayAdapter<CharSequence> mSpinnerAdapter;

    /**
     * Holds either a PluginType or a PluginTypeEx depending on the messaging style, so it is typed
     * by their shared ValueIndexedEnum.
     */
    private ValueIndexedEnum pluginType;
    private PluginBypass pluginBypass;
    private ValueIndexedEnum pluginStatus;

    /**
     * pluginOk decides in setValue whether the spinner or the status text is shown. isV2Plug is
     * set by invalidateSpinner when the list offers a single v2 type, and toPluginTypeEx uses it
     * to restore the "v2" suffix.
     */
    private boolean pluginOk = false;
    private boolean isV2Plug = false;


    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);

    private CustomSpinner mPluginTypeSpinner;
    private TextView mPluginStatusView;
    /**
     * mValueChanging marks a user interaction, and only then do selections count as edits;
     * mValueChanged stays set from onValueChange until the save replies arrive.
     */
    private boolean mValueChanged = false;
    private boolean mValueChanging = false;
    /**
     * True selects the PluginTypeEx list and lookups, otherwise PluginType is used.
     */
    private boolean bACE = false;
    private MainActivity mMainActivity;

    public PluginChooserView(Context context) {
        super(context);
        // Only a MainActivity context supplies the create, send and parse calls used by the
        // messaging methods.
        if(context instanceof MainActivity){
            mMainActivity = (MainActivity)context;
        }
        setup();
    }

    public PluginChooserView(Context context, AttributeSet attrs){
        super(context, attrs);
        if(context instanceof MainActivity){
            mMainActivity = (MainActivity)context;
        }
        setup();
    }

    private void setup(){
        inflate(getContext(), R.layout.view_plugin_chooser_view, this);
        setBackgroundResource(R.drawable.selvonix_plugin);

        this.mSpinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_style_selvonix_dp);
        mPluginTypeSpinner = findViewById(R.id.settingsSpinner);
        mPluginStatusView = findViewById(R.id.text_view);

        // The messaging style is read once here, so a later change to the setting does not affect
        // an existing view.
        bACE = UISettings.getSettings().getMessageStyle() == UISettings.MessagingStyle.ACE;
        setupSpinner();

        mPluginTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift marks a user edit; returning false lets the spinner still
                // handle the touch and open its dropdown.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    PluginChooserView.this.mValueChanging = true;
                }
                return false;
            }
        });

        mPluginStatusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setValue disables the spinner whenever it shows the status text instead, so the
                // tap then does nothing.
                if(mPluginTypeSpinner.isEnabled()){
                    PluginChooserView.this.mValueChanging = true;
                    mPluginTypeSpinner.performClick();
                }
            }
        });

        mPluginTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                // setSelection calls made by setValue also reach this listener; the mValueChanging
                // check keeps them from counting as edits.
                if(position != -1 && PluginChooserView.this.mValueChanging) {
                    // Position 0 is always "Disabled" because invalidateSpinner adds it first;
                    // picking it forces bypass and leaves pluginType as it was.
                    if (position != 0){
                        //plugin enabled, bypass not forced
                        pluginBypass = PluginBypass.PLUGIN_NO_FORCE;
                        String pluginTypeName = mPluginTypeSpinner.getSelectedItem().toString();
                        if(bACE){
                            // For a v2 plug the list shows the type name without its trailing
                            // "v2", so toPluginTypeEx adds it back before the lookup.
                            pluginType = toPluginTypeEx(pluginTypeName, isV2Plug);
                        } else {
                            pluginType = PluginType.getPluginFromString(pluginTypeName);
                        }

                    } else {
                        //plugin disabled, bypass forced
                        pluginBypass = PluginBypass.PLUGIN_FORCE;
                    }

                    // Tells the listener given to setSaveValueChangedListener that a value was
                    // edited.
                    saveValueChangedSupport.fire(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                PluginChooserView.this.mValueChanging = false;
            }
        });


        mPluginTypeSpinner.setAdapter(mSpinnerAdapter);
    }

    @Override
    public void sendMessage() {

        // Each request's id is stored so messageReceived can tell the replies apart; if
        // createMessage returns null the stored id is left unchanged.
        EMSMessage msg = mMainActivity.createMessage("forward_path_plugin_configuration");
        if(msg != null){
            mPluginConfAppId = msg.getAppId();
            mMainActivity.sendMessage(msg, this);
        }
        msg = mMainActivity.createMessage("forward_path_plugin_type");
        if(msg != null){
            mPluginTypeAppId = msg.getAppId();
            mMainActivity.sendMessage(msg, this);
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {

        // Save acknowledgements are handled first and never parsed. Example: the bypass reply
        // arrives while the type save is still pending, so mSaveAppId becomes -1 but mSaveAppId2
        // is not -1 and mValueChanged stays true.
        if(message.getAppId() == mSaveAppId){
            mSaveAppId = -1;
            if(mSaveAppId2 == -1){
                mValueChanged = false;
            }
            return;
        } else if(message.getAppId() == mSaveAppId2){
            mSaveAppId2 = -1;
            if(mSaveAppId == -1){
                mValueChanged = false;
            }
            return;
        }

        // While an edit is active or unsaved, replies are dropped so device values do not
        // overwrite the user's choice; the request ids stay set.
        if(mValueChanging || mValueChanged){ return; }

        final Map<String, Object> data = mMainActivity.parseMessage(message);
        if(data == null){ return; }

        if(message.getAppId() == mPluginConfAppId){
            setPluginStatus(data.get("PLUG_STATUS"));

            pluginBypass = (PluginBypass)data.get("PLUG_BYPASS");
            // Compared by enumeration value; a forced bypass puts the spinner on "Disabled".
            if(pluginBypass.enumerationValue() == PluginBypass.PLUGIN_FORCE.enumerationValue()){
                //bypass forced: select "Disabled"
                mPluginTypeSpinner.setSelection(0);
            }
            // checkSpinnerValidateNeeded runs before setValue so the list already holds the new
            // type's name when setValue looks up its position.
            if(data.get("PLUG_TYPE") != null) {
                PluginTypeEx pType = (PluginTypeEx) data.get("PLUG_TYPE");
                checkSpinnerValidateNeeded(pType);
                setValue(pType);
            }
            // With the id cleared, a further message carrying the same id is no longer treated as
            // this reply.
            mPluginConfAppId = -1;
        } else if(message.getAppId() == mPluginTypeAppId){
            // This reply carries only a PluginType under "value", so pluginOk and pluginStatus
            // keep their earlier values.
            PluginType pluginType = (PluginType)data.get("value");
            setValue(pluginType);
            mPluginTypeAppId = -1;
        }
    }

    private void setPluginStatus(Object o) {
        if(o == null){
            return;
        }
        if(o instanceof PluginStatus){
            pluginStatus = (PluginStatus)o;
            // An old-style status counts as OK only when its value is above PLUGIN_NOT_INST, while
            // any PluginStatusEx counts as OK; other objects leave both fields unchanged.
            pluginOk = pluginStatus.enumerationValue() > PluginStatus.PLUGIN_NOT_INST.enumerationValue();
        } else if(o instanceof PluginStatusEx){
            pluginStatus = (PluginStatusEx)o;
            pluginOk = true;
        }
    }

    private void setValue(ValueIndexedEnum pType) {
        if(pType == null){
            return;
        }
        this.pluginType = pType;
        // The lookup uses the display string, so a v2 type matches its suffix-less entry; the
        // result is -1 when the name is not listed.
        int spinnerPos = mSpinnerAdapter.getPosition(pluginTypeToString(pluginType));
        if(spinnerPos != -1) {
            // With bypass forced the spinner stays on "Disabled" even though the type is known.
            if (pluginBypass != PluginBypass.PLUGIN_FORCE) {
                mPluginTypeSpinner.setSelection(spinnerPos);
            } else {
                mPluginTypeSpinner.setSelection(0);
            }
        }
        // Three outcomes: plug OK and listed shows the spinner, plug OK but unlisted shows "N/A",
        // and plug not OK shows the status text.
        if(pluginOk) {
            if (spinnerPos != -1) {
                mPluginTypeSpinner.setVisibility(View.VISIBLE);
                mPluginStatusView.setVisibility(View.GONE);
                mPluginTypeSpinner.setEnabled(true);
            } else { // NA
                mPluginTypeSpinner.setVisibility(View.GONE);
                mPluginStatusView.setVisibility(View.VISIBLE);
                mPluginStatusView.setText("N/A");
                mPluginTypeSpinner.setEnabled(false);
            }
        } else {
            mPluginTypeSpinner.setVisibility(View.GONE);
            mPluginStatusView.setVisibility(View.VISIBLE);
            mPluginStatusView.setText(pluginStatus.toString());
            mPluginTypeSpinner.setEnabled(false);
        }

    }


    /**
     * Check if can update spinner list
     */
    private void checkSpinnerValidateNeeded(ValueIndexedEnum pType) {
        if(pType == null) return;
        // A current type of null is compared as Undefined.
        boolean valueChanged = pType.enumerationValue() != (pluginType != null ? pluginType.enumerationValue() : PluginTypeEx.Undefined.enumerationValue());
        // The list is rebuilt when the type changed and either side is Unknown or v2, or whenever
        // no type was set yet. Example: an ordinary current type followed by a reported Unknown
        // rebuilds the list as "Disabled" plus Unknown.
        if(valueChanged && (isUnknown(pType) || isUnknown(pluginType) || isV2AutoRecognizePlug(pType) || isV2AutoRecognizePlug(pluginType)) || pluginType == null){
            // Assigned before invalidateSpinner because the list contents depend on it.
            pluginType = pType;
            invalidateSpinner();
        }
    }

    private boolean isUnknown(ValueIndexedEnum pType) {
        if(pType == null) return false;
        if(pType instanceof PluginTypeEx){
            return ((PluginTypeEx) pType).enumerationValue() == PluginTypeEx.Unknown.enumerationValue();
        }
        return false;
    }

    private boolean isV2AutoRecognizePlug(ValueIndexedEnum pType) {
        if(pType == null) return false;
        if(pType instanceof PluginTypeEx){
            // Relies on value order: every PluginTypeEx at or above TXX258v2's value counts as v2
            // auto-recognized.
            return ((PluginTypeEx) pType).enumerationValue() >= PluginTypeEx.TXX258v2.enumerationValue();
        }
        return false;
    }

    private void setupSpinner() {
        mSpinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_style_selvonix_white);
        mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_style_selvonix_white);
        invalidateSpinner();
    }

    private void invalidateSpinner(){
        mSpinnerAdapter.clear();
        mSpinnerAdapter.add("Disabled");
        // Reset on every rebuild and set again only in the v2 branch.
        isV2Plug = false;

        if(bACE){
            // Unknown yields only "Disabled" and Unknown, a v2 type yields only its own name, and
            // otherwise every PluginTypeEx except Undefined, Unknown and names ending in "v2" is
            // listed by name().
            if(pluginType != null && pluginType.enumerationValue() == PluginTypeEx.Unknown.enumerationValue()){
                mSpinnerAdapter.add(PluginTypeEx.Unknown.toString());
            }else if(isV2AutoRecognizePlug(pluginType)){
                //v2 auto-recognized plugin: only its own type is offered
                isV2Plug = true;
                mSpinnerAdapter.add(pluginTypeToString(pluginType));
            }else {
                for (PluginTypeEx pType : PluginTypeEx.values()) {
                    if (pType != PluginTypeEx.Undefined && pType != PluginTypeEx.Unknown && !(pType.name().endsWith("v2"))) { //skip all V2 plugins
                        mSpinnerAdapter.add(pType.name());
                    }
                }
            }
        } else {
            // The legacy list skips None and Undefined and uses toString.
            for (PluginType pType : PluginType.values()) {
                if (pType != PluginType.None && pType != PluginType.Undefined) {
                    mSpinnerAdapter.add(pType.toString());
                }
            }
        }
        mSpinnerAdapter.notifyDataSetChanged();
    }

    private String pluginTypeToString(ValueIndexedEnum pluginType) {
        String pluginName = pluginType.toString();
        // Only a trailing "v2" is removed, so a name like "Xv2" becomes "X".
        if(pluginName.endsWith("v2")) {
            return pluginName.substring(0, pluginName.length() - 2);
        }
        return pluginName;
    }

    private PluginTypeEx toPluginTypeEx(String pluginTypeName, boolean isV2Plug) {
        // Only names starting with "T" get the suffix; all others are looked up as shown.
        if(isV2Plug && pluginTypeName.startsWith("T")){
            return PluginTypeEx.getPluginFromString(pluginTypeName+"v2");
        }
        return PluginTypeEx.getPluginFromString(pluginTypeName);
    }

    @Override
    public void saveValue() {
        if(!mValueChanged){
            return;
        }

        Map<String, Object> data = new HashMap<>();
        // The bypass value is sent as a short under "data".
        data.put("data", (short)pluginBypass.enumerationValue());
        EMSMessage msg = mMainActivity.createMessage("plugin_bypass_save", data);
        if(msg != null) {
            mSaveAppId = msg.getAppId();
            mMainActivity.sendMessage(msg, this);
        }
        if(pluginType != null){
            // Unknown and v2 types are not written, and mValueChanged is then cleared at once even
            // if the bypass save is still pending; with a null type it waits for the bypass reply.
            if(!isUnknown(pluginType) && !isV2AutoRecognizePlug(pluginType)) {
                data = new HashMap<>();
                data.put("data", (short) pluginType.enumerationValue());
                msg = mMainActivity.createMessage("forward_path_plugin_type_save", data);
                if (msg != null) {
                    mSaveAppId2 = msg.getAppId();
                    mMainActivity.sendMessage(msg, this);
                } else {
                    mValueChanged = false;
                }
            } else {
                mValueChanged = false;
            }
        }
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        saveValueChangedSupport.setListener(listener);
    }

    @Override
    public void onValueChange() {
        // Moves from editing to changed, which keeps incoming replies blocked until the saves are
        // acknowledged.
        this.mValueChanged = true;
        mValueChanging = false;
    }

    @Override
    public void setValueChanging(boolean mValueChanging) {
        this.mValueChanging = mValueChanging;
    }

    @Override
    public void resetChanged() {
        // Clears both flags so incoming replies update the view again.
        mValueChanged = false;
        mValueChanging = false;
    }
}
