/*
 * Request buffer with the command at byte 0, the target at byte 1 and the parameter at byte 2. The
 * default form is four bytes with byte 3 preset to 1, and the setters write straight into the
 * array getBytes returns.
 */
package com.selvonix.tsemp.message.messagetypes.elements;

public class ElementPayload {
	
	protected byte [] bytes;
	
	public ElementPayload(int size) {
		bytes = new byte[size];
	}
	
	public ElementPayload() {
		bytes = new byte[4];
		bytes[3] = 1;
	}

	public byte[] getBytes() {
		return bytes;
	}
	
	public void setCommand(int command) {
		bytes[0] = (byte) command;
	}
	
	public void setTarget(int target) {
		bytes[1] = (byte) target;
	}
	
	public void setParameter(int parameter) {
		bytes[2] = (byte) parameter;
	}

}
