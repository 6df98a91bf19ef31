/*
 * Command codes for element parameter requests (get, set, and set-and-store), each returned as an
 * unsigned byte value.
 */
package com.selvonix.tsemp.message.messagetypes.elements;

public enum ElementCommand {

	CTM_ACX_GET_PARAMETER (0x13),
	CTM_ACX_SET_PARAMETER (0x14),
	CTM_ACX_SET_PARAMETER_AND_STORE (0x24);
	
	private int value;
	
	private ElementCommand (final int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value & 0xFF;	
	}
	
}
