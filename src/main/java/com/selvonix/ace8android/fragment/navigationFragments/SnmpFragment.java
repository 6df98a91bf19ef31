/*
 * Shows and edits the device's SNMP read community, write community and trap receiver list.
 * sendMessage sends two functional SNMP requests and records each request's app id, and
 * messageReceived uses those ids to route each reply to its parser and fill the matching views.
 * Edit listeners set per-value "changing" and "changed" flags, and canUpdate checks them so a
 * device reply never overwrites a field the user is editing or has confirmed. ignoreChanges is
 * raised while the fragment writes text itself, so its own updates do not set those flags.
 * saveValue compares the view contents with the last parsed data and sends encoded messages back
 * to the device.
 */
package com.selvonix.ace8android.fragment.navigationFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.adapter.impl.TrapReceiverAdapter;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.intergration.AdjustmentElement;
import com.selvonix.ace8android.intergration.OnDoneListener;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.intergration.SaveValueChangedListener;
import com.selvonix.ace8android.intergration.SaveValueChangedSupport;
import com.selvonix.ace8android.message.parser.SnmpCommunicationGroupData;
import com.selvonix.ace8android.message.parser.SnmpCommunicationGroupParser;
import com.selvonix.ace8android.message.parser.SnmpTrapReceiverParser;
import com.selvonix.ace8android.message.parser.TrapReceiver;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.commonViews.OnTextChangedListener;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.FunctionalMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SnmpFragment extends BaseNavigationFragment implements AdjustmentElement {
    /**
     * Each constant's ordinal indexes valuesChanging and valueChanged, so adding a constant
     * resizes both arrays automatically.
     */
    private enum Value {
        READ_COMMUNITY,
        WRITE_COMMUNITY,
        TRAP_RECEIVERS
    }

    /**
     * setValueChanged calls fire on this, which reaches the listener installed through
     * setSaveValueChangedListener.
     */
    private SaveValueChangedSupport saveValueChangedSupport = new SaveValueChangedSupport(this);
    private ScrollView root;
    private CustomEditText readCommunityView;
    private CustomEditText writeCommunityView;
    private LinearLayout trapReceiversView;
    /**
     * Holds the parsed TrapReceiver items, but its row views are added to trapReceiversView by
     * hand, so adapter position i is expected to match child i of that layout; both
     * messageReceived and saveValue depend on this.
     */
    private ArrayAdapter arrayAdapter;

    /**
     * App ids of the outstanding requests, set in sendMessage and put back to 0 once the matching
     * reply has been handled.
     */
    private int communicationGroupMessageAppId = 0;
    private int trapReceiversMessageAppId = 0;

    /**
     * True only while messageReceived sets view text, so callbacks fired by that text do not set
     * the changing or changed flags.
     */
    private boolean ignoreChanges = false;

    /**
     * valuesChanging means the user is editing a value now; valueChanged means an edit was
     * confirmed with the done key. Either flag stops incoming replies from replacing that value.
     */
    private boolean[] valuesChanging = new boolean[Value.values().length];
    private boolean[] valueChanged = new boolean[Value.values().length];

    /**
     * Last parsed communication group reply; saveValue compares the community fields against it
     * and sends nothing for them while it is null.
     */
    private SnmpCommunicationGroupData lastData;
    private List<TrapReceiver> lastList;

    /**
     * Most recent trap receiver field to gain focus. The focus listener uses it to tell focus
     * moving to another field apart from the edited field losing focus.
     */
    private View lastFocused;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ScrollView) inflater.inflate(R.layout.fragment_snmp, container, false);
        ViewHelper.setupFocusHack(root);
        setupUI();

        // Needed so the refresh and save menu items reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        return root;
    }

    private void setupUI() {
        // Clears both flag arrays, so a newly created view accepts the next device values.
        resetChanged();
        readCommunityView = (CustomEditText) root.findViewById(R.id.read_community_view);
        writeCommunityView = (CustomEditText) root.findViewById(R.id.write_community_view);
        trapReceiversView = (LinearLayout) root.findViewById(R.id.trap_reicever_list);

        // Typing marks the read community as changing, which blocks replies from overwriting it.
        readCommunityView.setOnTextChangedListener(new OnTextChangedListener() {
            @Override
            public void onTextChanged(TextView view, String filteredText, String fullText) {
                setValueChanging(Value.READ_COMMUNITY, true);
            }
        });
        // Leaving the keyboard with back clears only the changing flag, so the next reply can
        // replace text that was typed but not confirmed.
        readCommunityView.setOnImeBackListener(new OnImeBackListener() {
            @Override
            public void OnBack(CustomEditText editText) {
                setValueChanging(Value.READ_COMMUNITY, false);
            }
        });
        // Done sets changed before clearing changing, so canUpdate stays false for this value
        // until resetChanged runs.
        readCommunityView.setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(EditText view) {
                setValueChanged(Value.READ_COMMUNITY, true);
                setValueChanging(Value.READ_COMMUNITY, false);
            }
        });
        readCommunityView.showDoneKey();
        readCommunityView.setOnImeBackListener(new OnImeBackListener() {
            @Override
            public void OnBack(CustomEditText editText) {
                setValueChanging(Value.READ_COMMUNITY, false);
            }
        });

        // The write community listeners mirror the read community ones, using the WRITE_COMMUNITY
        // flags.
        writeCommunityView.setOnTextChangedListener(new OnTextChangedListener() {
            @Override
            public void onTextChanged(TextView view, String filteredText, String fullText) {
                setValueChanging(Value.WRITE_COMMUNITY, true);
            }
        });
        writeCommunityView.setOnImeBackListener(new OnImeBackListener() {
            @Override
            public void OnBack(CustomEditText editText) {
                setValueChanging(Value.WRITE_COMMUNITY, false);
            }
        });
        writeCommunityView.setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(EditText view) {
                setValueChanged(Value.WRITE_COMMUNITY, true);
                setValueChanging(Value.WRITE_COMMUNITY, false);
            }
        });
        writeCommunityView.showDoneKey();
        writeCommunityView.setOnImeBackListener(new OnImeBackListener() {
            @Override
            public void OnBack(CustomEditText editText) {
                setValueChanging(Value.WRITE_COMMUNITY, false);
            }
        });

        // These listeners are shared by every trap receiver row, so all rows update the single
        // TRAP_RECEIVERS flag pair.
        OnTextChangedListener onTextChangedListener = new OnTextChangedListener() {
            @Override
            public void onTextChanged(TextView view, String filteredText, String fullText) {
                setValueChanging(Value.TRAP_RECEIVERS, true);
            }
        };
        // Moving focus between trap receiver fields keeps the "changing" state set
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Cases: the first focus event sets the flag to its focus state; an event from the
                // last focused field sets it to that field's state; another field gaining focus
                // sets it true; another field losing focus leaves it unchanged.
                if (lastFocused == null) {
                    setValueChanging(Value.TRAP_RECEIVERS, hasFocus);
                } else if (lastFocused == v) {
                    setValueChanging(Value.TRAP_RECEIVERS, hasFocus);
                } else if (lastFocused != v && hasFocus) {
                    setValueChanging(Value.TRAP_RECEIVERS, true);
                }
                // Only gains are recorded, so lastFocused keeps the field that last gained focus
                // even after it has lost focus.
                if (hasFocus) {
                    lastFocused = v;
                }
            }
        };
        OnDoneListener onDoneListener = new OnDoneListener() {
            @Override
            public void onDone(EditText editText) {
                setValueChanged(Value.TRAP_RECEIVERS, true);
                setValueChanging(Value.TRAP_RECEIVERS, false);
            }
        };
        OnImeBackListener onImeBackListener = new OnImeBackListener() {
            @Override
            public void OnBack(CustomEditText customEditText) {
                setValueChanging(Value.TRAP_RECEIVERS, false);
            }
        };
        // Starts empty; messageReceived fills it from each trap receiver reply.
        arrayAdapter = new TrapReceiverAdapter(getActivity(), new ArrayList<TrapReceiver>(), onTextChangedListener, onDoneListener, onImeBackListener, onFocusChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh sends the requests again through sendMessages(true); save shows a toast and then
        // calls saveValues.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                sendMessages(true);
                return true;

            case R.id.action_save:
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void sendMessage() {
        // Both requests name this fragment as the reply target, so their app ids are the only way
        // messageReceived can tell the two replies apart.
        EMSMessage communicationGroup = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FUNC_BASED)
                .withCommand(FunctionalMessage.SNMP)
                .withPayload(new byte[] {0x20, 0x02})
                .withRunningAppId()
                .build();
        // Stored before sending, so the reply cannot arrive before its id is known.
        communicationGroupMessageAppId = communicationGroup.getAppId();
        getMainActivity().sendMessage(communicationGroup, this);

        EMSMessage trapReceivers = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FUNC_BASED)
                .withCommand(FunctionalMessage.SNMP)
                .withPayload(new byte[] {0x00, 0x05})
                .withRunningAppId()
                .build();
        trapReceiversMessageAppId = trapReceivers.getAppId();
        getMainActivity().sendMessage(trapReceivers, this);
    }

    @Override
    public void messageReceived(EMSMessage message) {
        // Rejected replies are dropped without clearing the stored app id.
        if (!MessageHelper.isMessageOk(message)) {
            return;
        }
        if (message.getAppId() == communicationGroupMessageAppId) {
            SnmpCommunicationGroupData data = new SnmpCommunicationGroupParser().parse(message);
            // If parsing returns null, lastData and the views are kept, but the app id is still
            // cleared below.
            if (data != null) {
                lastData = data;
                if (canUpdate(Value.READ_COMMUNITY)) {
                    // The maximum length is set from the reply before the text, and both are
                    // inside ignoreChanges so the resulting text-change callback does not mark the
                    // field as changing.
                    ignoreChanges = true;
                    readCommunityView.setMaxLength(data.getReadCommunityMaxSize());
                    readCommunityView.setText(data.getReadCommunity());
                    ignoreChanges = false;
                }
                if (canUpdate(Value.WRITE_COMMUNITY)) {
                    ignoreChanges = true;
                    writeCommunityView.setMaxLength(data.getWriteCommunityMaxSize());
                    writeCommunityView.setText(data.getWriteCommunity());
                    ignoreChanges = false;
                }
            }
            // Clearing the id makes any later reply carrying the same id fall through both
            // branches.
            communicationGroupMessageAppId = 0;
        } else if (message.getAppId() == trapReceiversMessageAppId) {
            List<TrapReceiver> list = new SnmpTrapReceiverParser().parse(message);
            if (list != null) {
                lastList = list;
                // The adapter is refreshed even when canUpdate is false, so saveValue compares the
                // row text against the newest device list while the rows keep the user's text.
                arrayAdapter.clear();
                arrayAdapter.addAll(list);
                if (canUpdate(Value.TRAP_RECEIVERS)) {
                    ignoreChanges = true;
                    // Rows that already exist are updated in place and missing ones are inflated
                    // with getView and appended. For example, with 2 rows shown and 3 receivers
                    // received, rows 0 and 1 get new text and row 2 is inflated. Children past the
                    // adapter count are removed.
                    for (int i = 0; i < arrayAdapter.getCount(); i++) {
                        View savedView = trapReceiversView.getChildAt(i);
                        if (savedView == null) {
                            View inflatedView = arrayAdapter.getView(i, null, trapReceiversView);
                            trapReceiversView.addView(inflatedView);
                        } else {
                            TrapReceiver data = (TrapReceiver) arrayAdapter.getItem(i);
                            TextView title = (TextView) savedView.findViewById(R.id.trap_receiver_title);
                            TextView ip = (TextView) savedView.findViewById(R.id.trap_receiver_ip);
                            TextView community = (TextView) savedView.findViewById(R.id.trap_receiver_community);

                            String fuTitle = data.getTitle();
                            // Text is set only when it differs, so fields that already match are
                            // left untouched.
                            if (!data.getTitle().equals(title.getText().toString())) {
                                title.setText(fuTitle);
                            }

                            String fuIp = data.getIp();
                            if (!fuIp.equals(ip.getText().toString())) {
                                ip.setText(fuIp);
                            }

                            String fuCommunity = data.getCommunity();
                            if (!fuCommunity.equals(community.getText().toString())) {
                                community.setText(fuCommunity);
                            }
                        }
                    }
                    if (trapReceiversView.getChildCount() > arrayAdapter.getCount()) {
                        trapReceiversView.removeViews(arrayAdapter.getCount(), trapReceiversView.getChildCount() - arrayAdapter.getCount());
                    }
                    ignoreChanges = false;
                }
            }
            trapReceiversMessageAppId = 0;
        }
    }

    /**
     * A value may be overwritten only when the user is neither editing it nor holding a confirmed
     * edit.
     */
    private boolean canUpdate(Value value) {
        return !getValueChanging(value) && !getValueChanged(value);
    }

    private boolean getValueChanged(Value value) {
        return valueChanged[value.ordinal()];
    }

    private boolean getValueChanging(Value value) {
        return valuesChanging[value.ordinal()];
    }

    /**
     * Has no effect while ignoreChanges is set, so text the fragment writes itself cannot mark a
     * value as being edited.
     */
    private void setValueChanging(Value value, boolean changing) {
        if (!ignoreChanges) {
            valuesChanging[value.ordinal()] = changing;
        }
    }

    /**
     * The save listener is notified before the flag is stored, and neither happens while
     * ignoreChanges is set.
     */
    private void setValueChanged(Value value, boolean changed) {
        if (!ignoreChanges) {
            saveValueChangedSupport.fire(changed);
            valueChanged[value.ordinal()] = changed;
        }
    }

    @Override
    public void saveValue() {
        // Each community string is encoded and sent on its own only when it differs from the last
        // reply; a null encoding sends nothing.
        if (lastData != null) {
            String newReadCommunity = readCommunityView.getText().toString();
            if (!newReadCommunity.equals(lastData.getReadCommunity())) {
                EMSMessage message = SnmpCommunicationGroupParser.encodeReadCommunity(newReadCommunity);
                if (message != null) {
                    getMainActivity().sendMessage(message);
                }
            }

            String newWriteCommunity = writeCommunityView.getText().toString();
            if (!newWriteCommunity.equals(lastData.getWriteCommunity())) {
                EMSMessage message = SnmpCommunicationGroupParser.encodeWriteCommunity(newWriteCommunity);
                if (message != null) {
                    getMainActivity().sendMessage(message);
                }
            }
        }

        // Builds the outgoing list from copies of the adapter items, taking the IP and community
        // from the row views; titles are not read back from the views.
        if (arrayAdapter.getCount() > 0) {
            List<TrapReceiver> list = new ArrayList<TrapReceiver>();
            for (int i = 0; i < arrayAdapter.getCount(); i++) {
                View savedView = trapReceiversView.getChildAt(i);
                TrapReceiver data = (TrapReceiver) arrayAdapter.getItem(i);
                // If any position has no row view or no item, the list becomes null and nothing is
                // sent, so a partial list is never encoded.
                if (savedView != null && data != null){
                    TextView ip = (TextView) savedView.findViewById(R.id.trap_receiver_ip);
                    TextView community = (TextView) savedView.findViewById(R.id.trap_receiver_community);

                    String fuIp = data.getIp();
                    // A copy is edited, so the adapter items keep the values the device last
                    // reported.
                    TrapReceiver newData = new TrapReceiver(data);

                    if (!fuIp.equals(ip.getText().toString())) {
                        newData.setIp(ip.getText().toString());
                    }

                    String fuCommunity = data.getCommunity();
                    if (!fuCommunity.equals(community.getText().toString())) {
                        newData.setCommunity(community.getText().toString());
                    }
                    list.add(newData);
                } else {
                    list = null;
                    break;
                }
            }
            // The whole list goes out as one message whenever every row exists, even if no field
            // differs.
            if (list != null) {
                EMSMessage message = SnmpTrapReceiverParser.encodeTrapReceivers(list);
                if (message != null) {
                    getMainActivity().sendMessage(message);
                }
            }
        }
    }

    @Override
    public void onValueChange() {}

    @Override
    public void setValueChanging(boolean changed) {}

    /**
     * The listener is stored in saveValueChangedSupport, which setValueChanged notifies.
     */
    @Override
    public void setSaveValueChangedListener(SaveValueChangedListener saveValueChangedListener) {
        saveValueChangedSupport.setListener(saveValueChangedListener);
    }

    @Override
    public void resetChanged() {
        Arrays.fill(valuesChanging, false);
        Arrays.fill(valueChanged, false);
    }
}
