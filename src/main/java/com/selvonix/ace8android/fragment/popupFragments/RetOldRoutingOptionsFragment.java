/*
 * Shows the return-path routing mode as a radio group of four modes, reads it from the device and
 * saves a new choice. The initial selection comes from a byte-swapped routingMode argument.
 * Replies to return_path_routing_mode_control carry the plain mode code, which RPRoutingMode maps
 * to a radio id. Checking a radio that differs from the last known mode shows the save item and
 * sets mValueChanged, which stops read replies from overwriting the choice. saveMode keeps the
 * outgoing app id, so the matching reply decides between an error toast and closing the screen.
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

public class RetOldRoutingOptionsFragment extends BaseFragment implements CommunicatingElement, OnBackPressedExtra {

    private RadioGroup radioGroup;
    /**
     * Mode code last read from the device or taken from the argument; the checked radio is
     * compared with it.
     */
    private Integer mLastCheckedMode;
    private Integer mCheckedMode;
    /**
     * App id of the pending save message, or null when no save is waiting.
     */
    private Integer mSaveAppId;

    protected boolean mValueChanging = false;
    /**
     * True while the checked radio differs from mLastCheckedMode; read replies are ignored while
     * it is set.
     */
    protected boolean mValueChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ret_old_routing_options, container, false);

        radioGroup = (RadioGroup) root.findViewById(R.id.rCtrl_radio_group);
        setupUI();
        setHasOptionsMenu(true);

        return root;
    }

    private void setupUI() {
        Bundle args = getArguments();
        if (args != null) {
            // -1 marks a missing argument. Example: an argument of 0 gives 0 >> 8 = 0, plus 4 is
            // 4, which checks separate_manual_mode. Results outside 1 to 4 have no map entry and
            // leave the group unchecked. This check runs before the listener is attached, so it is
            // not counted as a change.
            int byteSwappedMode = args.getInt("routingMode", -1);
            if (byteSwappedMode != -1) {
                // main mode is taken from the high byte, offset by 4
                int mode = byteSwappedMode >> 8;
                mode += 4;
                Integer id = RPRoutingMode.codeValueMap.get(mode);
                if (id != null) {
                    mLastCheckedMode = mode;
                    radioGroup.check(id);
                }
            }
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every check after setup passes through here, including the one made by
                // messageReceived, and recomputes whether there is an unsaved change.
                mCheckedMode = RPRoutingMode.routingModeForRadioIndex(checkedId);
                mSaveMenuItem.setVisible(!mCheckedMode.equals(mLastCheckedMode));
                Log.d("ACEReader", "Checked " + mCheckedMode.toString());
                mValueChanged = !mCheckedMode.equals(mLastCheckedMode);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mode is requested again every time the screen resumes.
        sendMessage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                sendMessage();
                // Clearing the flag lets the reply to this request replace the user's unsaved
                // choice.
                mValueChanged = false;
                break;
            case R.id.action_save:
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveMode();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    public void messageReceived(EMSMessage aMessage) {
        Map<String, Object> messageData = getMainActivity().parseMessage(aMessage);

        // Replies are matched to the save by app id; any other reply is handled as a read.
        if (mSaveAppId != null && mSaveAppId.equals(aMessage.getAppId())) {
            mSaveAppId = null;
            // A refused save keeps the screen open with the choice, so it can be saved again.
            if (!MessageHelper.isMessageOk(aMessage)) {
                Toast.makeText(getActivity(), "Saving mode failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(getActivity(), "Saved mode.", Toast.LENGTH_SHORT).show();
            // mLastCheckedMode is not updated on success; the screen is closed right after.
            mValueChanged = false;

            ((MainActivity) getActivity()).popFragment();
        } else if (!mValueChanged) {
            Log.d("ACEReader", "Routing mode: " + messageData.get("value").toString());
            try {
                // The reply value is the plain mode code, not byte-swapped like the argument. A
                // missing, non-numeric or unknown value ends in the empty catch and leaves the
                // selection as it was.
                int mode = Integer.parseInt(messageData.get("value").toString());
                int id = RPRoutingMode.radioIndexForRoutingMode(mode);
                // mLastCheckedMode is set before check, so the listener, when check fires it,
                // finds the new mode unchanged and keeps the save item hidden.
                mLastCheckedMode = mode;
                radioGroup.check(id);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void sendMessage() {
        EMSMessage emsMessage = getMainActivity().createMessage("return_path_routing_mode_control");
        getMainActivity().sendMessage(emsMessage, this);
    }

    public void saveMode() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("data", (Object)mCheckedMode);
        EMSMessage emsMessage = getMainActivity().createMessage("return_path_routing_mode_control_save", data);

        // The app id is stored before sending, so the reply is recognised even if it arrives
        // during sendMessage.
        mSaveAppId = emsMessage.getAppId();
        getMainActivity().sendMessage(emsMessage, this);
    }

    @Override
    public boolean OnBackPressExit() {
        return true;
    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    /**
     * Four return-path modes with codes 1 to 4 and their radios. The static maps below give the
     * lookup in both directions.
     */
    public enum RPRoutingMode {
        MODE_1(R.id.separate_mode, 0x01),
        MODE_2(R.id.combined_mode, 0x02),
        MODE_3(R.id.separate_automatic_mode, 0x03),
        MODE_4(R.id.separate_manual_mode, 0x04);

        public final int radioId;
        public final int mode;

        RPRoutingMode(int id, int mode) {
            this.radioId = id;
            this.mode = mode;
        }

        private static final HashMap<Integer, Integer> radioValueMap = new HashMap<Integer, Integer>();
        private static final HashMap<Integer, Integer> codeValueMap = new HashMap<Integer, Integer>();

        static {
            for (int i = 0; i < values().length; i++) {
                RPRoutingMode routingMode = values()[i];
                radioValueMap.put(routingMode.radioId, routingMode.mode);
                codeValueMap.put(routingMode.mode, routingMode.radioId);
            }
        }

        /**
         * The map result is unboxed, so an unknown id or code throws NullPointerException.
         */
        public static int routingModeForRadioIndex(int radioIndex) {
            return radioValueMap.get(radioIndex);
        }

        public static int radioIndexForRoutingMode(int mode) {
            return codeValueMap.get(mode);
        }
    }

}
