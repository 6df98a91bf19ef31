/*
 * Shows three device settings for an AC3x10 unit as checkboxes: ALSC adjustment mode, 1 GHz slope
 * and power save. Only the settings the user changed are saved. Replies to the
 * "ac3x10_specific_settings" query are written into the boxes by setValues while change tracking
 * is switched off, so these updates are not taken as edits. User clicks go through
 * changedListener, which flags the box in bChanged and fires the inherited change support.
 * saveValue turns the flagged boxes into an "ac3x10_specific_settings_save" message and records
 * its app id, and the reply with that id shows a toast and closes the screen.
 */
package com.selvonix.ace8android.fragment.popupFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.AdjustmentMode;
import com.selvonix.ace8android.communication.enums.PerformanceMode;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragmentAC3x10 extends BaseAdjustmentFragment implements OnBackPressedExtra {

    private CheckBox chkALSCEnabled;
    private CheckBox chkSlope1GHz;
    private CheckBox chkPowerSave;
    /**
     * App id of the pending save message; -1 means no save is waiting.
     */
    private Integer mSaveAppId = -1;

    /**
     * Names the three checkboxes, and each constant's ordinal indexes bChanged.
     */
    private enum Changed {
        ALSC,
        SLOPE,
        POWERSAVE
    }

    /**
     * One flag per checkbox, set once the user has toggled that box since the last resume or save.
     */
    private boolean[] bChanged = new boolean[Changed.values().length];

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = inflater.inflate( R.layout.fragment_settings_ac3x10, container, false );
        setHasOptionsMenu( true );
        setupUI( root );
        return root;
    }

    @Override
    public void onResume() {
        // Clearing on every resume means only the toggles made during the current visit are saved.
        Arrays.fill( bChanged, false );

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean returnValue = true;

        switch ( item.getItemId() ) {
            case R.id.action_refresh:
                sendMessages( true );

                break;

            case R.id.action_save:
                Toast.makeText( getMainActivity(), "Saving", Toast.LENGTH_LONG ).show();
                saveValues();

                break;

            default:
                returnValue = super.onOptionsItemSelected( item );
        }

        return returnValue;
    }

    private void setupUI( View root ) {
        chkALSCEnabled = (CheckBox) root.findViewById( R.id.checkbox_ALSC );
        chkSlope1GHz = (CheckBox) root.findViewById( R.id.checkbox_SLOPE );
        chkPowerSave = (CheckBox) root.findViewById( R.id.checkbox_powersave );

        // The listener is attached before the argument is applied, so checking ALSC below also
        // passes through changedListener, which records it only if valueChangedSupport is enabled
        // at that moment.
        chkALSCEnabled.setOnCheckedChangeListener( changedListener );
        chkSlope1GHz.setOnCheckedChangeListener( changedListener );
        chkPowerSave.setOnCheckedChangeListener( changedListener );

        Bundle bundle = this.getArguments();
        if ( bundle != null ) {
            int adjInt = bundle.getInt( "adjustmentMode", -1 );
            AdjustmentMode adjustmentMode = AdjustmentMode.getAdjustmentModeFromInt( adjInt );
            if ( adjustmentMode != null ) {
                // Only ALSC is set from the arguments; any other mode leaves the box as the layout
                // defines it.
                if ( adjustmentMode == AdjustmentMode.ALSC ) {
                    chkALSCEnabled.setChecked( true );
                    chkALSCEnabled.setEnabled( true );
                }
            }
        }

    }

    @Override
    public boolean OnBackPressExit() {
        return true;
    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public void sendMessage() {
        EMSMessage message = this.getMainActivity().createMessage( "ac3x10_specific_settings" );

        this.getMainActivity().sendMessage( message, this );
    }

    @Override
    public void messageReceived( EMSMessage message ) {
        // After the save acknowledgement is handled, the method does not return, so the same reply
        // is also parsed and passed to setValues.
        if ( message.getAppId() == mSaveAppId ) {
            mSaveAppId = -1;
            Toast.makeText( this.getActivity(), "Settings saved.", Toast.LENGTH_SHORT ).show();
            ( (MainActivity) getActivity() ).popFragment();
        }
        Map<String, Object> response = getMainActivity().parseMessage( message );
        this.setValues( response );
    }

    private void setValues( Map<String, Object> response ) {
        // A reply is applied only when it parsed to a map and neither mValueChanging nor
        // mValueChanged is set.
        if ( response != null && !mValueChanging && !mValueChanged ) {

            // Stop firing value changed support.
            valueChangedSupport.setEnabled( false );

            // ADJ_MODE arrives already parsed as an AdjustmentMode, and the box is ticked only for
            // ALSC.
            Object val = response.get( "ADJ_MODE" );
            if ( val != null ) {
                AdjustmentMode adjustmentMode = (AdjustmentMode) val;
                chkALSCEnabled.setChecked( adjustmentMode == AdjustmentMode.ALSC );
                chkALSCEnabled.setEnabled( true );
            }

            val = response.get( "SLOPE_1GHZ" );
            if ( val != null ) {
                // SLOPE_1GHZ arrives as a string: "1" ticks the box, any other number clears it,
                // and text that is not a number makes parseInt throw.
                int nValue = Integer.parseInt( (String) val );
                chkSlope1GHz.setChecked( nValue == 1 );
                chkSlope1GHz.setEnabled( true );
            }

            Object val2 = response.get( "POWER_SAVE" );
            // POWER_SAVE is applied only when it is a PerformanceMode, because the instanceof test
            // skips any other type.
            if ( val2 != null && (val2 instanceof PerformanceMode) ) {
                PerformanceMode performanceMode = (PerformanceMode) val2;
                chkPowerSave.setChecked( performanceMode == PerformanceMode.POWERSAVE );
                chkPowerSave.setEnabled( true );
            }

            // Re-enable value changed firing.
            valueChangedSupport.setEnabled( true );
        }
    }

    @Override
    public void saveValue() {
        Map<String, Object> data = new HashMap<String, Object>();

        // Each flagged box adds one entry, so only the settings the user touched appear in the
        // message.
        if ( bChanged[Changed.ALSC.ordinal()] ) {
            data.put( "ADJ_MODE", chkALSCEnabled.isChecked() ? AdjustmentMode.ALSC : AdjustmentMode.MANUAL );
        }
        if ( bChanged[Changed.SLOPE.ordinal()] ) {
            // Slope is encoded as 1 for ticked and 2 for unticked, which matches setValues ticking
            // the box on 1.
            data.put( "SLOPE_1GHZ", chkSlope1GHz.isChecked() ? 1 : 2 );
        }
        if ( bChanged[Changed.POWERSAVE.ordinal()] ) {
            // Ticking power save sends POWERSAVE, and unticking it sends HIGH.
            data.put( "POWER_SAVE", chkPowerSave.isChecked() ? PerformanceMode.POWERSAVE : PerformanceMode.HIGH );
        }

        // With no flags set, nothing is sent and mSaveAppId keeps its previous value.
        if ( data.size() > 0 ) {
            EMSMessage message = getMainActivity().createMessage( "ac3x10_specific_settings_save", data );
            if ( message != null ) {
                mSaveAppId = message.getAppId();
                getMainActivity().sendMessage( message, this );
            }

            // Flags are cleared even when createMessage returns null, so a message that could not
            // be built drops those edits from the next save.
            Arrays.fill( bChanged, false );
        }
    }

    private CompoundButton.OnCheckedChangeListener changedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged( CompoundButton checkBox, boolean isChecked ) {
            // Checks made while valueChangedSupport is disabled, as during setValues, are not
            // counted as edits.
            if ( valueChangedSupport.isEnabled() ) {
                Changed changed = null;
                switch ( checkBox.getId() ) {
                    case R.id.checkbox_powersave:
                        changed = Changed.POWERSAVE;
                        break;
                    case R.id.checkbox_ALSC:
                        changed = Changed.ALSC;
                        break;
                    case R.id.checkbox_SLOPE:
                        changed = Changed.SLOPE;
                        break;
                }

                // An id outside the three boxes leaves changed null, so nothing is flagged or
                // fired.
                if ( changed != null ) {
                    bChanged[changed.ordinal()] = true;
                    valueChangedSupport.fire( true );
                }
            }
        }
    };

}
