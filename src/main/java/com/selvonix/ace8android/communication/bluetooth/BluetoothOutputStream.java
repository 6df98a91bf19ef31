/*
 * Adapts a plain OutputStream, such as one taken from a Bluetooth socket, to the TSEMPOutStream
 * interface, passing write and close straight through unchanged.
 */
package com.selvonix.ace8android.communication.bluetooth;

import com.selvonix.tsemp.TSEMPOutStream;

import java.io.IOException;
import java.io.OutputStream;

public class BluetoothOutputStream implements TSEMPOutStream {

    private final OutputStream outputStream;

    public BluetoothOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void write(byte[] byteArr) throws IOException
    {
        this.outputStream.write(byteArr);
    }

    @Override
    public void close() throws IOException
    {
        this.outputStream.close();
    }
}
