/*
 * Stand-in for a paired Bluetooth device (a device is not rebuilt here), as a Robolectric shadow:
 * pair makes the adapter on and the device bonded, and the RFCOMM socket that the app opens
 * to it is the stand-in device's DVX line (DvxLink) to a StandInDevice's address.
 * inRangeLe puts a Bluetooth LE device in range of a scan, whose GATT offers the transparent
 * UART service: what the app writes to its write characteristic goes to the DVX line, and the line's
 * replies come back as notifications of its notify characteristic.
 */
package com.selvonix.ace8android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.DvxLink;

@Implements(BluetoothDevice.class)
public class BluetoothStandIn extends ShadowBluetoothDevice {

    private static final Map<String, String> standIns = new HashMap<>();

    @RealObject
    private BluetoothDevice device;

    /** The device with this name and MAC address is paired; its line goes to the stand-in at the address. */
    public static void pair(String name, String mac, String standInAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = device(name, mac, standInAddress);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(paired);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** The Bluetooth LE device with this name and MAC address is in range; its line goes to the stand-in at the address. */
    public static void inRangeLe(String name, String mac, String standInAddress) {
        BluetoothDevice device = device(name, mac, standInAddress);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -50, 0));
    }

    private static BluetoothDevice device(String name, String mac, String standInAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        standIns.put(mac, standInAddress);
        return device;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        ShadowBluetoothSocket line = Shadow.extract(socket);
        new DvxLink(line.getOutputStreamSink(), line.getInputStreamFeeder(), standIns.get(device.getAddress())).start();
        return socket;
    }

    /** The device comes in range of the GATT connection that the app asks for, and offers its service. */
    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        GattLine line = new GattLine(callback);
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, line);
        line.attach(gatt, standIns.get(device.getAddress()));
        new Handler(Looper.getMainLooper()).post(() -> {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.notifyConnection(device.getAddress());
        });
        return gatt;
    }

    /** The transparent UART service between the app's GATT callback and the DVX line. */
    private static class GattLine extends BluetoothGattCallback {

        private static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
        private static final UUID NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
        private static final UUID WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
        private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        /** The bytes a notification carries at the default MTU. */
        private static final int NOTIFICATION_SIZE = 20;

        private final BluetoothGattCallback app;
        private final PipedOutputStream toDevice = new PipedOutputStream();
        private final Executor confirmations = Executors.newSingleThreadExecutor();

        GattLine(BluetoothGattCallback app) {
            this.app = app;
        }

        void attach(BluetoothGatt gatt, String standInAddress) {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            OutputStream toApp = new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] bytes, int offset, int length) {
                    for (int at = offset; at < offset + length; at += NOTIFICATION_SIZE) {
                        notify.setValue(Arrays.copyOfRange(bytes, at, Math.min(at + NOTIFICATION_SIZE, offset + length)));
                        app.onCharacteristicChanged(gatt, notify);
                    }
                }
            };
            try {
                new DvxLink(new PipedInputStream(toDevice, 4096), toApp, standInAddress).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(WRITE)) {
                try {
                    toDevice.write(characteristic.getValue());
                } catch (IOException e) {
                    status = BluetoothGatt.GATT_FAILURE;
                }
            }
            // As Android does, the write is confirmed on another thread than the one that wrote.
            int written = status;
            confirmations.execute(() -> app.onCharacteristicWrite(gatt, characteristic, written));
        }
    }
}
