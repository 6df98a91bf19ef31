/*
 * Holder pairing a port's dotted address with its change count, as decoded and encoded by
 * PortChangeCountersParser; toString prints address, colon, count.
 */
package com.selvonix.tsemp.message.parser;

public class PortChangeCounter {

	private String ipAddress;
	private int changeCounter;

	/**
	 * Leaves the address null and the count 0 until the setters run.
	 */
	public PortChangeCounter() {
	}

	public PortChangeCounter(String ipAddress, int changeCounter) {
		this.ipAddress = ipAddress;
		this.changeCounter = changeCounter;
	}

	@Override
	public String toString() {
		return ipAddress + ": " + changeCounter;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getChangeCounter() {
		return changeCounter;
	}

	public void setChangeCounter(int changeCounter) {
		this.changeCounter = changeCounter;
	}
}
