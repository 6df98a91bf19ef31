/*
 * Drives a USB device as a single serial port through the CDC-ACM class protocol. open claims the
 * control and data interfaces and finds the bulk IN and OUT endpoints. setParameters then sends
 * the line coding and turns the control lines on with class control requests. read and write move
 * bytes over the bulk endpoints, each under its own lock, and close releases the interfaces and
 * the connection. open must come before any other call, and read and write throw once the port has
 * been closed.
 */
package com.selvonix.ace8android.communication.drivers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Driver of the Selvonix USB box, a CDC-ACM (USB serial) device: one port whose line settings are
 * set with CDC class requests and whose data goes over the bulk endpoints of the data interface.
 */
public class SelvonixCdcAcmSerialDriver {

    /**
     * bmRequestType for a host-to-device class request addressed to an interface, as the CDC
     * requests need.
     */
    private static final int USB_CDC_REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    /** DTR and RTS on. */
    private static final int CONTROL_LINES_ON = 0x03;
    /**
     * Each control request gives up after five seconds without an answer.
     */
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final CdcAcmSerialPort port;

    public SelvonixCdcAcmSerialDriver(UsbDevice device) {
        port = new CdcAcmSerialPort(device);
    }

    public SerialPort getPort() {
        return port;
    }

    private static class CdcAcmSerialPort extends UsbSerialPort {

        /**
         * Null before open and again after close; read and write check it before touching the
         * endpoints.
         */
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        CdcAcmSerialPort(UsbDevice device) {
            super(device);
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IOException("No connection to the USB device.");
            }
            this.connection = connection;
            // A composite device has a communication and a data interface; a simple one has one
            // interface that holds both.
            controlInterface = device.getInterface(0);
            // A fallback for devices whose interfaces report neither CDC class: the second
            // interface if there is one, else the first.
            dataInterface = device.getInterface(device.getInterfaceCount() > 1 ? 1 : 0);
            // If several interfaces share a class, the last one found is used.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    dataInterface = usbInterface;
                }
            }
            // Passing true disconnects a kernel driver that holds the interface. A
            // single-interface device claims the same interface twice.
            if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim the USB interfaces.");
            }
            // Only bulk endpoints are used, so an interrupt notification endpoint is skipped; if
            // there are several bulk endpoints in one direction, the last one wins.
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = endpoint;
                    } else {
                        writeEndpoint = endpoint;
                    }
                }
            }
            // If this throws, connection is already set and the interfaces are claimed, so close
            // still releases them.
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("The USB device has no bulk endpoints.");
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Line coding: baud rate (little-endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity,
            // data bits.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits };
            // Example: 9600 baud (0x2580), 8 data bits, 1 stop bit and no parity (0) give the
            // bytes 0x80 0x25 0x00 0x00 0x00 0x00 0x08. Any stopBits other than 2 is sent as 0.
            controlRequest(SET_LINE_CODING, 0, lineCoding);
            // Value 0x03 sets DTR (bit 0) and RTS (bit 1). This request has no data stage.
            controlRequest(SET_CONTROL_LINE_STATE, CONTROL_LINES_ON, null);
        }

        private void controlRequest(int request, int value, byte[] data) throws IOException {
            int length = data == null ? 0 : data.length;
            // The interface number goes in wIndex, and a negative result from controlTransfer
            // means the request failed.
            if (connection.controlTransfer(USB_CDC_REQUEST_TYPE, request, value, controlInterface.getId(), data,
                    length, CONTROL_TIMEOUT_MS) < 0) {
                throw new IOException("USB control request " + request + " failed.");
            }
        }

        /**
         * Reads what arrives within the timeout; 0 when nothing did.
         */
        @Override
        public int read(byte[] data, int timeoutMs) throws IOException {
            if (connection == null) {
                throw new IOException("The port is not open.");
            }
            // Concurrent reads wait for each other, but not for writes, which hold writeLock
            // instead.
            synchronized (readLock) {
                // At most data.length bytes; a short packet ends the transfer before the buffer is
                // full.
                int count = connection.bulkTransfer(readEndpoint, data, data.length, timeoutMs);
                // bulkTransfer gives a negative value on a timeout or an error, and both are
                // returned as 0.
                return Math.max(count, 0);
            }
        }

        @Override
        public int write(byte[] data, int timeoutMs) throws IOException {
            if (connection == null) {
                throw new IOException("The port is not open.");
            }
            synchronized (writeLock) {
                // bulkTransfer may send fewer bytes than asked, so this loops from the offset
                // until every byte is sent; the timeout applies to each transfer, not to the whole
                // write.
                int offset = 0;
                while (offset < data.length) {
                    int count = connection.bulkTransfer(writeEndpoint, data, offset, data.length - offset, timeoutMs);
                    if (count < 0) {
                        // Example: if the second transfer of a 100-byte write fails after 64 bytes
                        // were sent, the message reports 64.
                        throw new IOException("Writing to the USB device failed after " + offset + " bytes.");
                    }
                    offset += count;
                }
                // On success this equals data.length; an empty array returns 0 without any
                // transfer.
                return offset;
            }
        }

        @Override
        public void close() {
            // A second call does nothing, because connection was set to null by the first.
            if (connection != null) {
                if (controlInterface != null) {
                    connection.releaseInterface(controlInterface);
                }
                if (dataInterface != null) {
                    connection.releaseInterface(dataInterface);
                }
                connection.close();
                connection = null;
            }
        }
    }
}
