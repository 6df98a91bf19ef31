/*
 * Parses and builds the payload of the general-data message, which is four Pascal strings: type
 * name, hardware version, serial number and application version. parse stores each field in the
 * inherited values map under the KEY_ constants, and getData reads them back through the same
 * getters to build the bytes. The application version is not taken from the fourth string's text.
 * It is read from the raw last one or two payload bytes and formatted by a bit pattern. getData
 * packs it back into a length-prefixed two-byte field.
 */
package com.selvonix.ace8android.utilities.unused;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.GeneralMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.parser.AbstractParser;
import com.selvonix.tsemp.message.parser.ParserException;
import com.selvonix.tsemp.parser.format.BitPatternFormat;
import com.selvonix.tsemp.utils.PascalString;

import java.util.List;

public class Temp_GenDataParser extends AbstractParser {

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

    @Override
    public void parse(EMSMessage msg) {
        List<String> list = PascalString.getPascalStrings(msg.getPayload());
        // Fewer than four strings raises ParserException, and no field is set, because the check
        // comes before any setter.
        if (list.size() < 4) {
            throw new ParserException("Invalid gen data message");
        }
        setTypeName(list.get(0));
        setHwVersion(list.get(1));
        setSerialNumber(list.get(2));
        String ver = list.get(3);
        // An empty version string leaves appVersion unset, so any value stored earlier stays in
        // the map.
        if (ver.length() > 0) {
            BitPatternFormat bpf = new BitPatternFormat();
            byte[] versionBytes = null;
            // The string's length only decides how many bytes to read; the bytes come from the end
            // of the payload. This relies on the version being the last field. The pattern's
            // groups add up to 16 bits for two bytes, or 8 bits for one.
            if (ver.length() == 2) {
                bpf.setPattern("nnnn.nnnn.nnnnnnnn");
                versionBytes = new byte[2];
                versionBytes[0] = msg.getPayload()[msg.getPayload().length - 2];
                versionBytes[1] = msg.getPayload()[msg.getPayload().length - 1];
            } else {
                bpf.setPattern("nnnn.nnnn");
                versionBytes = new byte[1];
                versionBytes[0] = msg.getPayload()[msg.getPayload().length - 1];
            }
            String appVersion = (String) bpf.format(versionBytes);
            setAppVersion(appVersion);
        }
    }

    @Override
    public byte[] getData() {
        // A non-null type extension is appended to the name before encoding, so the two travel as
        // one string.
        byte[] typeName = PascalString.generatePascalString(getTypeName() + (getTypeExtension() != null ? getTypeExtension() : ""));
        byte[] HwVersion = PascalString.generatePascalString(getHwVersion());
        byte[] SerialNumber = PascalString.generatePascalString(getSerialNumber());

        // appVersion must be non-null and contain at least one '.', since indexOf returning -1
        // would make the first substring throw.
        String appVer = getAppVersion();
        int majorV = Integer.parseInt(appVer.substring(0, appVer.indexOf(".")));
        // minorEnd is the index of a second '.', or -1 for a two-part version.
        int minorEnd = appVer.indexOf(".", appVer.indexOf(".") + 1);
        int minorV = Integer.parseInt(appVer.substring(appVer.indexOf(".") + 1, minorEnd < 0 ? appVer.length() : minorEnd));
        // For three parts, major and minor share one byte as high and low nibbles, and the third
        // part becomes the second byte. For example, "1.2.5" gives majorV 0x12 and minorV 5, so
        // the bytes are {2, 0x12, 0x05}, while "3.7" gives {2, 3, 7}.
        if (minorEnd >= 0) {
            majorV = (majorV << 4) | (minorV & 0x0F);
            minorV = Integer.parseInt(appVer.substring(minorEnd + 1));
        }

        // The leading 2 is the length byte of a two-byte Pascal-style field, matching the prefix
        // on the other three fields.
        byte[] AppVersion = new byte[]{2, (byte)majorV, (byte)minorV};
        byte[] data = new byte[typeName.length + HwVersion.length + SerialNumber.length + AppVersion.length];
        // start advances by each part's length, so the fields sit back to back in the same order
        // parse reads them.
        int start = 0;
        System.arraycopy(typeName, 0, data, start, typeName.length);
        start += typeName.length;
        System.arraycopy(HwVersion, 0, data, start, HwVersion.length);
        start += HwVersion.length;
        System.arraycopy(SerialNumber, 0, data, start, SerialNumber.length);
        start += SerialNumber.length;
        System.arraycopy(AppVersion, 0, data, start, AppVersion.length);

        return data;
    }

    /**
     * Each getter casts the entry stored by its setter, or returns null if nothing was stored.
     */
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

}
