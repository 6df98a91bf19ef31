/*
 * Base for adjustment screens that record which tagged views the user edited, send one save
 * message built from those edits, and route replies by app id. Outgoing get and set requests are
 * registered in two maps keyed by app id. messageReceived checks the set map first and otherwise
 * treats a reply as a get response. Get replies are dropped while an edit is pending, and they are
 * applied with change notifications disabled so that reloading a value is not recorded as a user
 * edit.
 */
package com.selvonix.ace8android.fragment;

import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.tsemp.message.EMSMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AdjustmentPopupFragment extends BaseAdjustmentFragment {

    private static final Logger logger = LoggerFactory.getLogger(AdjustmentPopupFragment.class);

    /**
     * Maps the app id of each pending get request to its message name. An entry is removed when
     * its reply arrives.
     */
    private final Map<Integer, String> appIds = new HashMap<>();
    /**
     * Holds the same mapping for set requests. Whether an app id is present here decides if a
     * reply is handled as a set response.
     */
    private final Map<Integer, String> setAppIds = new HashMap<>();

    /**
     * Tags of the views edited since the last completed save. Because it is a set, a view edited
     * several times appears once.
     */
    private final Set<String> changes = new HashSet<>();

    /**
     * Invoked when the response to a set message is received from the unit.
     */
    protected abstract void onSetResponseReceived(EMSMessage message, int appId);

    /**
     * Called for a reply to a get request while change notifications are disabled. Exceptions
     * thrown here are logged by the caller and not propagated.
     */
    protected abstract void onGetResponseReceived(EMSMessage message, int appId);



    /**
     * Append the value of the changed view to the values of the save message.
     * May be array or other complex object.
     */
    protected abstract boolean appendChange(String change, View view, Map<String, Object> message);
    /**
     * Name of the message that saveValue builds from the recorded changes.
     */
    protected abstract String getMainSetMessageName();


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Refresh resends requests as a user request, subject to the base class cooldown. Save
        // shows a toast and then runs the base save flow, which may show a warning dialog before
        // saving.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                sendMessages(true);
                return true;
            case R.id.action_save:
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Registers a pending set request. A second request with the same app id replaces the earlier
     * name.
     */
    protected void addSetAppId(String messageName, int appId) {
        setAppIds.put(appId, messageName);
    }

    protected void addAppId(String messageName, int appId) {
        this.appIds.put(appId, messageName);
    }

    /**
     * Returns null once the reply for appId has arrived, because onGetMessage removes the entry.
     */
    protected String getMessageName(int appId) {
        return this.appIds.get(appId);
    }

    /**
     * Returns null once the set reply for appId has been handled.
     */
    protected String getSaveMessageName(int appId) {
        return this.setAppIds.get(appId);
    }

    @Override
    public final void messageReceived(EMSMessage msg) {
        // A reply counts as a save reply only while its app id is still in setAppIds. Any other id
        // falls through to the get path.
        if (isSaveAppId(msg.getAppId())) {
            onSetMessage(msg, msg.getAppId());
        } else {
            onGetMessage(msg, msg.getAppId());
        }
    }

    private boolean isSaveAppId(int appId) {
        return setAppIds.get(appId) != null;
    }

    private void onGetMessage(EMSMessage msg, int appId) {
        String messageName = appIds.get(appId);
        // The entry is removed before the pending-change check, so a skipped reply is still
        // forgotten.
        appIds.remove(appId);
        // Skip processing if receiving messages for values that have been changed
        if (this.valueChanged || this.valueChanging) {
            return;
        }
        try {
            // Disabling notifications stops onViewValueChanged from recording views that the reply
            // updates. The finally block re-enables them even when the callback throws.
            valueChangedSupport.setEnabled(false);
            onGetResponseReceived(msg, appId);
        } catch (Exception e) {
            logger.warn("Exception while handling GET response of '{}'", messageName, e);
            // skip the exception and continue execution
        } finally {
            valueChangedSupport.setEnabled(true);
        }
    }

    /**
     * What to do when set message has been received successfully
     *
     * @param msg   message received after successful set request
     * @param appId app id of incoming msg
     */

    private void onSetMessage(EMSMessage msg, int appId) {
        String messageName = setAppIds.get(appId);
        // The name is read before removal so that the warning below can still include it.
        setAppIds.remove(msg.getAppId());
        try {
            // A SET reply clears every change only if onSetResponseReceived completes.
            onSetResponseReceived(msg, msg.getAppId());
            clearChanges();
        } catch (Exception e) {
            logger.warn("Exception while handling SET response of '{}'", messageName, e);
            // skip the exception and continue execution
        }
    }

    @Override
    public void saveValue() {
        // If there is no view or no recorded change produced a value, no message is built and
        // nothing is sent.
        final EMSMessage msg = buildSaveMessage(getMainSetMessageName());
        if(msg != null ) {
            // The app id is registered before sending so that the reply is recognised as a set
            // response and not routed to the get path.
            addSetAppId(getMainSetMessageName(), msg.getAppId());
            getMainActivity().sendMessage(msg, this);
        }
    }

    private EMSMessage buildSaveMessage(String messageName) {
        // Without a view, the recorded tags cannot be resolved to views.
        if(this.getView() == null)
            return null;

        final Map<String, Object> values = new HashMap<>();
        for( String key : getChanges()) {
            // Each recorded tag is looked up as a view tag. appendChange decides what to add to
            // the values, and its boolean result is ignored here.
            appendChange(key, this.getView().findViewWithTag(key), values);
        }
        final EMSMessage msg;
        // If no appendChange call added a value, no message is created.
        if( !values.isEmpty()) {
            msg = getMainActivity().createMessage(messageName, values);
        } else {
            msg = null;
        }
        return  msg;
    }
    /**
     * Records the view's tag as a change and notifies listeners, but only while notifications are
     * enabled, so not during a get-response update.
     */
    protected void onViewValueChanged(View v) {
        if(v == null) {
            return;
        }
        if(valueChangedSupport.isEnabled()) {
            // When the tag yields no String key, the change event still fires but nothing is
            // recorded for the save message.
            String key = ObjectConvertUtils.convertInstanceOfObject(v.getTag(), String.class);
            if(key != null) {
                changes.add(key);
            }
            // Fires for every accepted change, including repeats of a tag that is already
            // recorded.
            valueChangedSupport.fire(true);
        }
    }

    protected Set<String> getChanges() {
        return this.changes;
    }

    protected void clearChanges() {
        this.changes.clear();
    }

    protected boolean removeChange(String key) {
        return changes.remove(key);
    }
}
