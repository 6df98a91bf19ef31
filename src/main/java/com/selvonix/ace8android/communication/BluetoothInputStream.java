/*
 * Adapts a plain InputStream to the TSEMPInStream interface by passing every read straight
 * through, so the byte count, end-of-stream result and any IOException all come from the wrapped
 * stream.
 */
package com.selvonix.ace8android.communication;

import com.selvonix.tsemp.TSEMPInStream;

import java.io.IOException;
import java.io.InputStream;

public class BluetoothInputStream implements TSEMPInStream {

	final InputStream mInputStream;
	
	public BluetoothInputStream(InputStream inStream)
	{
		mInputStream = inStream;
	}

	@Override
	public int read(byte[] buffer) throws IOException
	{
		return mInputStream.read(buffer);
	}
}
