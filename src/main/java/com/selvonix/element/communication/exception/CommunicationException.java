/*
 * Abstract checked exception base whose subclasses must supply an integer status message code,
 * which EmsErrorEntry copies when it wraps one.
 */
package com.selvonix.element.communication.exception;

public abstract class CommunicationException extends Exception {

    private static final long serialVersionUID = 108645433399599122L;

    public CommunicationException(String description) {
        super(description);
    }

    public CommunicationException(String description, Throwable cause) {
        super(description, cause);
    }

    public CommunicationException(Throwable cause) {
        super(cause);
    }

    public abstract int getStatusMessageCode();
}
