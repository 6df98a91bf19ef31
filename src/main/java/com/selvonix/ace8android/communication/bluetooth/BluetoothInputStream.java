/*
 * Adapts a plain InputStream, such as one taken from a Bluetooth socket, to the TSEMPInStream
 * interface by passing read and close straight through to it.
 */
package com.selvonix.ace8android.communication.bluetooth;

import com.selvonix.tsemp.TSEMPInStream;

import java.io.IOException;
import java.io.InputStream;

public class BluetoothInputStream implements TSEMPInStream {

    final InputStream inputStream;

    public BluetoothInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public int read(byte[] byteArr) throws IOException
    {
        return inputStream.read(byteArr);
    }

    @Override
    public void close() throws  IOException
    {
        this.inputStream.close();
    }
}
