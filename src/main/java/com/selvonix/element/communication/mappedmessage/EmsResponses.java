/*
 * Collects, per message name, either a response value or an error entry, and classifies what was
 * collected as a ConversationState. Both maps are stored as given; the no-argument constructor
 * starts with empty insertion-ordered maps, and the add methods write straight into them.
 */
package com.selvonix.element.communication.mappedmessage;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmsResponses {

	private final Map<String, Object> responseValues;

	private final Map<String, EmsErrorEntry> errorResponses;

	/**
	 * Maps are kept by reference. A null map makes the add methods throw NullPointerException,
	 * though getConversationState tolerates it.
	 */
	public EmsResponses(Map<String, Object> responseValues, Map<String, EmsErrorEntry> errorResponses) {
		super();
		this.responseValues = responseValues;
		this.errorResponses = errorResponses;
	}

	// convenience constructor that starts with two empty maps
	public EmsResponses() {
		this(new LinkedHashMap<String, Object>(), new LinkedHashMap<String, EmsErrorEntry>());
	}

	public Map<String, Object> getResponseValues() {
		return this.responseValues;
	}

	public Map<String, EmsErrorEntry> getErrorResponses() {
		return this.errorResponses;
	}

	/**
	 * Example: values {a=null} with errors {b=entry} give ONLY_ERRORS, values {a=5} with no errors
	 * give ONLY_VALUES, and both maps empty or null give NO_CONVERSATION.
	 */
	public ConversationState getConversationState() {
		// first check if there are any normal responses, then check if there are any errors;
		// null response values do not count as received.
		boolean receivedConversation = false;
		if (responseValues != null) {
			for (Object value : responseValues.values()) {
				if (value != null) {
					receivedConversation = true;
					break;
                }
			}
		}
		if (receivedConversation) {
            if (errorResponses != null && !errorResponses.isEmpty()) {
                return ConversationState.VALUES_AND_ERRORS;
            } else {
                return ConversationState.ONLY_VALUES;
            }
        } else {
            if (errorResponses != null && !errorResponses.isEmpty()) {
                return ConversationState.ONLY_ERRORS;
            } else {
                return ConversationState.NO_CONVERSATION;
            }
        }
	}

	/**
	 * A repeated message name replaces its earlier value, and the same name may be in both the
	 * value map and the error map.
	 */
	public void addResponseValue(String messageName, Object responseValue) {
		this.responseValues.put(messageName, responseValue);
	}

	public void addErrorResponse(String messageName, EmsErrorEntry errorResponse) {
		this.errorResponses.put(messageName, errorResponse);
	}

	public static enum ConversationState {
        NO_CONVERSATION, ONLY_ERRORS, VALUES_AND_ERRORS, ONLY_VALUES
    }
}
