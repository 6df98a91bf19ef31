/*
 * Converts the viewer-id message between its raw payload and a GUID string in the inherited values
 * map, with the GUID helper doing both conversions.
 */
package com.selvonix.tsemp.message.parser;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.utils.GUID;

public class ViewerIDParser extends AbstractParser {

	public static final String KEY_VIEWER_ID = "viewer_id";

	@Override
	public int getType() {
		return MessageType.MESSAGE_TYPE_GENERAL.getType();
	}

	@Override
	public int getSubType() {
		return GeneralMessage.EMS_GET_VIEWER_ID.getValue();
	}

	public String getViewerId() {
		return (String) values.get(KEY_VIEWER_ID);
	}

	public void setViewerID(String viewerId) {
		values.put(KEY_VIEWER_ID, viewerId);
	}

	public void parse(EMSMessage message) {
		String viewerId;
		// Any RuntimeException from the conversion is rethrown as ParserException with a fixed
		// message only, so callers see one error type but not the original cause.
		try {
			viewerId = GUID.createGUIDString(message.getPayload());
		} catch (RuntimeException e) {
			throw new ParserException("Invalid viewer id message");
		}
		setViewerID(viewerId);
	}

	public byte[] getData() {
		return GUID.createGUIDPayload(getViewerId());
	}
}
