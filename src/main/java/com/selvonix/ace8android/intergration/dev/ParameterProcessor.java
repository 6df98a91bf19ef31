/*
 * Batches reads and writes of device parameters and sends them through the main activity. Callers
 * queue entries with addParamToRequest or addParamToSet. Both maps are TreeMaps ordered by
 * subaddress, then by parameter, so entries that share a subaddress sit next to each other.
 * sendMessage and saveValue walk that order and cut it into one parameter list per subaddress.
 * Each list becomes an ElementMask, and one GET_ACX_PARAMETER or SET_AND_STORE_ACX_PARAMETER
 * message is built per subaddress, with this processor as the listener.
 */
package com.selvonix.ace8android.intergration.dev;

import android.content.Context;
import android.util.Pair;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.MessageHelper;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.messagetypes.elements.ElementMask;
import com.selvonix.tsemp.utils.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ParameterProcessor implements CommunicatingElement {

    /**
     * Keys are ordered by subaddress, then by parameter: (2,1), (1,9), (1,4) sort as (1,4), (1,9),
     * (2,1). Keys with the same pair compare as 0, so the TreeMaps hold them as one key.
     */
    private final Comparator<ParamInfo> comparator = new Comparator<ParamInfo>()  {
        @Override
        public int compare(ParamInfo lhs, ParamInfo rhs) {
            int res = 0;
            if (lhs.getSubaddress() < rhs.getSubaddress()) {
                res = -1;
            } else if (lhs.getSubaddress() == rhs.getSubaddress()){
                res = 0;
            } else {
                res = 1;
            }

            if (res == 0) {
                if (lhs.getParameter() < rhs.getParameter()) {
                    res = -1;
                } else if (lhs.getParameter() == rhs.getParameter()){
                    res = 0;
                } else {
                    res = 1;
                }
            }

            return res;
        }
    };

    /**
     * The ParamSetInfo map below uses this same ParamInfo comparator, so both maps share one
     * ordering. That ordering lets the send loops group by subaddress in a single pass.
     */
    Map<ParamInfo, ParameterizedGetElement> paramInfoParameterizedGetElementMap = new TreeMap<>(comparator);
    Map<ParamSetInfo, ParameterizedSetElement> paramInfoParameterizedSetElementMap = new TreeMap<>(comparator);
    /**
     * This stays null when the context is not a MainActivity, yet sendMessage and saveValue both
     * call through it.
     */
    private MainActivity mMainActivity;


    public ParameterProcessor(Context context) {
        if (context instanceof  MainActivity) {
            mMainActivity = (MainActivity) context;
        }
    }

    @Override
    public void messageReceived(EMSMessage message) {
        if (!MessageHelper.isMessageOk(message)) {
            return;
        }

        if (message.getMessageType().equals(MessageType.MESSAGE_TYPE_ELEMENT)) {

        }


    }

    @Override
    public void sendMessage() {
        // The LinkedHashMap keeps subaddresses in the order they are met, which is the
        // comparator's order.
        Map<Byte, byte[]> subaddressParameterMap = new LinkedHashMap<>();
        ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
        // -1 means no group has been started yet; a key with a different subaddress flushes the
        // bytes gathered so far.
        byte currentSubaddress = -1;
        for (Map.Entry<ParamInfo, ParameterizedGetElement> entry : paramInfoParameterizedGetElementMap.entrySet()) {

            if (currentSubaddress == entry.getKey().getSubaddress()) {
                // same subaddress

            } else {
                // For keys (1,3), (1,5), (2,7): reaching (2,7) stores [3,5] under subaddress 1,
                // then resets the stream for subaddress 2.
                if (currentSubaddress != -1 && currentSubaddress != entry.getKey().getSubaddress()) {
                    // save it to the map
                    byte[] b = bAOS.toByteArray();
                    subaddressParameterMap.put(currentSubaddress, b);
                }

                // create new
                currentSubaddress = entry.getKey().getSubaddress();
                bAOS.reset();

            }
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each parameter
            // becomes one byte.
            bAOS.write(entry.getKey().getParameter());
        }
        // The loop never flushes the last group, so it is stored here. The size check keeps an
        // empty map from storing an empty array under -1.
        if (paramInfoParameterizedGetElementMap.size() > 0) {
            byte[] b = bAOS.toByteArray();
            subaddressParameterMap.put(currentSubaddress, b);
        }

        try {
            bAOS.close();
        } catch (IOException e) {
            // do nothing
        }

        for (Map.Entry<Byte, byte[]> entry: subaddressParameterMap.entrySet()) {
            // ElementMask turns the group's parameter bytes into mask bytes, a start parameter and
            // a count; each is sent as a hex string.
            ElementMask mask = ElementMask.createMask(entry.getValue());
            String maskHexValue = StringTools.bytesToHexValue(mask.getMaskBytes());
            Map<String, Object> messageParams = new HashMap<>();
            messageParams.put("subaddress", StringTools.bytesToHexValue(new byte[]{entry.getKey().byteValue()}));
            messageParams.put("mask", maskHexValue);
            messageParams.put("parameter", StringTools.bytesToHexValue(new byte[]{(byte) mask.getStart()}));
            messageParams.put("valueCount", StringTools.bytesToHexValue(new byte[]{(byte) mask.getCount()}));

            // If createMessage returns null, that subaddress is skipped and the loop goes on.
            EMSMessage requestMessage = mMainActivity.createMessage("GET_ACX_PARAMETER", messageParams);
            if (requestMessage != null) {
                mMainActivity.sendMessage(requestMessage, this);
            }

        }

    }

    public void saveValue() {

        Map<Byte, Pair<byte[], List<Short>>> subaddressParameterMap = new LinkedHashMap<>();
        ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
        byte currentSubaddress = -1;
        List<Short> valueList = new ArrayList<>();

        for (Map.Entry<ParamSetInfo, ParameterizedSetElement> entry : paramInfoParameterizedSetElementMap.entrySet()) {

            if (currentSubaddress == entry.getKey().getSubaddress()) {
                // same subaddress

            } else {
                if (currentSubaddress != -1) {
                    // save it to the map
                    byte[] b = bAOS.toByteArray();
                    subaddressParameterMap.put(currentSubaddress, new Pair<byte[], List<Short>>(b, valueList));
                }

                // create new
                currentSubaddress = entry.getKey().getSubaddress();
                bAOS.reset();
                // A new list is needed here because the previous list object is already stored in
                // the map, and reusing it would mix groups.
                valueList = new ArrayList<>();

            }
            bAOS.write(entry.getKey().getParameter());
            valueList.add(entry.getKey().getValue());
        }
        if (paramInfoParameterizedSetElementMap.size() > 0) {
            byte[] b = bAOS.toByteArray();
            subaddressParameterMap.put(currentSubaddress, new Pair<byte[], List<Short>>(b, valueList));
        }
        for (Map.Entry<Byte, Pair<byte[], List<Short>>> entry: subaddressParameterMap.entrySet()) {
            ElementMask mask = ElementMask.createMask(entry.getValue().first);
            String maskHexValue = StringTools.bytesToHexValue(mask.getMaskBytes());
            Map<String, Object> messageParams = new HashMap<>();
            // Unlike sendMessage, the subaddress goes in as a Byte and the values under "data" as
            // a List of Short.
            messageParams.put("subaddress", entry.getKey());
            messageParams.put("mask", maskHexValue);
            messageParams.put("parameter", StringTools.bytesToHexValue(new byte[]{(byte) mask.getStart()}));
            messageParams.put("valueCount", StringTools.bytesToHexValue(new byte[]{(byte) mask.getCount()}));
            messageParams.put("data", entry.getValue().second);

            EMSMessage requestMessage = mMainActivity.createMessage("SET_AND_STORE_ACX_PARAMETER", messageParams);
            if (requestMessage != null) {
                mMainActivity.sendMessage(requestMessage, this);
            }
        }

        // Queued writes are discarded after one pass, so the next saveValue sends only what was
        // added since.
        paramInfoParameterizedSetElementMap.clear();

    }

    /**
     * A key with an already queued subaddress and parameter replaces the earlier element. The
     * request map is never cleared, so every sendMessage asks again for everything queued so far.
     */
    public void addParamToRequest(ParamInfo paramInfo, ParameterizedGetElement parameterizedGetElement) {
        paramInfoParameterizedGetElementMap.put(paramInfo, parameterizedGetElement);
    }

    public void addParamToSet(ParamSetInfo paramSetInfo, ParameterizedSetElement parameterizedSetElement) {
        paramInfoParameterizedSetElementMap.put(paramSetInfo, parameterizedSetElement);
    }

}
