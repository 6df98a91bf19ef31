/*
 * Closeable sink that receives each encoded outgoing message as one byte-array write.
 */
package com.selvonix.tsemp;

import java.io.Closeable;
import java.io.IOException;

public interface TSEMPOutStream extends Closeable {

    void write(byte[] data) throws IOException;

}
