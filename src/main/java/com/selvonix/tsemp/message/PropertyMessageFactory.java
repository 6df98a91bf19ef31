package com.selvonix.tsemp.message;

import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.parser.DeviceDefinition;
import com.selvonix.tsemp.parser.MappingDefinition;
import com.selvonix.tsemp.parser.MessageDefinition;
import com.selvonix.tsemp.parser.PayloadRootType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyMessageFactory {
    private static final Logger log = LoggerFactory.getLogger(PropertyMessageFactory.class.getSimpleName());

    private DeviceDefinition mDeviceDefinition;
    private Map<Integer, MessageDefinition> mResponseMappings;

    /**
     *
     * @param deviceDefinition to parse messages for
     * @param mappingDefinition to parse messages for
     */
    public PropertyMessageFactory(DeviceDefinition deviceDefinition, MappingDefinition mappingDefinition) {
        mDeviceDefinition = deviceDefinition;
        // This constructor makes a synchronized map; the other constructor and the setter use the
        // map exactly as passed.
        mResponseMappings = Collections.synchronizedMap(new HashMap<Integer, MessageDefinition>());
    }

    /**
     *
     * @param deviceDefinition to parse messages for
     * @param mappingDefinition to parse messages for
     * @param responseMappings to add request/message mappings
     */
    public PropertyMessageFactory(DeviceDefinition deviceDefinition, MappingDefinition mappingDefinition, Map<Integer, MessageDefinition> responseMappings) {
        mDeviceDefinition = deviceDefinition;
        mResponseMappings = responseMappings;
    }

    public void setResponseMappingsMap(Map<Integer, MessageDefinition> responseMappings) {
        mResponseMappings = responseMappings;
    }

    /**
     *
     * @param messageName of the message to create
     * @return EMS message instance of requested message
     */
    public EMSMessage createMessage(String messageName) {
        return createMessage(messageName, null);
    }

    /**
     *
     * @param messageName of the message to create
     * @param parameters to encode with message
     * @return EMS message instance of requested message
     */
    public EMSMessage createMessage(String messageName, Map<String, Object> parameters) {

        // Unknown or null names are logged and return null rather than throwing.
        if (messageName != null && mDeviceDefinition.getMessageDefinitions() != null && mDeviceDefinition.getMessageDefinitions().containsKey(messageName)) {
            MessageDefinition messageDefinition = mDeviceDefinition.getMessageDefinitions().get(messageName);
            PayloadRootType request = null;

            if (messageDefinition.getRequest() != null) {
                request = messageDefinition.getRequest();
            } else {
                // Falls back to the parametrized request when no plain request is defined; a null
                // result there would throw here.
                request = messageDefinition.getParametrizedRequest();
            }

            MessageType messageType = request.getEmsMessageType();
            byte[] payload = request.encode(parameters);

            EMSMessage emsMessage = new EMSMessage.Factory(messageType).withRunningAppId().withPayload(payload).build();
            // Keyed by app id so parseMessage can find the definition for the reply; the counter
            // wraps, so a long-pending request can be overwritten by a later one with the same id.
            mResponseMappings.put(emsMessage.getAppId(), messageDefinition);

            return emsMessage;
        } else {
            log.error("No definition found for message: {}", messageName);
        }

        return null;
    }

    /**
     *
     * @param emsMessage to parse
     * @return map of values
     */
    public Map<String, Object> parseMessage(EMSMessage emsMessage) {
        if (mResponseMappings.containsKey(emsMessage.getAppId())) {
            // The mapping is removed, so each request's reply is decoded only once and a second
            // reply with the same app id returns null.
            MessageDefinition messageDefinition = mResponseMappings.remove(emsMessage.getAppId());
            PayloadRootType response = null;

            if (messageDefinition.getResponse() != null) {
                response = messageDefinition.getResponse();
            } else {
                // Without a separate response definition, the parametrized request layout decodes
                // the reply payload.
                response = messageDefinition.getParametrizedRequest();
            }

            return response.decode(emsMessage.getPayload());
        } else {
            return null;
        }
    }
}
