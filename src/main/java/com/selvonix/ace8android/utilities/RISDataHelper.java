/*
 * Builds parameter-read request payloads for two modem subaddresses and decodes the replies into
 * MAC address, RISC IP address and RISC channel id. The static methods produce a request: a header
 * naming the get-parameter command and modem subaddress, then a mask of wanted parameter ids. An
 * instance takes the reply through parseResponse, which stores each two-byte parameter value under
 * one of six shared keys. The getters read those keys to build display strings. Each parse first
 * discards the previous results, so getters reflect only the last reply parsed.
 */
package com.selvonix.ace8android.utilities;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.CtmAcxMessage;
import com.selvonix.tsemp.parser.format.BitPatternFormat;
import com.selvonix.tsemp.parser.types.Mask;
import com.selvonix.tsemp.utils.StringTools;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RISDataHelper {

    private static final byte BOB_MODEM_SUBADDRESS		= (byte) 0x02;
    private static final byte ACE_MODEM_SUBADDRESS		= (byte) 0x30;
    private static final String RISC_IP_HIGH = "RISC_IP_HIGH";
    private static final String RISC_IP_LOW = "RISC_IP_LOW";
    private static final String MAC_HIGH = "MAC_HIGH";
    private static final String MAC_MID = "MAC_MID";
    private static final String MAC_LOW = "MAC_LOW";
    private static final String RISC_CHANNEL_ID = "RISC_CHANNEL_ID";

    /**
     * Ids 0x23–0x25, 0x5A, 0x5D and 0x5E appear in setParamValue as decimal 35–37, 90, 93 and 94.
     */
    private static final Byte[] paramsACE = { (byte) 0x23, (byte) 0x24, (byte) 0x25, (byte) 0x5A, (byte) 0x5D, (byte) 0x5E }; //MAC address + RISC parameters
    /**
     * Ids 0x52–0x54 and 0x57–0x59 appear in setParamValue as decimal 82–84 and 87–89. Both lists
     * fill the same six keys.
     */
    private static final Byte[] paramsBOB = { (byte) 0x52, (byte) 0x53, (byte) 0x54, (byte) 0x57, (byte) 0x58, (byte) 0x59 }; //MAC address + RISC parameters
    /**
     * Decoded two-byte values by key, replaced on every parse and read by the three getters.
     */
    private Map<String, Object> response = new HashMap<>();

    private static final byte ACX_GET_PARAMETER 		= (byte)CtmAcxMessage.CTM_MASK_ACX_GET_PARAMETER.getValue();

    /**
     * Layout is command byte, modem subaddress, two zero bytes, then the mask from
     * Mask.generateMask. The buffer is sized exactly, so array() holds only these bytes.
     */
    private static byte[] getRequestPayload(Byte[] params, byte mode, byte modemNum) {
        byte[] mask = Mask.generateMask(Arrays.asList(params));
        byte[] header = { mode, modemNum, (byte) 0x00, (byte) 0x00 };
        ByteBuffer data = ByteBuffer.allocate(header.length + mask.length);
        data.put(header);
        data.put(mask);

        return data.array();
    }

    public static byte[] getACERequestPayload() {
        return getRequestPayload(paramsACE, ACX_GET_PARAMETER, ACE_MODEM_SUBADDRESS);
    }

    public static byte[] getBOBRequestPayload() {
        return getRequestPayload(paramsBOB, ACX_GET_PARAMETER, BOB_MODEM_SUBADDRESS);
    }

    public void parseResponse(EMSMessage ctmResponse) {
        response = new HashMap<>();
        // A null or failed message leaves the map empty, so every getter returns its fallback.
        if(!MessageHelper.isMessageOk(ctmResponse)) return;

        byte[] data = ctmResponse.getPayload();
        if (data.length > 4) {
            int index = 0;
            List<Byte> paramIds = new ArrayList<>();

            //Get mask offset (first byte unknown; use of CTM Mask moved to separate operation)
            index = Mask.decodeMask(paramIds, data, index + 2);
            index += 2;
            //One parameter consists of two bytes, so the data length must be a sum of these.
            //This will make sure that in case of success, all the expected data is received
            if ((paramIds.size() * 2 + index) == data.length) {
                for (Byte id : paramIds) {
                    // Offset 0 reads the bytes at index and index+1.
                    byte[] paramData = getValue(data, index, 0);
                    setParamValue(id, paramData);
                    index += 2;
                }
            }
        }
    }

    private byte[] getValue(byte[] payload, int baseIndex, int offset) {
        baseIndex += offset;
        return new byte[] {payload[baseIndex], payload[baseIndex + 1]};
    }

    /**
     * The Byte id widens to int here. Ids not listed are ignored, and both modems' ids land on the
     * same keys.
     */
    private void setParamValue(int paramId, Object data) {
        switch (paramId) {
            case 35:
                response.put(RISDataHelper.MAC_HIGH, data);
                break;
            case 36:
                response.put(RISDataHelper.MAC_MID, data);
                break;
            case 37:
                response.put(RISDataHelper.MAC_LOW, data);
                break;
            case 82:
                response.put(RISDataHelper.RISC_CHANNEL_ID, data);
                break;
            case 83:
                response.put(RISDataHelper.RISC_IP_HIGH, data);
                break;
            case 84:
                response.put(RISDataHelper.RISC_IP_LOW, data);
                break;
            case 87:
                response.put(RISDataHelper.MAC_HIGH, data);
                break;
            case 88:
                response.put(RISDataHelper.MAC_MID, data);
                break;
            case 89:
                response.put(RISDataHelper.MAC_LOW, data);
                break;
            case 90:
                response.put(RISDataHelper.RISC_CHANNEL_ID, data);
                break;
            case 93:
                response.put(RISDataHelper.RISC_IP_HIGH, data);
                break;
            case 94:
                response.put(RISDataHelper.RISC_IP_LOW, data);
                break;
        }
    }

    public String getRiscIPAddress() {
        byte[] dataHigh = (byte[]) response.get(RISDataHelper.RISC_IP_HIGH);
        byte[] dataLow = (byte[]) response.get(RISDataHelper.RISC_IP_LOW);
        if (dataHigh != null && dataLow != null) {
            BitPatternFormat formatter = new BitPatternFormat();
            formatter.setPattern("nnnnnnnn.nnnnnnnn.nnnnnnnn.nnnnnnnn");
            // Needs both halves, with the high pair supplying the first two bytes. A formatter
            // exception gives "N/A", the same as missing data.
            byte data[] = { dataHigh[0], dataHigh[1], dataLow [0], dataLow[1]};
            try {
                return (String)formatter.format(data);
            } catch(Exception e) {
                return "N/A";
            }
        }
        return "N/A";
    }

    public String getRiscChannelId() {
        byte[] data = (byte[]) response.get(RISDataHelper.RISC_CHANNEL_ID);
        if (data != null) {
            // Masking stops sign extension: {0x01, 0x2C} gives 0x012C = 300, and {0x00,
            // (byte)0xFF} gives 255 rather than -1.
            int result = (((data[0] << 8) & 0xFF00) | (data[1] & 0x00FF));
            return Integer.toString(result);
        }
        return "";
    }

    public String getMacAddress() {
        byte[] macHigh = (byte[]) response.get(RISDataHelper.MAC_HIGH);
        byte[] macMid = (byte[]) response.get(RISDataHelper.MAC_MID);
        byte[] macLow = (byte[]) response.get(RISDataHelper.MAC_LOW);
        if (macHigh != null && macMid != null && macLow != null) {
            // Six bytes in high, mid, low order, turned into uppercase hex.
            byte data[] = { macHigh[0], macHigh[1], macMid[0], macMid[1], macLow[0], macLow[1]};
            return StringTools.toHexString(data).toUpperCase();
        }
        return "N/A";
    }
}
