/*
 * A settings screen for two numeric return-path values, gain boost and slope boost. It requests
 * the current values with a device message, fills two edit fields from the reply, and records
 * which fields the user confirmed with the keyboard Done action. On save it sends only those
 * confirmed fields, each multiplied by 100 and narrowed to a short. It then closes itself when the
 * reply carrying the save message's app id comes back. The `changes` set, `saveAppId` and the
 * inherited `valueChanged`/`valueChanging` flags are the state shared between the listeners, the
 * reply handler and the save path.
 */
package com.selvonix.ace8android.fragment.popupFragments.returnPathFragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseAdjustmentFragment;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.preference.Preferences;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.helpers.InputMethodCloser;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RetAlignmentSettingsFragmentACE2 extends BaseAdjustmentFragment implements OnBackPressedExtra {
    /**
     * Base message name; the save request uses the same name with "_save" appended.
     */
    private static final String MESSAGE_NAME        = "ret_alignment_settings";
    /**
     * The parameter keys double as the edit fields' view tags, so a recorded change can be mapped
     * back to its field and to its key in the outgoing data.
     */
    private static final String PARAM_GAIN_BOOST    = "GAIN_BOOST_VALUE";
    private static final String PARAM_SLOPE_BOOST   = "SLOPE_BOOST_VALUE";
    /**
     * Views
     */
    private ViewGroup           root;
    private CustomEditText      gainEdit;
    private CustomEditText      slopeEdit;
    /**
     * Value names
     */
    private final Set<String>   changes             = new HashSet<>();
    /**
     * App id of the pending save message, or -1 when none is pending; `messageReceived` compares
     * against it to recognise the save reply.
     */
    private int                 saveAppId           = -1;
    /**
     * Handlers
     */
    private final View.OnClickListener           onClickListener             = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setValueChanging(true);
        }
    };
    /**
     * Editing lasts as long as a field holds focus; losing focus clears the flag again.
     */
    private final View.OnFocusChangeListener     onFocusChangeListener       = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            setValueChanging(hasFocus);
        }
    };
    /**
     * Dismissing the keyboard with Back ends editing without recording the field as changed.
     */
    private final OnImeBackListener         onImeBackListener           = new OnImeBackListener() {
        @Override
        public void OnBack(CustomEditText editText) {
            setValueChanging(false);
        }
    };
    /**
     * Only the Done action counts as a confirmed edit: it reports a change and stores the field's
     * tag for the next save; other actions fall through to default handling.
     */
    private final TextView.OnEditorActionListener    onEditorActionListener      = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                // With easy multi-editing on, the keyboard stays open so the next field can be
                // edited straight away.
                if (!Preferences.isEasyMultiEditingEnabled())
                    InputMethodCloser.closeInput(v);
                valueChangedSupport.fire(true);
                addChange(v); return true;
            }
            return false;
        }
    };
    /**
     * Base
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root        = (ViewGroup) inflater.inflate(R.layout.fragment_ret_alignment_settings, container, false);
        ViewHelper.setupFocusHack(root);
        /** Setup Edits **/
        gainEdit    = (CustomEditText) root.findViewById(R.id.return_gain_boost_value);
        // Tagging each field with its parameter name is what lets `saveValue` find it again with
        // `findViewWithTag`.
        gainEdit.setTag(PARAM_GAIN_BOOST);
        slopeEdit   = (CustomEditText) root.findViewById(R.id.return_slope_boost_value);
        slopeEdit.setTag(PARAM_SLOPE_BOOST);
        gainEdit.setOnImeBackListener(onImeBackListener);
        slopeEdit.setOnImeBackListener(onImeBackListener);
        // Forces the Done action so the editor-action listener receives `IME_ACTION_DONE`.
        gainEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        slopeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        gainEdit.setOnClickListener(onClickListener);
        slopeEdit.setOnClickListener(onClickListener);
        gainEdit.setOnFocusChangeListener(onFocusChangeListener);
        slopeEdit.setOnFocusChangeListener(onFocusChangeListener);
        gainEdit.setOnEditorActionListener(onEditorActionListener);
        slopeEdit.setOnEditorActionListener(onEditorActionListener);
        /** Configuration **/
        contentViews.add(root);
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show(); saveValues(); return true;
            case R.id.action_refresh:
                sendMessages(true); return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Implements
     */

    @Override
    public void sendMessage() {
        EMSMessage message = getMainActivity().createMessage(RetAlignmentSettingsFragmentACE2.MESSAGE_NAME);
        if (null != message) getMainActivity().sendMessage(message, this);
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // A reply whose app id matches the pending save is the save acknowledgement: the fragment
        // closes and the pending id is cleared, and the reply is not parsed as values.
        if (saveAppId == message.getAppId()) {
            getMainActivity().popFragment();
            saveAppId = -1;
            return;
        }

        /** Message integrity checks **/
        if (!MessageHelper.isMessageOk(message)) return;
        Map<String, Object> values = getMainActivity().parseMessage(message);
        // Replies are dropped while the user is editing or has unconfirmed changes, so device
        // values never replace user input.
        if (valueChanged || valueChanging || null == values) return;
        // Change reporting is switched off while the fields are filled; `addChange` also ignores
        // fields while it is off, so these updates are never stored as user changes.
        valueChangedSupport.setEnabled(false);

        /** Gain boost value **/
        String gainBoost = ObjectConvertUtils.convertInstanceOfObject(values.get(RetAlignmentSettingsFragmentACE2.PARAM_GAIN_BOOST), String.class);
        // A field stays as it was, including disabled, when the reply lacks its value.
        if (null != gainBoost) { gainEdit.setText(gainBoost); gainEdit.setEnabled(true); }
        /** Slope boost value **/
        String slopeBoost = ObjectConvertUtils.convertInstanceOfObject(values.get(RetAlignmentSettingsFragmentACE2.PARAM_SLOPE_BOOST), String.class);
        if (null != slopeBoost) { slopeEdit.setText(slopeBoost); slopeEdit.setEnabled(true); }

        valueChangedSupport.setEnabled(true);
    }
    /**
     * Values
     */

    @Override
    public void saveValue() {
        // Builds the save data only from fields recorded in `changes`, then clears the record
        // whether or not anything was sent.
        HashMap<String, Object> data = new HashMap<>();

        for (String valueName : changes) {
            View view = root.findViewWithTag(valueName);
            appendChange(valueName, view, data);
        }

        saveValue(data);
        changes.clear();
    }

    /**
     * Converts a field's text to the device unit: for example "1.5" becomes 1.5 × 100 = 150.0,
     * then short 150. Narrowing keeps only 16 bits, so results outside the short range wrap. Text
     * that does not parse is skipped, leaving that key out of the data.
     */
    private void appendChange(String param, View view, Map<String, Object> data) {
        TextView textView = ObjectConvertUtils.convertInstanceOfObject(view, TextView.class);
        switch (param) {
            case RetAlignmentSettingsFragmentACE2.PARAM_GAIN_BOOST:
            case RetAlignmentSettingsFragmentACE2.PARAM_SLOPE_BOOST:
                try {
                    data.put(param, (short) Math.round(Double.valueOf(textView.getText().toString()) * 100));
                } catch (NumberFormatException ignore) {}
                break;
            default: break;
        }
    }

    private void saveValue(Map<String, Object> data) {
        // Nothing is sent and no save id is stored when no field produced a value, so the fragment
        // stays open.
        if (0 == data.size()) return;
        EMSMessage message = getMainActivity().createMessage(RetAlignmentSettingsFragmentACE2.MESSAGE_NAME + "_save", data);
        // The app id is kept before sending so the matching reply closes the fragment.
        if (null != message) { saveAppId = message.getAppId(); getMainActivity().sendMessage(message, this); }
    }

    private void addChange(View view) {
        if (null == view) return;
        // Fields are recorded only while change reporting is enabled.
        if (valueChangedSupport.isEnabled()) {
            String tag = ObjectConvertUtils.convertInstanceOfObject(view.getTag(), String.class);
            if (null != tag) changes.add(tag);
        }
    }

    @Override
    public void resetChanged() {
        // Discards recorded fields along with the base class's change state, so the next save
        // sends nothing unless fields are confirmed again.
        super.resetChanged();
        changes.clear();
    }
    /**
     * OnBackPressedExtra
     */

    @Override
    public boolean ExitBlockTask() {
        // Fixed answers for `OnBackPressedExtra`: false here and true in `OnBackPressExit`.
        return false;
    }

    @Override
    public boolean OnBackPressExit() {
        return true;
    }
}
