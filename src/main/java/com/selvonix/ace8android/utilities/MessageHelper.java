/*
 * Classifies received EMS messages by status. A null message fails, and a message that is not of
 * the status type passes. A status message passes only with the OK code. Also spots router
 * response timeouts and turns a status code into text.
 */
package com.selvonix.ace8android.utilities;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHelper {
	private static final Logger logger = LoggerFactory.getLogger(MessageHelper.class);

	public static boolean isMessageOk(EMSMessage message) {
		if (message == null) {
			return false;
		}
		
		// Only status messages can fail here; any other type falls through to true. A status
		// message with a null code logs its subtype instead.
		if (MessageType.MESSAGE_TYPE_STATUS.equals(message.getMessageType())) {
			if (StatusMessage.EMS_STATUS_OK.equals(message.getStatusCode())) {
				return true;
			} else {
				if (message.getStatusCode() != null) {
					logger.debug("Received message status not ok: {}", message.getStatusCode());
				} else {
					logger.debug("Received unknown status code: {}", message.getSubtype());
				}
				return false;
			}
		}
		
		return true;
	}

    public static boolean isTimeout(EMSMessage message) {
        return message != null && MessageType.MESSAGE_TYPE_STATUS.equals(message.getMessageType()) && StatusMessage.EMS_ROUTER_RESPONSE_TIMEOUT.equals(message.getStatusCode());
    }

    public static String getStatusCode(EMSMessage echoRequest) {
        if (echoRequest != null) {
        	if(echoRequest.getStatusCode() != null) {
        		return echoRequest.getStatusCode().toString();
        	} else {
        		// A null code falls back to the subtype, so the text still identifies the message.
        		return String.format("Unknown status, %s", echoRequest.getSubtype());
        	}
        } else {
        	return "Invalid message";
        }
    }
}
