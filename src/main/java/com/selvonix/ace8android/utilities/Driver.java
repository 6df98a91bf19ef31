/*
 * Read-only view of a decoded driver code, giving its numeric value, type flags, IPv6 support and
 * generation as text or as a number.
 */
package com.selvonix.ace8android.utilities;

public interface Driver
{
	int getDriver();
	boolean ipv6Support();
	boolean isDigi();
	boolean isRpd();
	boolean isRisModule();
	boolean isTransmitter();
	boolean isReceiver();
	boolean isTransponder();
	boolean isPlugin();
	String getGenerationText();
	Integer getGeneration();
}
