/*
 * Turns an element message into a map from caller-supplied names to values, using AcxMessage for
 * the mask and value decoding; any other message type yields null.
 */
package com.selvonix.ace8android.utilities.unused;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;

import java.util.HashMap;
import java.util.Map;

public class AcxMessageParser {

    public static Map<String, Object> parseMessage(EMSMessage emsMessage, String[] identifications) {
        if(!MessageType.MESSAGE_TYPE_ELEMENT.equals(emsMessage.getMessageType())) {
            return null;
        }
        AcxMessage acxMessage = new AcxMessage(emsMessage);
        Map<String, Object> answer = new HashMap<>();
        int j = 0;
        for (int i = 0; i < acxMessage.getCount(); i++) {
            Short value = null;
            // Bit i is tested most significant bit first within byte i / 8. j advances only on set
            // bits, so data is consumed in order and a clear bit maps its name to null.
            if(((acxMessage.getMask()[i / 8] & (0x80 >> (i % 8))) > 0)) {
                value = acxMessage.getData()[j++];
            }
            answer.put(identifications[i], value);
        }

        return answer;
    }
}
