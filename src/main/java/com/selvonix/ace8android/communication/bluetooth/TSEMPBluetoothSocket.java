/*
 * Wraps a connected Android BluetoothSocket as a TSEMPSocket, handing out its streams in the TSEMP
 * stream adapters and closing the socket itself on close.
 */
package com.selvonix.ace8android.communication.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.selvonix.tsemp.TSEMPInStream;
import com.selvonix.tsemp.TSEMPOutStream;
import com.selvonix.tsemp.TSEMPSocket;

import java.io.IOException;

public class TSEMPBluetoothSocket implements TSEMPSocket {

    private final BluetoothSocket socket;

    public  TSEMPBluetoothSocket(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override
    public TSEMPInStream getInputStream() {
        try
        {
            return new BluetoothInputStream(socket.getInputStream());
        }
        catch (IOException i) {
            // A failure to obtain the stream is not thrown; callers get null instead and must
            // check for it.
            return null;
        }
    }

    @Override
    public TSEMPOutStream getOutputStream() {
        try {
            return new BluetoothOutputStream(socket.getOutputStream());
        }
        catch (IOException i) {
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        this.socket.close();
    }
}
