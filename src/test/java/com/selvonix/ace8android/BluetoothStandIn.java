package com.selvonix.ace8android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.DvxLink;

/**
 * Stand-in for a paired Bluetooth device (a device is not rebuilt here), as a Robolectric shadow:
 * {@link #pair} makes the adapter on and the device bonded, and the RFCOMM socket that the app opens
 * to it is the stand-in device's DVX line ({@link DvxLink}) to a StandInDevice's address.
 */
@Implements(BluetoothDevice.class)
public class BluetoothStandIn extends ShadowBluetoothDevice {

    private static final Map<String, String> standIns = new HashMap<>();

    @RealObject
    private BluetoothDevice device;

    /** The device with this name and MAC address is paired; its line goes to the stand-in at the address. */
    public static void pair(String name, String mac, String standInAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice(mac);
        shadowOf(paired).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(paired);
        shadowOf(adapter).setBondedDevices(bonded);
        standIns.put(mac, standInAddress);
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        ShadowBluetoothSocket line = Shadow.extract(socket);
        new DvxLink(line.getOutputStreamSink(), line.getInputStreamFeeder(), standIns.get(device.getAddress())).start();
        return socket;
    }
}
