/*
 * Shows one checkbox that sets RPC to enabled (1) or standby (2) and keeps it in step with the
 * device through MainActivity. sendMessage() requests the current state and saveValue() writes the
 * checkbox state, and each stores the app id of its request. messageReceived() uses those ids to
 * tell a save reply from a read reply. rpcState holds the last state read or saved, starting at
 * standby. The checkbox may differ from it while an edit is unsaved, until resetChanged() puts it
 * back, and the OnirpcStateChange listener hears only of changes to rpcState.
 */
package com.selvonix.ace8android.view.retPathViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Retpath RPC settings.
 */
public class RetRPCSettingView extends LinearLayout implements AdjustmentElement {

    /** CheckBox for checking / unchecking if rpc is enabled or not. Used in on/off program. */
    private CheckBox rpcEnabledCheckBox;

    /**
     * Reports checkbox clicks to the SaveValueChangedListener.
     */
    private final SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
    /**
     * valueChanged marks an unsaved edit and valueChanging an edit in progress. While either is
     * set, read replies do not overwrite the checkbox.
     */
    private boolean valueChanged = false;
    private boolean valueChanging = false;

    /** App ids of expected responses. */
    private Integer saveAppId = -1;
    /**
     * Both ids start at -1, meaning no request is pending, and each goes back to -1 when its reply
     * arrives.
     */
    private Integer readAppId = saveAppId;

    /** Interface for ON OFF status update */
    private OnirpcStateChange irpcSateChangeListener;

    /** Keys to check for saving and reading relevant datamodel values. */
    private final String RPC_ENABLED_STATUS = "RPC_ENABLED_STATUS";
    /**
     * Message names passed to MainActivity.createMessage for reading and writing the state.
     */
    private final String readMessageName = "rpc_enabled_read";
    private final String saveMessageName = "rpc_enabled_save";

    private MainActivity mainActivity;

    /**
     * Values sent and received under the RPC_ENABLED_STATUS key.
     */
    private final int RPC_ENABLED = 1;    // Enabled
    private final int RPC_DISABLED = 2;   // Standby

    // Initial state is standby.
    private int rpcState = RPC_DISABLED;


    public RetRPCSettingView(final Context context) {
        super(context);
        // saveValue(), sendMessage() and messageReceived() use mainActivity without a null check,
        // so the view needs a MainActivity context.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
        setup();
    }

