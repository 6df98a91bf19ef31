/*
 * Popup for viewing and changing the forward-path routing mode through a radio group. The buttons
 * shown depend on the UISettings layout style. Style 0 shows dual node, RX1 only and RX2 only,
 * which FPRoutingMode maps to codes 1 to 3. Any other style hides dual node and shows RX1, RX2,
 * full automatic and automatic, which FPRoutingModeOld maps to codes 1 to 4. A starting mode may
 * come from the arguments, and sendMessage then fetches the current mode, whose reply checks the
 * matching button. A selection change goes through onViewValueChanged; appendChange turns the
 * checked button id back into a code for the save message, and the set reply closes the popup.
 */
package com.selvonix.ace8android.fragment.popupFragments.forwardPathFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.AdjustmentPopupFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.ACDriver;
import com.selvonix.ace8android.utilities.DriverHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.SystemConfigurationHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FwdRoutingOptionsFragment extends AdjustmentPopupFragment implements
        CommunicatingElement,
        OnBackPressedExtra {

    private static final Logger logger = LoggerFactory.getLogger(FwdRoutingOptionsFragment.class);

    private static final String SAVE_MESSAGE_NAME = "forward_path_routing_mode_control_save";
    private static final String MESSAGE_NAME = "forward_path_routing_mode_control";
    /**
     * The same key names the mode in the get reply and in the change map, and it is also set as
     * the radio group's tag, the param that appendChange expects.
     */
    private static final String PARAM_MODE = "MODE";

    private RadioGroup radioGroup;
    private ViewGroup root;
    
    public static FwdRoutingOptionsFragment newInstance(Integer routingMode) {
        Bundle args = new Bundle();
        // With a null mode the arguments stay empty, so setupUI reads the -1 default and
        // preselects nothing.
        if (routingMode != null) {
            args.putInt("routingMode", routingMode);
        }

        FwdRoutingOptionsFragment fragment = new FwdRoutingOptionsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ViewGroup) inflater.inflate(R.layout.fragment_fwd_routing_options, container, false);
        ViewHelper.setupFocusHack(root);
        setHasOptionsMenu(true);

        setupUI();

        return root;
    }

    private void setupUI() {
        radioGroup = (RadioGroup)root.findViewById(R.id.rCtrl_radio_group);
        RadioButton rx1Button = (RadioButton)root.findViewById(R.id.routing_rx1_only);
        RadioButton rx2Button = (RadioButton)root.findViewById(R.id.routing_rx2_only);

        // Style 0 hides both automatic options; on the ICON7900 station driver the RX1 label is
        // also reworded.
        if (UISettings.getSettings().getLayoutStyleEx() == 0) {
            root.findViewById(R.id.automatic_mode).setVisibility(View.GONE);
            root.findViewById(R.id.full_automatic_mode).setVisibility(View.GONE);

            if (ACDriver.ICON7900.equals(DriverHelper.STATION.getDriverEnum(getMainActivity().getSysConfig()))) {
                rx1Button.setText(R.string.rx1_rpd1_only);
            }
        } else {
            // The alternative style rewords RX1 and RX2 and adds 14dp of drawable padding,
            // converted to pixels for the current screen.
            rx1Button.setText(R.string.rx1_only_alternative);
            rx1Button.setCompoundDrawablePadding(ViewHelper.pixelsFromDP(getActivity(), 14));

            rx2Button.setText(R.string.rx2_only_alternative);
            rx2Button.setCompoundDrawablePadding(ViewHelper.pixelsFromDP(getActivity(), 14));

            root.findViewById(R.id.routing_dual_node).setVisibility(View.GONE);
        }

        Bundle args = getArguments();
        if (args != null) {
            // -1 is the "no mode given" marker, matching the empty arguments from newInstance.
            int mode = args.getInt("routingMode", -1);
            if (mode != -1) {
                setRadioChecked(mode);
            }
        }

        // The listener is attached after the preselect from arguments, so that first check does
        // not go through onViewValueChanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                onViewValueChanged(radioGroup);
            }
        });
        radioGroup.setTag(PARAM_MODE);

        // The enable state is computed once here and again on every get reply.
        checkRx2ControlState();
    }

    @Override
    protected void onGetResponseReceived(EMSMessage msg, int requestType) {
        checkRx2ControlState();

        Map<String, Object> map = getMainActivity().parseMessage(msg);
        // The mode arrives as text. A null or non-numeric value makes parseInt throw, and the
        // exception is swallowed, leaving the current selection. For example, "2" checks RX1 only
        // under style 0 but RX2 only under the alternative style.
        String str = ObjectConvertUtils.convertInstanceOfObject(map.get(PARAM_MODE), String.class);
        try {
            int mode = Integer.parseInt(str);
            setRadioChecked(mode);
        } catch (Exception ignore) {}
    }

    private void setRadioChecked(Integer routingMode) {
        // A null id from the lookup clears the whole group instead of keeping the old choice.
        Integer modeId = radioIndexForRoutingMode(routingMode);
        if (modeId != null) {
            radioGroup.check(modeId);
        } else {
            radioGroup.clearCheck();
        }
    }

    private void checkRx2ControlState() {
        View dual = root.findViewById(R.id.routing_dual_node);
        View rx2 = root.findViewById(R.id.routing_rx2_only);
        View fullAuto = root.findViewById(R.id.full_automatic_mode);
        View auto = root.findViewById(R.id.automatic_mode);
        // Every option except RX1 follows the RX2_PKF flag, so RX1 stays enabled either way.
        boolean isEnabled = isRx2ProdKeyEnabled();

        dual.setEnabled(isEnabled);
        rx2.setEnabled(isEnabled);
        fullAuto.setEnabled(isEnabled);
        auto.setEnabled(isEnabled);
    }

    private boolean isRx2ProdKeyEnabled() {
        // A missing RX2_PKF entry counts as enabled.
        return SystemConfigurationHelper.getBooleanConfig(getMainActivity().getSysConfig(), "RX2_PKF", true);
    }

    @Override
    protected void onSetResponseReceived(EMSMessage msg, int i) {
        // Any set reply closes the popup; its content is not inspected.
        close();
    }

    @Override
    protected boolean appendChange(String param, View view, Map<String, Object> changes) {
        RadioGroup group = ObjectConvertUtils.convertInstanceOfObject(view, RadioGroup.class);

        // Only MODE is handled here; returning false tells the caller that this parameter added no
        // change.
        switch(param) {
            case PARAM_MODE: {
                int id = group.getCheckedRadioButtonId();
                // The checked button id becomes the mode code. For example, routing_rx2_only gives
                // 3 under style 0 and 2 under the alternative style.
                changes.put(param, routingModeForRadioIndex(id));
                break;
            }
            default:
                return false;
        }

        return true;
    }

    @Override
    public void sendMessage() {
        EMSMessage msg;

        msg = getMainActivity().createMessage(MESSAGE_NAME);
        getMainActivity().sendMessage(msg, this);
    }

    private static Integer radioIndexForRoutingMode(Integer routingMode) {
        // The style test matches the one in setupUI, so lookups use the table for the buttons
        // actually shown.
        if (UISettings.getSettings().getLayoutStyleEx() == 0) {
            return FPRoutingMode.radioIndexForRoutingMode(routingMode);
        } else {
            return FPRoutingModeOld.radioIndexForRoutingMode(routingMode);
        }
    }

    private static Integer routingModeForRadioIndex(Integer radioIndex) {
        if (UISettings.getSettings().getLayoutStyleEx() == 0) {
            return FPRoutingMode.routingModeForRadioIndex(radioIndex);
        } else {
            return FPRoutingModeOld.routingModeForRadioIndex(radioIndex);
        }
    }

    @Override
    public boolean ExitBlockTask() {
        return false;
    }

    @Override
    public boolean OnBackPressExit() {
        return true;
    }

    @Override
    protected String getMainSetMessageName() {
        return SAVE_MESSAGE_NAME;
    }

    /**
     * Table for layout style 0: dual node is 1, RX1 only is 2, RX2 only is 3. Its lookups unbox
     * the map result to int.
     */
    private enum FPRoutingMode {
        MODE_1(R.id.routing_dual_node, 1),
        MODE_2(R.id.routing_rx1_only, 2),
        MODE_3(R.id.routing_rx2_only, 3);

        private final int radioId;
        private final int mode;

        FPRoutingMode(int radioId, int mode) {
            this.radioId = radioId;
            this.mode = mode;
        }

        /**
         * The two maps are inverses, filled once in the static block. Enum constants are built
         * before it runs, so values() is complete there.
         */
        private static final HashMap<Integer, Integer> radioValueMap = new HashMap<>();
        private static final HashMap<Integer, Integer> codeValueMap  = new HashMap<>();
        static {
            for (int i = 0; i < values().length; ++i) {
                FPRoutingMode routingMode = values()[i];
                radioValueMap.put(routingMode.radioId, routingMode.mode);
                codeValueMap.put(routingMode.mode, routingMode.radioId);
            }
        }

        private static Integer radioIndexForRoutingMode(Integer code) {
            return codeValueMap.get(code);
        }

        private static int routingModeForRadioIndex(int index) {
            return radioValueMap.get(index);
        }
    }

    /**
     * Table for the alternative style: RX1 only is 1, RX2 only is 2, full automatic is 3,
     * automatic is 4.
     */
    private enum FPRoutingModeOld {
        MODE_1(R.id.routing_rx1_only, 1),
        MODE_2(R.id.routing_rx2_only, 2),
        MODE_3(R.id.full_automatic_mode, 3),
        MODE_4(R.id.automatic_mode, 4);

        private final int radioId;
        private final int mode;

        FPRoutingModeOld(int radioId, int mode) {
            this.radioId = radioId;
            this.mode = mode;
        }

        private static final HashMap<Integer, Integer> radioValueMap = new HashMap<>();
        private static final HashMap<Integer, Integer> codeValueMap  = new HashMap<>();
        static {
            for (int i = 0; i < values().length; ++i) {
                FPRoutingModeOld routingMode = values()[i];
                radioValueMap.put(routingMode.radioId, routingMode.mode);
                codeValueMap.put(routingMode.mode, routingMode.radioId);
            }
        }

        /**
         * Boxed Integer returns let an unknown code or id come back as null, which setRadioChecked
         * turns into a cleared group.
         */
        private static Integer radioIndexForRoutingMode(Integer code) {
            return codeValueMap.get(code);
        }

        private static Integer routingModeForRadioIndex(Integer index) {
            return radioValueMap.get(index);
        }
    }
}
