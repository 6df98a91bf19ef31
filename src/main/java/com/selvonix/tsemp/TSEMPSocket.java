/*
 * Closeable pair of input and output streams; a device closes the socket instead of each stream.
 */
package com.selvonix.tsemp;

import java.io.Closeable;

public interface TSEMPSocket extends Closeable {

    TSEMPInStream getInputStream();

    TSEMPOutStream getOutputStream();

}
