/*
 * Base for serial ports backed by an Android USB device, holding the device and separate read and
 * write lock objects.
 */
package com.selvonix.ace8android.communication.drivers;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public abstract class UsbSerialPort implements SerialPort {

    protected final UsbDevice device;

    /**
     * Reads and writes have separate monitors, so a read and a write can hold their locks at the
     * same time.
     */
    protected final Object readLock = new Object();
    protected final Object writeLock = new Object();

    public UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public abstract void open(UsbDeviceConnection connection) throws IOException;

    /**
     * Deliberately empty; in this class a port is opened only through the overload that takes a
     * UsbDeviceConnection.
     */
    @Override
    public void open() {

    }
}
