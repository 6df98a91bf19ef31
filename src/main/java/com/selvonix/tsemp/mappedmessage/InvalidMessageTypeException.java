/*
 * Exception for a reply whose EMS message type differs from the expected one, keeping the received
 * message.
 */
package com.selvonix.tsemp.mappedmessage;

import com.selvonix.tsemp.message.EMSMessage;

public class InvalidMessageTypeException extends MappedMessageException {

    public InvalidMessageTypeException(String description, EMSMessage receivedMessage) {
        super(description, receivedMessage);
    }

}
