/*
 * Converts the general alias-name message between its payload, a sequence of Pascal strings whose
 * first is the name, and the inherited values map. parse stores that name under KEY_ALIAS_NAME,
 * and getData encodes it back as a single Pascal string.
 */
package com.selvonix.tsemp.message.parser;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.utils.PascalString;

import java.util.List;

public class AliasNameParser extends AbstractParser {

	public static final String KEY_ALIAS_NAME = "aliasName";

	@Override
	public int getType() {
		return MessageType.MESSAGE_TYPE_GENERAL.getType();
	}

	@Override
	public int getSubType() {
		return GeneralMessage.EMS_ALIAS_NAME.getValue();
	}

	public String getAliasName() {
		return (String) values.get(KEY_ALIAS_NAME);
	}

	public void setAliasName(String aliasName) {
		values.put(KEY_ALIAS_NAME, aliasName);
	}

	public void parse(EMSMessage message) {
		List<String> elements = PascalString.getPascalStrings(message.getPayload());
		
		// Strings after the first are ignored; a payload with no strings at all is rejected.
		if (elements.size() < 1) {
			throw new ParserException("Invalid alias name message");
		}
		setAliasName(elements.get(0));
	}

	public byte[] getData() {
		return PascalString.generatePascalString(getAliasName());
	}
}
