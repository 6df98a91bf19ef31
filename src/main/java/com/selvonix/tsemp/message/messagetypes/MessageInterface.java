/*
 * Declares getValue, the single method through which the message enums expose a numeric code.
 */
package com.selvonix.tsemp.message.messagetypes;

public interface MessageInterface {

    public int getValue();
}
