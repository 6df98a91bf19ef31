/*
 * Builds a return-path settings screen whose central control panel is a view class picked at
 * runtime from the UI settings and created by reflection. It also shows an automatic-attenuation
 * control, either as a checkbox or as a spinner. onCreateView inflates the layout and calls
 * setupUI, which swaps the created element into the control container, wires buttons and
 * listeners, and sets visibility through invalidateLayout. sendMessage requests "ret_common", and
 * its reply updates the attenuation control and then hands the parsed map to the element.
 * saveValue sends the chosen attenuation value; its reply clears the change flags that otherwise
 * stop incoming replies from overwriting user edits.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.CommunicationProtocol;
import com.selvonix.ace8android.definitions.device.DeviceConfigurationDefinition;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.fragment.popupFragments.returnPathFragments.RetAlignmentSettingsFragmentACE2;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.MessageReceiver;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.StringUtils;
import com.selvonix.ace8android.utilities.SystemConfigurationHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.PredefinedSpinner;
import com.selvonix.ace8android.view.retPathViews.IrpcStateInformer;
import com.selvonix.ace8android.view.retPathViews.OnirpcStateChange;
import com.selvonix.ace8android.view.special.CustomSettingsElement;
import com.selvonix.ace8android.view.special.OpenDialogListener;
import com.selvonix.ace8android.view.special.ReturnPathElement;
import com.selvonix.ace8android.view.statusViews.AutoAlignButton;
import com.selvonix.tsemp.message.EMSMessage;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the AdjustmentElement for this screen and passes back-press decisions and
 * dialog-opening notices between the host and the configured element.
 */
public class ReturnPathFragmentEx extends BaseNavigationFragment implements AdjustmentElement,OnBackPressedExtra,OpenDialogListener {
    private static final Logger logger = LoggerFactory.getLogger(ForwardPathFragmentEx.class);
    private static final String LAYOUT_PACKAGE_PREFIX = "com.selvonix.ace8android.view.special.";

    /**
     * Reports user edits to the listener set through setSaveValueChangedListener; it is disabled
     * while replies fill the controls, so changes made by code are not counted as edits.
     */
    SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
    private CheckBox autoAttChk;
    private PredefinedSpinner autoAttExSpn;
    /**
     * Last INGRESS_AUTOMATIC_ATTENUATION_VERSION seen, null until a reply carries one; the
     * spinner's value list is rebuilt only when this changes.
     */
    private Integer autoAttVersion = null;
    private ScrollView root;
    private View autoAttContainerEx, autoAttContainer;
    private ReturnPathElement returnPathElement;
    private Button settingsButton, returnPathAlignmentSettingsButton;
    private AutoAlignButton returnPathAlignmentButton;
    /**
     * valueChanged is set by onValueChange and valueChanging by setValueChanging; either one stops
     * getMessageReceiver from overwriting the controls, and resetChanged clears both.
     */
    private boolean valueChanging = false, valueChanged = false;

