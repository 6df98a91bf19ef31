package com.selvonix.tsemp.mappedmessage;

/**
 * An interface for an element type VO that usually does not send any message back to the EMS (in reply to any message).
 */
public interface NoResponseFromElement {

}
