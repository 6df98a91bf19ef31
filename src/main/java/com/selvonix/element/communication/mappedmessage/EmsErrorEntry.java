/*
 * Pairs a failure with an optional status code. The code is filled in only when the
 * CommunicationException overload is chosen, which Java decides from the argument's compile-time
 * type.
 */
package com.selvonix.element.communication.mappedmessage;

import com.selvonix.element.communication.exception.CommunicationException;

public class EmsErrorEntry {

    public final Integer statusMessage;

    public final Exception exception;

    public EmsErrorEntry(Exception exception) {
        this.exception = exception;
        statusMessage = null;
    }

    public EmsErrorEntry(CommunicationException exception) {
        this.statusMessage = exception.getStatusMessageCode();
        this.exception = exception;
    }
}