    /**
     * Handles the "ret_common" reply; a message failing MessageHelper.isMessageOk is dropped
     * before anything, the element included, sees it.
     */
    private MessageReceiver getMessageReceiver = (message) -> {
        if (!MessageHelper.isMessageOk(message)) {
            return;
        }

        Map<String, Object> retValues = getMainActivity().parseMessage(message);

        if (retValues != null) {
            Integer autoAttVersion = StringUtils.numberValueOf(retValues.get("INGRESS_AUTOMATIC_ATTENUATION_VERSION"), Integer.class);
            // Objects.equals treats two nulls as equal, so a reply without a version while the
            // field is still null leaves the spinner's values untouched.
            if (!Objects.equals(autoAttVersion, this.autoAttVersion)) {
                this.autoAttVersion = autoAttVersion;
                // A missing version (reached only after a non-null one was stored) and version 2
                // both use the _2 value list; any other version uses the default list.
                if(autoAttVersion == null || autoAttVersion.equals(2))
                {
                    autoAttExSpn.setValues(getString(R.string.values_ingress_auto_att_2));
                }
                else
                {
                    autoAttExSpn.setValues(getString(R.string.values_ingress_auto_att));
                }
            }

            if(!valueChanged && !valueChanging) {
                // Disabled so that setSelectionByValue and setChecked do not trigger the listeners
                // installed in setupUI as if the user had edited; re-enabled right after.
                saveValueChangedSupport.setEnabled(false);
                Integer value = StringUtils.numberValueOf(retValues.get("INGRESS_AUTOMATIC_ATTENUATION"), Integer.class);
                if (value != null) {
                    autoAttExSpn.setSelectionByValue(value);
                    // 2 means off for the checkbox: 2 unchecks it and any other value checks it,
                    // matching saveValue, which writes 2 for unchecked and 1 for checked.
                    autoAttChk.setChecked(value != 2);
                }
                saveValueChangedSupport.setEnabled(true);
            }
        }
        // Runs even when parsing returned null, so the element receives a null map in that case.
        returnPathElement.getResponseReceived(retValues);
    };

    /**
     * Reply to a save; any reply, failed or not, clears the change flags so the next refresh can
     * overwrite the controls again.
     */
    private MessageReceiver setMessageReceiver = (message) -> {
        resetChanged();
    };

