/*
 * Shows the forward-path routing mode as a radio group, reads the current mode from the device and
 * saves a new choice. onResume and the refresh action send a forward_path_routing_mode_control
 * request. messageReceived turns the reply's value into a radio id through one of two nested
 * enums, picked by the layout style. Checking a radio that differs from the last known mode shows
 * the save item and sets mValueChanged, which stops later read replies from overwriting the
 * choice. saveMode stores the outgoing message's app id, so only the matching reply counts as the
 * save result, and a successful save closes the screen.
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
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

public class FwdRoutingOptionsFragment extends BaseFragment implements CommunicatingElement, OnBackPressedExtra {

    protected boolean mValueChanging = false;
    /**
     * True while the checked radio differs from the last mode read or saved; while it is true,
     * read replies leave the radio group alone.
     */
    protected boolean mValueChanged = false;
    private View root;
    /**
     * Mode code last read from the device, passed in as an argument or saved; the checked radio is
     * compared with it to decide whether there is anything to save.
     */
    private Integer mLastCheckedMode;
    /**
     * Mode code of the radio the user checked, set only by the change listener and sent by
     * saveMode.
     */
    private Integer mCheckedMode;
    private RadioGroup radioGroup;
    /**
     * App id of the pending save message, or null when no save is waiting.
     */
    private Integer mSaveAppId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_fwd_routing_options, container, false);

        radioGroup = (RadioGroup) root.findViewById(R.id.rCtrl_radio_group);

        // setupUI needs radioGroup found first, because it checks the initial radio and attaches
        // the listener to that group.
        setupUI();
        setHasOptionsMenu(true);
        return root;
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

    private void setupUI() {
        // Layout style 0 uses FPRoutingMode, whose three modes sit on routing_mode5 to
        // routing_mode7, and hides the two automatic radios. Any other style uses
        // FPRoutingModeOld, which has no routing_mode5.
        if(UISettings.getSettings().getLayoutStyleEx() == 0) {
            root.findViewById(R.id.automatic_mode).setVisibility(View.GONE);
            root.findViewById(R.id.full_automatic_mode).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.routing_mode5).setVisibility(View.GONE);
        }
        Bundle args = getArguments();
        if(args != null) {
            // -1 marks a missing argument. Example: code 1 checks routing_mode5 in style 0 but
            // routing_mode6 in any other style.
            int routingMode = args.getInt("routingMode", -1);
            if (routingMode != -1) {
                Integer radioIndex;
                if(UISettings.getSettings().getLayoutStyleEx() == 0) {
                    radioIndex = FPRoutingMode.codeValueMap.get(routingMode);
                } else {
                    radioIndex = FPRoutingModeOld.codeValueMap.get(routingMode);
                }
                // An unknown code gets null from the map and leaves the group unchecked. This
                // check runs before the listener is attached, so it is not counted as a change.
                if (radioIndex != null) {
                    mLastCheckedMode = routingMode;
                    radioGroup.check(radioIndex);
                }
            }
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup passes -1 when its check is cleared, and no mode matches that id.
                if (checkedId != -1) {
                    if (UISettings.getSettings().getLayoutStyleEx() == 0) {
                        mCheckedMode = FPRoutingMode.routingModeForRadioIndex(checkedId);
                    } else {
                        mCheckedMode = FPRoutingModeOld.routingModeForRadioIndex(checkedId);
                    }
                    // Going back to the stored mode hides the save item again. While
                    // mLastCheckedMode is null, every check counts as a change.
                    mSaveMenuItem.setVisible(!mCheckedMode.equals(mLastCheckedMode));
                    Log.d("ACEReader", "Checked " + mCheckedMode.toString());
                    mValueChanged = !mCheckedMode.equals(mLastCheckedMode);
                }
            }
        });
    }

    public void messageReceived(EMSMessage aMessage) {
        Map<String, Object> messageData = getMainActivity().parseMessage(aMessage);

        // Replies are matched to the save by app id; any other reply is handled as a read of the
        // current mode.
        if (mSaveAppId != null && mSaveAppId.equals(aMessage.getAppId())) {
            mSaveAppId = null;
            // A refused save keeps the screen open with the choice, so it can be saved again.
            if (!MessageHelper.isMessageOk(aMessage)) {
                Toast.makeText(getActivity(), "Saving mode failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(getActivity(), "Saved mode.", Toast.LENGTH_SHORT).show();
            // The saved choice becomes the last known mode before the screen is popped.
            mLastCheckedMode = mCheckedMode;
            mValueChanged = false;
            ((MainActivity) getActivity()).popFragment();
        } else if (!mValueChanged) {
            Log.d("ACEReader", "Routing mode: " + messageData.get("value").toString());
            try {
                // A missing or non-numeric value, or a code the active enum lacks (its lookup then
                // unboxes null and throws), ends in the empty catch and leaves the selection as it
                // was.
                int mode = Integer.parseInt(messageData.get("value").toString());
                int id;

                if (UISettings.getSettings().getLayoutStyleEx() == 0){
                    id = FPRoutingMode.radioIndexForRoutingMode(mode);
                } else {
                    id = FPRoutingModeOld.radioIndexForRoutingMode(mode);
                }
                // mLastCheckedMode is set before check, so the listener, when check fires it,
                // finds the new mode equal to it and keeps the save item hidden and mValueChanged
                // false.
                mLastCheckedMode = mode;
                radioGroup.check(id);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void sendMessage() {
        EMSMessage emsMessage = getMainActivity().createMessage("forward_path_routing_mode_control");

        getMainActivity().sendMessage(emsMessage, this);
    }

    public void saveMode() {
        Map<String, Object> data = new HashMap<String, Object>();
        // The chosen mode code is sent under the key data.
        data.put("data", (Object)mCheckedMode);
        EMSMessage emsMessage = getMainActivity().createMessage("forward_path_routing_mode_control_save", data);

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
     * Mode codes 1 to 3 used in layout style 0, each tied to the radio that shows it.
     */
    public enum FPRoutingMode {
        MODE_1(R.id.routing_mode5, 0x01),
        MODE_2(R.id.routing_mode6, 0x02),
        MODE_3(R.id.routing_mode7, 0x03);

        public final int radioId;
        public final int mode;

        FPRoutingMode(int id, int mode) {
            this.radioId = id;
            this.mode = mode;
        }

        /**
         * Both maps are filled once from the constants. radioValueMap maps radio id to mode code,
         * and codeValueMap maps mode code back to radio id. setupUI reads codeValueMap directly,
         * so an unknown code gives null instead of throwing.
         */
        private static final HashMap<Integer, Integer> radioValueMap = new HashMap<Integer, Integer>();
        private static final HashMap<Integer, Integer> codeValueMap = new HashMap<Integer, Integer>();

        static {
            for (int i = 0; i < values().length; i++) {
                FPRoutingMode routingMode = values()[i];
                FwdRoutingOptionsFragment.FPRoutingMode.radioValueMap.put(routingMode.radioId, routingMode.mode);
                FwdRoutingOptionsFragment.FPRoutingMode.codeValueMap.put(routingMode.mode, routingMode.radioId);
            }
        }

        /**
         * The map result is unboxed, so an id with no entry throws NullPointerException, as does
         * an unknown code in radioIndexForRoutingMode.
         */
        public static int routingModeForRadioIndex(int radioIndex) {
            return radioValueMap.get(radioIndex);
        }

        public static int radioIndexForRoutingMode(int mode) {
            return codeValueMap.get(mode);
        }
    }

    /**
     * Mode codes 1 to 4 for the other layout styles. Codes 1 and 2 sit on routing_mode6 and
     * routing_mode7, and codes 3 and 4 sit on the full automatic and automatic radios.
     */
    public enum FPRoutingModeOld {
        MODE_1(R.id.routing_mode6, 0x01),
        MODE_2(R.id.routing_mode7, 0x02),
        MODE_3(R.id.full_automatic_mode, 0x03),
        MODE_4(R.id.automatic_mode, 0x04);

        public final int radioId;
        public final int mode;

        FPRoutingModeOld(int id, int mode) {
            this.radioId = id;
            this.mode = mode;
        }

        /**
         * These are the same two reverse lookups as in FPRoutingMode, built from these four
         * constants.
         */
        private static final HashMap<Integer, Integer> radioValueMap = new HashMap<Integer, Integer>();
        private static final HashMap<Integer, Integer> codeValueMap = new HashMap<Integer, Integer>();

        static {
            for (int i = 0; i < values().length; i++) {
                FPRoutingModeOld routingMode = values()[i];
                FwdRoutingOptionsFragment.FPRoutingModeOld.radioValueMap.put(routingMode.radioId, routingMode.mode);
                FwdRoutingOptionsFragment.FPRoutingModeOld.codeValueMap.put(routingMode.mode, routingMode.radioId);
            }
        }

        public static int routingModeForRadioIndex(int radioIndex) {
            return radioValueMap.get(radioIndex);
        }

        public static int radioIndexForRoutingMode(int mode) {
            return codeValueMap.get(mode);
        }
    }
}
