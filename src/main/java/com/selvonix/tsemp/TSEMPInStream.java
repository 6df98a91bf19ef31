package com.selvonix.tsemp;

import java.io.Closeable;
import java.io.IOException;

/**
 * Read side of a device connection; closed by TSEMPDevice on disconnect.
 */
public interface TSEMPInStream extends Closeable {

    /**
     * @return number of bytes read.
     */
    int read(byte[] buffer) throws IOException;

}
