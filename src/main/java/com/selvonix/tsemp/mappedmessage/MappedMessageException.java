package com.selvonix.tsemp.mappedmessage;

import com.selvonix.element.communication.exception.CommunicationException;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;

/**
 * Exception base type thrown by the {@link MappedMessageListProcessor#sendEmsMessages} method. The {@link EMSMessage} that 
 * caused the exception can be retrieved with the {@link #getEmsMessage()} method. The {@link StatusMessage} received 
 * with error situations can be extracted from the EMS message with the {@link #getStatusMessage()} method.
 * <p>
 * If a status message was received and the exception was thrown due to its code, its code can also be retrieved directly
 * via the {@link #getStatusMessageCode()} method.
 *
 * 
 * @see InvalidMessageTypeException
 */
public abstract class MappedMessageException extends CommunicationException {

    private static final long serialVersionUID = 597667731557441418L;
    
    protected final EMSMessage emsMessage;
    
    public MappedMessageException (String description, EMSMessage emsMessage) {
        super(description);
        this.emsMessage = emsMessage;
    }
    
    public MappedMessageException(String description, Throwable cause, EMSMessage emsMessage) {
        super (description, cause);
        this.emsMessage = emsMessage;
    }
    
    public MappedMessageException(Throwable cause, EMSMessage emsMessage) {
        super(cause);
        this.emsMessage = emsMessage;
    }

    
    
    /**
     * The retrieved EMS message that caused the problem.
     * 
     * @return  EmsMessage that was received as the reply 
     */
    public EMSMessage getEmsMessage() {
        return emsMessage;
    }
    
   
    /**
     * The retrieved status message that caused this exception. This is a shorthand method for 
     * retrieving a possibly received status message from within the {@link #getEmsMessage()}.
     * <p>
     * In a scenario that a status message was actually received, the {@link #getStatusMessage() } and
     * the {@link EMSMessage#getStatusCode()} have the same value assuming that the message type is
     * {@link MessageType#MESSAGE_TYPE_STATUS}.
     * 
     * @return  StatusMessage that was received from the element or null
     * 
     * @see #getEmsMessage()
     */
    public StatusMessage getStatusMessage() {
        return (emsMessage != null ? (emsMessage.getMessageType() == MessageType.MESSAGE_TYPE_STATUS ?
                emsMessage.getStatusCode() : null) : null);
    }

    
    /**
     * A shorthand to get the status message code. Equivalent to:
     * <pre>
     *     StatusMessage sm = exception.getStatusMessage();
     *     int statusCode = sm != null ? sm.getValue() : -1;  
     * </pre>
     * 
     * @return value got via {@link #getStatusMessage()} or -1 if the latter returned null
     */
    @Override
    public int getStatusMessageCode() {
        StatusMessage status = getStatusMessage();
        return (status != null ? status.getValue() : -1);
    }

}