    /**
     * Left empty because replies go to the receiver passed with each sent message.
     */
    @Override
    public void messageReceived(EMSMessage message) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ScrollView) inflater.inflate(R.layout.fragment_return_path_ex, container, false);
        ViewHelper.setupFocusHack(root);
        setupUI();
        setHasOptionsMenu(true);
        return root;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private final static String RET_ALIGNMENT_SETTINGS_MESSAGE = "ret_alignment_settings";

    private void setupUI() {
        // This local shadows the field; after the cast below it is the same object seen as a
        // ViewGroup, while this.returnPathElement holds it as a ReturnPathElement.
        ViewGroup returnPathElement;
        DeviceConfigurationDefinition.LayoutEx layout = UISettings.getSettings().getReturnPathLayoutEx();
        if(layout != null) {
            // The configured name is relative to LAYOUT_PACKAGE_PREFIX, and the class needs a
            // public constructor taking a Context and must be a ReturnPathElement. Failures are
            // only logged, leaving the field null.
            String classPath = LAYOUT_PACKAGE_PREFIX + layout.getClassEx();

            // Instantiate the configured element class by name
            try {
                Class<?> clazz = Class.forName(classPath);
                Constructor<?> cons = clazz.getConstructor(Context.class);
                this.returnPathElement = (ReturnPathElement) cons.newInstance(getActivity());
            } catch (ClassNotFoundException e) {
                logger.error("Defined LayoutEx class was not found: {}", classPath);
            } catch (NoSuchMethodException e) {
                logger.error("Defined LayoutEx class does not implement constructor for with attribute type Context: {}", classPath);
            } catch (Exception e) {
                logger.error("Unexpected exception when initializing LayoutEx class: {}", classPath, e);
            }
        }

        autoAttContainer = root.findViewById(R.id.automatic_attenuation);
        autoAttChk = (CheckBox) root.findViewById(R.id.attenuateReturnPathAutoChk);
        autoAttContainerEx = root.findViewById(R.id.automatic_attenuation_ex);
        autoAttExSpn = (PredefinedSpinner) root.findViewById(R.id.attenuateReturnPathAutoSpn);

        returnPathAlignmentButton = (AutoAlignButton) root.findViewById(R.id.returnPathAlignmentButton);

        // The placeholder elementContainer is removed and the created element is inserted at index
        // 0 under the placeholder's id, so layout rules that refer to that id now apply to the
        // element.
        ViewGroup controlContainer = (ViewGroup) root.findViewById(R.id.control_container);
        ViewGroup layoutEx = controlContainer.findViewById(R.id.elementContainer);
        int id = layoutEx.getId();
        controlContainer.removeView(layoutEx);
        returnPathElement = (ViewGroup) this.returnPathElement;
        this.returnPathElement.setOpenDialogListener(this);
        returnPathElement.setId(id);
        RelativeLayout.LayoutParams layoutParamsEx = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        controlContainer.addView(returnPathElement, 0, layoutParamsEx);


        ViewGroup containerMessage = (ViewGroup)root.findViewById(R.id.control_container2);
        settingsButton= containerMessage.findViewById(R.id.settings_button);

        // An element implementing CustomSettingsElement supplies its own settings_button; the
        // shared one is hidden and the element's button is used instead, so the click listener and
        // visibility below apply to it.
        if(returnPathElement instanceof CustomSettingsElement){
            settingsButton.setVisibility(View.GONE);

            settingsButton = returnPathElement.findViewById(R.id.settings_button);
        }

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides this fragment's options menu before the element opens its settings.
                if(ReturnPathFragmentEx.this.returnPathElement != null)
                {
                    setMenuVisibility(false);

                    ReturnPathFragmentEx.this.returnPathElement.openSettings();
                }
            }
        });

        returnPathAlignmentSettingsButton = (Button)root.findViewById(R.id.returnPathAlignSettingsButton);
        returnPathAlignmentSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuVisibility(false);

                // Open fragment
                getMainActivity().pushFragment(RetAlignmentSettingsFragmentACE2.class);
            }
        });


        // showSettings from the layout configuration can still hide whichever settings button was
        // chosen above.
        int settingsVisibility = View.VISIBLE;
        if(!UISettings.getSettings().getReturnPathLayoutEx().showSettings())
        {
            settingsVisibility = View.GONE;
        }

        settingsButton.setVisibility(settingsVisibility);

        // Only the control that invalidateLayout may show gets a listener: the spinner for
        // VISIBLE_EX, the checkbox otherwise. Both report an edit through saveValueChangedSupport.
        if(UISettings.getSettings().getReturnPathLayoutEx().getIngressBlocking().equals(DeviceConfigurationDefinition.IngressBlocking.VISIBLE_EX)){
            autoAttExSpn.setOnItemSelectedExListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    saveValueChangedSupport.fire(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }else{
            autoAttChk.setOnCheckedChangeListener((button, isChecked) -> {
                saveValueChangedSupport.fire(true);
            });
            // Tapping the title toggles the checkbox, which in turn fires its change listener.
            root.findViewById(R.id.attenuateReturnPathAutoChkTitle).setOnClickListener(v -> {
                autoAttChk.setChecked(!autoAttChk.isChecked());
            });
        }

        // Only elements implementing IrpcStateInformer report IRPC state; updates reach the
        // alignment button only while it is visible, that is, when alignment is allowed.
        if(this.returnPathElement instanceof IrpcStateInformer)
        {
            ((IrpcStateInformer)this.returnPathElement).setIrpcStateLister(new OnirpcStateChange() {
                @Override
                public void onirpcStateChange(boolean state) {
                    // Check that view is available
                    if(returnPathAlignmentButton != null && returnPathAlignmentButton.getVisibility() == View.VISIBLE) {
                        // Update button state
                        returnPathAlignmentButton.setIrpcState(state);
                    }

                }
            });
        }


        // contentViews is inherited; these containers, plus any extra groups the element returns,
        // are added to it.
        contentViews.add(controlContainer);
        contentViews.add(containerMessage);
        contentViews.add(returnPathElement);
        List<ViewGroup> views = this.returnPathElement.getViewGroups();
        if(views != null) {
            contentViews.addAll(views);
        }

        invalidateLayout();
    }

    /**
     * Recomputes visibility from the system configuration, the UI settings and the messages the
     * device supports; sendMessage also calls it after every refresh. Attenuation controls appear
     * only when "ret_common" is supported and the modem protocol is not RIS, compared ignoring
     * case, so "ris" hides both. The ingress blocking mode picks which single control may appear.
     */
    private void invalidateLayout() {
        String protocol = (String) SystemConfigurationHelper.getConfigValue(getMainActivity().getSysConfig(), "MODEM_PROTOCOL");
        boolean isRis = (protocol != null && protocol.equalsIgnoreCase(CommunicationProtocol.RIS.name()));

        boolean isSupported = getMainActivity().testMessage("ret_common");

        DeviceConfigurationDefinition.IngressBlocking ingressBlocking = UISettings.getSettings().getReturnPathLayoutEx().getIngressBlocking();
        autoAttContainer.setVisibility(ingressBlocking.equals(DeviceConfigurationDefinition.IngressBlocking.VISIBLE) && isSupported && !isRis ? View.VISIBLE : View.GONE);
        autoAttContainerEx.setVisibility(ingressBlocking.equals(DeviceConfigurationDefinition.IngressBlocking.VISIBLE_EX) && isSupported && !isRis ? View.VISIBLE : View.GONE);

        // Check if alignment is allowed in settings
        boolean isAlignmentAllowed = UISettings.getSettings().getSetButtonSettings().getAlignmentSupport();

        // The alignment settings button also needs the device to support ret_alignment_settings,
        // which is checked only when alignment is allowed.
        returnPathAlignmentButton.setVisibility(isAlignmentAllowed ? View.VISIBLE : View.GONE);

        // Check alignment settings support
        boolean isAlignmentSettingsSupported = isAlignmentAllowed &&
                getMainActivity().testMessage(RET_ALIGNMENT_SETTINGS_MESSAGE);

        // Set alignment settings button visibility
        returnPathAlignmentSettingsButton.setVisibility(isAlignmentSettingsSupported ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume to the element so it can update its own state.
        returnPathElement.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                sendMessages(true);
                return true;
            case R.id.action_save:
                // The toast appears before the save is sent, not after it is confirmed.
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void sendMessage() {
        // A null message is never sent, but the layout is recomputed either way.
        EMSMessage message = getMainActivity().createMessage("ret_common");
        if (message != null) {
            getMainActivity().sendMessage(message, getMessageReceiver);
        }
        invalidateLayout();
    }

    @Override
    public boolean OnBackPressExit() {
        // Back-press exit and exit blocking are decided wholly by the element.
        return returnPathElement.OnBackPressExit();
    }

    @Override
    public boolean ExitBlockTask() {
        return returnPathElement.ExitBlockTask();
    }

    @Override
    public void openingDialog() {
        // Called by the element through OpenDialogListener before it shows a dialog; hides the
        // options menu, as the settings buttons do.
        setMenuVisibility(false);
    }

    @Override
    public void saveValue() {
        boolean isExVisible = UISettings.getSettings().getReturnPathLayoutEx().getIngressBlocking().equals(DeviceConfigurationDefinition.IngressBlocking.VISIBLE_EX);
        // In VISIBLE_EX mode the spinner's selected value is sent as it is; otherwise checked
        // sends 1 and unchecked sends 2. For example, an unchecked box sends data=2, which a later
        // reply turns back into an unchecked box.
        Integer value = isExVisible ? autoAttExSpn.getSelectedValue().intValue() : (autoAttChk.isChecked() ? 1 : 2);
        Map<String, Object> params = new HashMap<>();
        params.put("data", value);
        EMSMessage message = getMainActivity().createMessage("ingress_automatic_attenuation_save", params);
        if (message != null) {
            getMainActivity().sendMessage(message, this.setMessageReceiver);
        }
    }

    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener listener) {
        saveValueChangedSupport.setListener(listener);
    }

    @Override
    public void onValueChange() {
        // Marks a pending edit and ends the in-progress state, so replies leave the controls alone
        // until resetChanged.
        valueChanged = true;
        valueChanging = false;
    }

    @Override
    public void setValueChanging(boolean valueChanging) {
        this.valueChanging = valueChanging;
    }

    @Override
    public void resetChanged() {
        // Also called from setMessageReceiver once a save reply arrives.
        valueChanging = false;
        valueChanged = false;
    }
}
