/*
 * Converts the general device-data message between its payload and named strings in the inherited
 * values map. parse takes type name, hardware version and serial number from the first three
 * Pascal strings and decodes the application version from the payload's trailing bytes. getData
 * writes them back in the same order, appending the type extension to the type name.
 */
package com.selvonix.tsemp.message.parser;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.parser.format.BitPatternFormat;
import com.selvonix.tsemp.utils.PascalString;

import java.util.List;

public class GenDataParser extends AbstractParser {

	public static final String KEY_TYPE_NAME = "typeName";
	public static final String KEY_TYPE_EXTENSION = "typeExtension";
	public static final String KEY_HW_VERSION = "hwVersion";
	public static final String KEY_SERIAL_NUMBER = "serialNumber";
	public static final String KEY_APP_VERSION = "appVersion";

	@Override
	public int getType() {
		return MessageType.MESSAGE_TYPE_GENERAL.getType();
	}

	@Override
	public int getSubType() {
		return GeneralMessage.EMS_GET_GEN_DATA.getValue();
	}

	public String getTypeName() {
		return (String) values.get(KEY_TYPE_NAME);
	}

	public void setTypeName(String typeName) {
		values.put(KEY_TYPE_NAME, typeName);
	}

	public String getTypeExtension() {
		return (String) values.get(KEY_TYPE_EXTENSION);
	}

	public void setTypeExtension(String typeExtension) {
		values.put(KEY_TYPE_EXTENSION, typeExtension);
	}

	public String getHwVersion() {
		return (String) values.get(KEY_HW_VERSION);
	}

	public void setHwVersion(String hwVersion) {
		values.put(KEY_HW_VERSION, hwVersion);
	}

	public String getSerialNumber() {
		return (String) values.get(KEY_SERIAL_NUMBER);
	}

	public void setSerialNumber(String serialNumber) {
		values.put(KEY_SERIAL_NUMBER, serialNumber);
	}

	public String getAppVersion() {
		return (String) values.get(KEY_APP_VERSION);
	}

	public void setAppVersion(String appVersion) {
		values.put(KEY_APP_VERSION, appVersion);
	}

	public void parse(EMSMessage message) {
		List<String> elements = PascalString.getPascalStrings(message.getPayload());
		
		if (elements.size() < 4) {
			throw new ParserException("Invalid gen data message");
		}
		setTypeName(elements.get(0));
		setHwVersion(elements.get(1));
		setSerialNumber(elements.get(2));
		String appVersionFormat = elements.get(3);
		// An empty fourth string leaves the app version entry as it already was in the map.
		if (appVersionFormat.length() > 0) {
			byte [] buffer;
			BitPatternFormat format = new BitPatternFormat();
			// A two-character version string selects the three-field pattern, whose 4, 4 and 8
			// character widths line up with the nibble-packed layout getData writes; any other
			// length uses two 4-wide fields over one byte.
			if (appVersionFormat.length() == 2) {
				format.setPattern("nnnn.nnnn.nnnnnnnn");
				// The version bytes come from the end of the whole payload, so this relies on the
				// version string being its last element.
				buffer = new byte[] { message.getPayload()[message.getPayload().length-2], message.getPayload()[message.getPayload().length-1] };
			} else {
				format.setPattern("nnnn.nnnn");
				buffer = new byte[] { message.getPayload()[message.getPayload().length-1] };
			}
			setAppVersion((String) format.format(buffer));
		}
	}

	public byte[] getData() {
		String typeExtension = getTypeExtension();
		// A missing extension is treated as empty so the concatenation below does not add the text
		// null.
		if (typeExtension == null) {
			typeExtension = "";
		}
		// Name and extension go out as one string, which parse reads back whole as the type name.
		byte [] s1 = PascalString.generatePascalString(getTypeName() + typeExtension);
		byte [] s2 = PascalString.generatePascalString(getHwVersion());
		byte [] s3 = PascalString.generatePascalString(getSerialNumber());
		String appVersion = getAppVersion();
		// The app version must hold a dot; for two parts, the parts on either side are sent as one
		// byte each after a leading 2. For example "3.17" becomes 2, 3, 17. For three parts, major
		// and minor share the first byte as high and low nibble and the build fills the second.
		byte [] s4;
		// split takes a regex, so the dot is escaped; unescaped, every character would count as a
		// separator.
		String[] parts = appVersion.split("\\.");
		if (parts.length == 3) {
			// Example: "1.2.34" gives 2, 0x12, 0x22, since 1 shifted left four bits ORed with 2 is
			// 0x12 and 34 is 0x22.
			s4 = new byte[] {
					0x2,
					(byte) ((Integer.parseInt(parts[0]) << 4) | Integer.parseInt(parts[1])),
					(byte) Integer.parseInt(parts[2])};
		} else {
			s4 = new byte[] {
				0x2,
				(byte) Integer.parseInt(appVersion.substring(0, appVersion.indexOf('.'))),
				(byte) Integer.parseInt(appVersion.substring(appVersion.indexOf('.') + 1))};
		}
		byte [] data = new byte[s1.length + s2.length + s3.length + s4.length];
		System.arraycopy(s1, 0, data, 0, s1.length);
		System.arraycopy(s2, 0, data, s1.length, s2.length);
		System.arraycopy(s3, 0, data, s1.length + s2.length, s3.length);
		System.arraycopy(s4, 0, data, s1.length + s2.length + s3.length, s4.length);
		return data;
	}
}
