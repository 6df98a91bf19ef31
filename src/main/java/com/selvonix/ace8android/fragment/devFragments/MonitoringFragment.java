/*
 * Shows the monitoring layout and hands its control container to the base navigation fragment
 * through the inherited contentViews list. Menu actions either refresh (sendMessages(true)) or
 * show a "Saving" toast and call saveValues(). Incoming messages pass through only while
 * moduleDataAppId holds a value equal to the message's app id; the main activity then parses the
 * message and the id is cleared.
 */
package com.selvonix.ace8android.fragment.devFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseNavigationFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.tsemp.message.EMSMessage;

public class MonitoringFragment extends BaseNavigationFragment implements CommunicatingElement {

    /**
     * Null means no reply is awaited, and messageReceived then ignores every message.
     */
    private Integer moduleDataAppId = null;


    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {

        View view = layoutInflater.inflate(R.layout.fragment_monitoring, viewGroup, false);
        contentViews.add((LinearLayout) view.findViewById(R.id.control_container));
        // Without this flag the fragment takes no part in the options menu, so the refresh and
        // save actions never reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case  R.id.action_refresh:
                sendMessages(true);
                return true;
            case R.id.action_save:
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
        }
        // Any other item id falls through to the base class handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void sendMessage() {

    }

    @Override
    public void messageReceived(EMSMessage emsMessage) {
        if (moduleDataAppId != null && moduleDataAppId.equals(emsMessage.getAppId())) {
            getMainActivity().parseMessage(emsMessage);
            // Clearing the id means only the first matching reply is parsed, and later messages
            // with the same app id are dropped.
            moduleDataAppId = null;
        }
    }
}
