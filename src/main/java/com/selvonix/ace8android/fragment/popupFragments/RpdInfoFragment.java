/*
 * Shows a device's local and remote IPv4 and IPv6 addresses in four read-only labels. Each time
 * the screen resumes, and on the refresh action, it requests the "rpd_ip_addresses" message.
 * messageReceived fills the labels from the parsed reply. IPv4 values are shown exactly as
 * received. IPv6 values arrive as hex text and are converted to bytes, then formatted through
 * InetAddress. Any missing or unusable value shows "N/A".
 */
package com.selvonix.ace8android.fragment.popupFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.BaseFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.intergration.OnBackPressedExtra;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.ace8android.utilities.ObjectConvertUtils;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.utils.StringTools;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

public class RpdInfoFragment extends BaseFragment implements CommunicatingElement, OnBackPressedExtra {

    /**
     * These labels are bound in onCreateView and rewritten on every accepted reply, so
     * messageReceived relies on the view already having been created.
     */
    TextView localIPv4;
    TextView localIPv6;
    TextView remoteIPv4;
    TextView remoteIPv6;

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_rpd_info, container, false);
        ViewHelper.setupFocusHack(root);

        localIPv4 = (TextView) root.findViewById(R.id.local_ipv4_text);
        localIPv6 = (TextView) root.findViewById(R.id.local_ipv6_text);
        remoteIPv4 = (TextView) root.findViewById(R.id.remote_ipv4_text);
        remoteIPv6 = (TextView) root.findViewById(R.id.remote_ipv6_text);

        // The placeholder stays visible until the first usable reply arrives.
        localIPv4.setText("N/A");
        localIPv6.setText("N/A");
        remoteIPv4.setText("N/A");
        remoteIPv6.setText("N/A");

        contentViews.add(root);
        return root;
    }

    @Override
    public void messageReceived(EMSMessage msg) {
        // A rejected reply is dropped without touching the labels, so they keep whatever they
        // showed before.
        if (!MessageHelper.isMessageOk(msg)) {
            return;
        }

        Map<String, Object> map = getMainActivity().parseMessage(msg);
        // A null parse result also leaves all four labels unchanged; once the map exists, each
        // label is set independently of the others.
        if (map != null) {
            String str;

            // IPv4 text is displayed verbatim, with no format check; only a missing or non-String
            // value falls back to "N/A".
            str = ObjectConvertUtils.convertInstanceOfObject(map.get("local_ipv4"), String.class);
            localIPv4.setText((str != null) ? str : "N/A");

            try {
                str = ObjectConvertUtils.convertInstanceOfObject(map.get("local_ipv6"), String.class);
                if (str != null) {
                    // The byte array goes through the static InetAddress.getByAddress(byte[]),
                    // which accepts 4 or 16 bytes. For example, 16 bytes 2001 0db8 followed by
                    // zeros and 0001 print as 2001:db8:0:0:0:0:0:1. Any other length raises
                    // UnknownHostException, which is caught below.
                    InetAddress addr6 = Inet6Address.getByAddress(StringTools.hexValueToBytes(str));
                    str = addr6.getHostAddress();
                    localIPv6.setText(str);
                } else {
                    localIPv6.setText("N/A");
                }
            } catch (UnknownHostException | IllegalArgumentException ignored) {
                // Either a conversion failure or a bad address length ends with the same
                // placeholder as a missing value.
                localIPv6.setText("N/A");
            }

            str = ObjectConvertUtils.convertInstanceOfObject(map.get("remote_ipv4"), String.class);
            remoteIPv4.setText((str != null) ? str : "N/A");

            // Same conversion and fallback as the local IPv6 block above, applied to the remote
            // key.
            try {
                str = ObjectConvertUtils.convertInstanceOfObject(map.get("remote_ipv6"), String.class);
                if (str != null) {
                    InetAddress addr6 = Inet6Address.getByAddress(StringTools.hexValueToBytes(str));
                    str = addr6.getHostAddress();
                    remoteIPv6.setText(str);
                } else {
                    remoteIPv6.setText("N/A");
                }
            } catch (UnknownHostException | IllegalArgumentException ignored) {
                remoteIPv6.setText("N/A");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming always requests fresh addresses; the refresh action calls the same inherited
        // method with true instead of false.
        sendMessages(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_refresh:
                sendMessages(true);
                return true;
            case R.id.action_save:
                // The toast is shown before saveValues runs, so it appears whatever the save
                // outcome.
                Toast.makeText(getMainActivity(), "Saving", Toast.LENGTH_LONG).show();
                saveValues();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void sendMessage() {
        // If the message cannot be created, nothing is sent and the labels keep their current
        // text.
        EMSMessage msg = getMainActivity().createMessage("rpd_ip_addresses");
        if (msg != null) {
            getMainActivity().sendMessage(msg, this);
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
}
