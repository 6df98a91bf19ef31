/*
 * Lets the user pick one of eight return-path routing modes, numbered 5 to 12, with radio buttons,
 * and writes the choice back to the device. A starting selection comes from the "routingMode"
 * argument. Each resume then sends a "return_path_routing_mode_control" query, and its reply sets
 * the selection. A click is compared with the last mode the device reported: this decides whether
 * the save item shows and whether the value counts as changed, which stops later replies from
 * overwriting the user's pick. Saving sends the chosen mode and remembers the message's app id,
 * and a successful reply with that id closes the screen.
 */
package com.selvonix.ace8android.fragment.popupFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selvonix.ace8android.Log;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

public class RetRoutingOptionsFragment extends BaseFragment implements CommunicatingElement, OnBackPressedExtra {

    /**
     * Pairs each radio button id with its routing mode number, and the two static maps give
     * lookups in both directions.
     */
    public enum RPRoutingMode {
        MODE_1( R.id.routing_mode5, 5 ),
        MODE_2( R.id.routing_mode6, 6 ),
        MODE_3( R.id.routing_mode7, 7 ),
        MODE_4( R.id.routing_mode8, 8 ),
        MODE_5( R.id.routing_mode9, 9 ),
        MODE_6( R.id.routing_mode10, 10 ),
        MODE_7( R.id.routing_mode11, 11 ),
        MODE_8( R.id.routing_mode12, 12 );

        public final int radioId;
        public final int mode;
        private static final HashMap<Integer, Integer> radioValueMap = new HashMap<>();
        private static final HashMap<Integer, Integer> codeValueMap = new HashMap<>();

        static {
            // Filled once when the enum loads, with one entry per constant in each map, so both
            // maps hold eight entries.
            for (int i = 0; i < values().length; i++) {
                RPRoutingMode mode = values()[i];
                radioValueMap.put(mode.radioId, mode.mode);
                codeValueMap.put(mode.mode, mode.radioId);
            }
        }

        RPRoutingMode( int radioId, int mode ) {
            this.radioId = radioId;
            this.mode = mode;
        }

        /**
         * Looks up the mode for a radio id; an id not in the map yields null, and unboxing that
         * null throws NullPointerException.
         */
        public static int routingModeForRadioIndex(int radioIndex){
            return radioValueMap.get(radioIndex);
        }

        /**
         * Reverse lookup for a mode number; an unmapped number throws in the same way, and
         * messageReceived catches this so the reply is skipped.
         */
        public static int radioIndexForRoutingMode(int mode){
            return codeValueMap.get(mode);
        }

    }

    private RadioGroup radioGroup;
    /**
     * Mode of the button the user last clicked; null until a click happens.
     */
    private Integer mCheckedMode;
    /**
     * Mode last reported by the arguments or by the device, which is the baseline a click is
     * compared against.
     */
    private Integer mLastCheckedMode;
    /**
     * App id of the outstanding save message, or null when no save is waiting for its reply.
     */
    private Integer mSaveAppId;
    protected boolean mValueChanging = false;
    /**
     * True while the user's pick differs from the baseline, and while it is set, query replies
     * cannot replace that pick.
     */
    protected boolean mValueChanged = false;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = inflater.inflate( R.layout.fragment_ret_routing_options, container, false );
        radioGroup = (RadioGroup) root.findViewById( R.id.rCtrl_radio_group );
        setupUI();
        setHasOptionsMenu( true );
        return root;
    }

    private void setupUI() {

        Bundle bundle = this.getArguments();
        if ( bundle != null ) {
            int routingModeInt = bundle.getInt( "routingMode", -1 );
            if ( routingModeInt != -1 ) {
                // For example 0x0203 (515) shifts to 2, and adding 4 gives mode 6, which selects
                // routing_mode6; a result outside 5 to 12 has no button, so nothing is checked.
                int mainModeByte = routingModeInt >> 8; // Drop the lowest byte to get the main mode.
                mainModeByte += 4; // Shift the main mode into the routing mode numbering.
                Integer radioId = RPRoutingMode.codeValueMap.get( mainModeByte );
                if ( radioId != null ) {
                    mLastCheckedMode = mainModeByte;
                    // The listener is registered only below, so this first check does not mark the
                    // value as changed.
                    radioGroup.check( radioId );
                }
            }
        }

        radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( RadioGroup group, int checkedId ) {
                mCheckedMode = RPRoutingMode.routingModeForRadioIndex( checkedId );
                // Choosing the baseline mode again hides the save item and clears the changed
                // flag.
                mSaveMenuItem.setVisible( !mCheckedMode.equals( mLastCheckedMode ) );
                Log.d( "ACEReader", "Checked " + mCheckedMode.toString() );
                mValueChanged = !mCheckedMode.equals( mLastCheckedMode );
            }
        } );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the device for the current mode every time the screen comes back.
        sendMessage();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean returnValue = true;

        switch ( item.getItemId() ) {
            case R.id.action_refresh:
                sendMessage();
                // Clearing the flag lets the refresh reply overwrite the user's unsaved pick.
                mValueChanged = false;
                break;

            case R.id.action_save:
                Toast.makeText( getMainActivity(), "Saving", Toast.LENGTH_LONG ).show();
                saveMode();
                break;

            default:
                returnValue = super.onOptionsItemSelected( item );
                break;
        }

        return returnValue;
    }

    @Override
    public void messageReceived( EMSMessage message ) {
        Map<String, Object> response = getMainActivity().parseMessage( message );
        // A reply whose app id matches the pending save is the answer to that save; any other
        // reply is treated as a mode report.
        if ( mSaveAppId != null && mSaveAppId.equals( message.getAppId() ) ) {
            mSaveAppId = null;
            // A refused save keeps the screen open with the choice, so it can be saved again.
            if ( !MessageHelper.isMessageOk( message ) ) {
                Toast.makeText( this.getActivity(), "Saving mode failed.", Toast.LENGTH_SHORT ).show();
                return;
            }
            Toast.makeText( this.getActivity(), "Saved mode.", Toast.LENGTH_SHORT ).show();
            // Success clears the flag before the screen is popped.
            mValueChanged = false;
            ( (MainActivity) getActivity() ).popFragment();
        } else if ( !mValueChanged ) {
            try {
                Log.d( "ACEReader", "Routing mode: " + response.get( "value" ).toString() );
                int parsedValue = Integer.parseInt( response.get( "value" ).toString() );
                int radioId = RPRoutingMode.radioIndexForRoutingMode( parsedValue );
                // The baseline is set before checking, so the listener sees the new mode equal to
                // it, hides the save item and leaves mValueChanged false.
                mLastCheckedMode = parsedValue;
                radioGroup.check( radioId );
            } catch ( Exception e ) {
                // Unparsable or unknown routing modes are ignored.
            }
        }
    }

    @Override
    public void sendMessage() {
        EMSMessage message = this.getMainActivity().createMessage( "return_path_routing_mode_control" );

        this.getMainActivity().sendMessage( message, this );
    }

    public void saveMode() {
        Map<String, Object> parameters = new HashMap<>();
        // Sends whatever mode was last clicked.
        parameters.put( "data", mCheckedMode );
        EMSMessage message = this.getMainActivity().createMessage( "return_path_routing_mode_control_save", parameters );

        // Stored before sending so that messageReceived can recognise the reply.
        mSaveAppId = message.getAppId();

        this.getMainActivity().sendMessage( message, this );
    }

    @Override
    public boolean OnBackPressExit() {
        return true;
    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }
}
