/*
 * Stand-in for the Selvonix USB box on the phone's USB host port (a device is not rebuilt here), as
 * Robolectric shadows: plugIn attaches a CDC-ACM device (vendor 6667, product 1) whose
 * serial line is the stand-in device's DVX line (DvxLink) to a StandInDevice's address;
 * Android's permission prompt is answered with answerPermission. The line carries data once
 * its line coding is 460800 baud, 8 data bits, no parity, 1 stop bit.
 */
package com.selvonix.ace8android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import standin.DvxLink;

@Implements(UsbManager.class)
public class UsbStandIn extends ShadowUsbManager {

    private static final int VENDOR_ID = 6667;
    private static final int PRODUCT_ID = 1;
    private static final int SET_LINE_CODING = 0x20;
    private static final Map<String, String> standIns = new HashMap<>();
    private static UsbDevice asking;
    private static PendingIntent answer;

    /** The box is plugged in; its line goes to the stand-in at the address. */
    public static UsbDevice plugIn(String standInAddress) {
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 2, 0, 0, "Selvonix",
                "USB box", "1.00", new UsbConfiguration[] {configuration}, "S0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "S0001";
                    }
                });
        standIns.put(device.getDeviceName(), standInAddress);
        Context context = RuntimeEnvironment.getApplication();
        UsbStandIn shadow = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        shadow.addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** The user answers Android's prompt for the permission that the app asked for last. */
    public static void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        Context context = RuntimeEnvironment.getApplication();
        UsbStandIn shadow = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        if (granted) {
            shadow.grantPermission(asking);
        }
        answer.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, asking)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    /**
     * This only records the device and the intent for answerPermission. Unlike Android, no prompt
     * is shown and nothing is sent until the test answers.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        asking = device;
        answer = pendingIntent;
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        Connection line = Shadow.extract(connection);
        line.standInAddress = standIns.get(device.getDeviceName());
        return connection;
    }

    /** The box's serial line as the connection to it carries it. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {

        private String standInAddress;
        private PipedOutputStream toDevice;
        private PipedInputStream fromDevice;

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                int timeout) {
            if (request == SET_LINE_CODING) {
                ByteBuffer coding = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
                boolean lineMatches = coding.getInt() == 460800 && coding.get() == 0 && coding.get() == 0
                        && coding.get() == 8;
                if (lineMatches && toDevice == null) {
                    try {
                        toDevice = new PipedOutputStream();
                        PipedOutputStream toApp = new PipedOutputStream();
                        fromDevice = new PipedInputStream(toApp, 4096);
                        new DvxLink(new PipedInputStream(toDevice, 4096), toApp, standInAddress).start();
                    } catch (IOException e) {
                        return -1;
                    }
                }
            }
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        /** Writes go to the device; a read returns what the device sent within the timeout, 0 if nothing. */
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    // Unlike a real bulk transfer, bytes written before a matching line coding are
                    // dropped, while the full length is still reported.
                    if (toDevice != null) {
                        toDevice.write(buffer, offset, length);
                    }
                    return length;
                }
                long end = System.currentTimeMillis() + timeout;
                while (fromDevice == null || fromDevice.available() == 0) {
                    if (System.currentTimeMillis() >= end) {
                        return 0;
                    }
                    Thread.sleep(2);
                }
                // Every IN endpoint reads the same line, and a read returns at most what is
                // already buffered.
                return fromDevice.read(buffer, offset, Math.min(length, fromDevice.available()));
            } catch (IOException | InterruptedException e) {
                return -1;
            }
        }
    }
}
