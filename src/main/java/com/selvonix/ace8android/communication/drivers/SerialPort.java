/*
 * Declares the operations of a byte-level serial port: open, close, read and write a sized buffer,
 * and set the line parameters.
 */
package com.selvonix.ace8android.communication.drivers;

import java.io.IOException;

public interface SerialPort {
    void open() throws IOException;
    void close();
    int read(byte[] data, int size) throws IOException;
    int write(byte[] data, int size) throws IOException;
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
}