    public RetRPCSettingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
        setup();
    }

    private void setup() {
        // Inflate layout for later usage.
        inflate(this.getContext(), R.layout.view_rpc_setting_view, this);
        // Turn container visible
        View rpcConfigContainer = findViewById(R.id.rpc_enabling_background);
        rpcConfigContainer.setVisibility(VISIBLE);

        // Sets up the checkbox and its functionality.
        rpcEnabledCheckBox = (CheckBox)findViewById(R.id.checkbox_RPC);

        //Clicking view or checkbox will actually run full onClickListeners.
        View rpcContainer = findViewById(R.id.rpc_enabling_container);
        // Forwards container clicks to the checkbox, so both toggle it and run its listener.
        rpcContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rpcEnabledCheckBox.performClick(); //Run same logic as checkbox
            }
        });

        rpcEnabledCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click reports a change and enables saving. The new checkbox state is sent
                // only when saveValue() runs.
                saveValueChangedSupport.fire(true);
                saveValueChangedSupport.setEnabled( true );
            }
        });
    }

    /**
     * Has to be triggered, so saving is started. For example press SAVE button.
     */
    @Override
    public void saveValue() {

        // Nothing is sent unless onValueChange() has marked an edit.
        if (!valueChanged) {
            return;
        }

        Map<String, Object> params = new HashMap<>();

        // A checked box is sent as 1 (enabled) and an unchecked box as 2 (standby).
        if (rpcEnabledCheckBox.isChecked()) {
            params.put(RPC_ENABLED_STATUS, RPC_ENABLED);
        } else {
            params.put(RPC_ENABLED_STATUS, RPC_DISABLED);
        }

        EMSMessage msgSave = mainActivity.createMessage(saveMessageName, params);
        if (msgSave != null) {
            // Stored so messageReceived() can recognise the reply as the save result.
            saveAppId = msgSave.getAppId();
            mainActivity.sendMessage(msgSave, this);
        }
        else {
            // message creation failed
            valueChanged = false;
        }
    }

    /**
     * Has to be triggered, so reading of values is started. (Easy way: use onCreate)
     */
    @Override
    public void sendMessage() {
        EMSMessage msgRead = mainActivity.createMessage(readMessageName);
        if (msgRead != null) {
            readAppId = msgRead.getAppId();
            mainActivity.sendMessage(msgRead, this);
        }
    }

    @Override
    public void messageReceived(final EMSMessage message) {
        // Save replies are handled first. On success rpcState takes the checkbox state and the
        // listener hears of any change; on failure rpcState keeps its old value. Either way the
        // pending save and the changed flag are cleared.
        if (message.getAppId() == saveAppId.intValue()) {
            // must be related to save message
            if (MessageHelper.isMessageOk(message)) {
                int savedState = rpcEnabledCheckBox.isChecked() ? RPC_ENABLED : RPC_DISABLED;
                if (savedState != rpcState) {
                    rpcState = savedState;
                    if (irpcSateChangeListener != null) {
                        irpcSateChangeListener.onirpcStateChange(savedState == RPC_ENABLED);
                    }
                }
            }
            saveAppId = -1;
            valueChanged = false;
            return;
        } else if (!MessageHelper.isMessageOk(message)) {
            return;
        }

        final Map<String, Object> parsedMessage = this.mainActivity.parseMessage(message);
        if(parsedMessage == null) return;

        // Check if it was a reading of values
        if (message.getAppId() == this.readAppId.intValue()) {
            if (valueChanging || valueChanged) {
                // Not overwrite edited value if user changing or already changed value.
            }
            else {

                Object rpcStatusObject = parsedMessage.get(RPC_ENABLED_STATUS);

                if (rpcStatusObject != null) { //1 is enabled, any other value is treated as standby

                    // The status must arrive as a numeric String; a value of another type, or text
                    // that is not a number, throws here.
                    Integer rpcStatus = Integer.valueOf((String) rpcStatusObject);

                    boolean enableRpcOn = false;
                    boolean rpcStatusChanged = false;
                    // With rpcState 2 and a reply of 1, the box is checked, rpcState becomes 1 and
                    // the listener gets true. A reply of 1 while rpcState is already 1 only
                    // re-checks the box.
                    if (rpcStatus == 1) {
                        if(rpcState != RPC_ENABLED) {
                            enableRpcOn = true;
                            rpcStatusChanged = true;
                        }
                        rpcState = RPC_ENABLED;
                        rpcEnabledCheckBox.setChecked(true);
                    } else if (rpcStatus == 2) {
                        if(rpcState != RPC_DISABLED) {
                            enableRpcOn = false;
                            rpcStatusChanged = true;
                        }
                        rpcState = RPC_DISABLED;
                        rpcEnabledCheckBox.setChecked(false);
                    } else {
                        if(rpcState != RPC_DISABLED) {
                            enableRpcOn = false;
                            rpcStatusChanged = true; //Undefined values fall back to standby and notify it (false).
                        }
                        rpcState = RPC_DISABLED;
                        rpcEnabledCheckBox.setChecked(false);
                    }
                    // The listener is called only on a transition, not on every read.
                    if(rpcStatusChanged && irpcSateChangeListener != null) {
                        irpcSateChangeListener.onirpcStateChange(enableRpcOn);
                    }
                }
            }
            // Cleared even when the reply was skipped because of an edit, so the read is no longer
            // pending.
            readAppId = -1;
        }
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener){
        saveValueChangedSupport.setListener(listener);
    }

    @Override
    public void onValueChange(){
        // Marks the edit as finished and waiting to be saved.
        valueChanged = true;
        valueChanging = false;
    }

    @Override
    public void setValueChanging(boolean valueChanging) {
        this.valueChanging = valueChanging;
    }

    @Override
    public void resetChanged(){
        // Discards the unsaved edit by clearing both flags and setting the checkbox back to
        // rpcState.
        valueChanged = false;
        valueChanging = false;
        if (rpcState == RPC_ENABLED) {
            rpcEnabledCheckBox.setChecked(true);
        } else {
            rpcEnabledCheckBox.setChecked(false);
        }
    }

    /*************************************
     *
     * Setters
     *
     *************************************/
    public void setirpcStateChangeListener(OnirpcStateChange irpcSateChangeListener) {
        this.irpcSateChangeListener = irpcSateChangeListener;
    }
}
