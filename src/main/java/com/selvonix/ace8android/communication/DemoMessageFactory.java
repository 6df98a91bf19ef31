package com.selvonix.ace8android.communication;

import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.PropertyMessageFactory;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.parser.DeviceDefinition;
import com.selvonix.tsemp.parser.MappingDefinition;
import com.selvonix.tsemp.parser.MessageDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds requests from device definitions and answers them locally with an encoded default
 * response, so no device is needed.
 */
public class DemoMessageFactory extends PropertyMessageFactory {

	private DeviceDefinition mDeviceDefinition;
	private Map<Integer, MessageDefinition> mResponseMappings;

	private static DemoMessageFactory instance = null;
	
	public DemoMessageFactory(DeviceDefinition deviceDefinition, MappingDefinition groups) {
		super(deviceDefinition, groups);
		mDeviceDefinition = deviceDefinition;
		// Synchronised because requests and responses may be handled on different threads.
		mResponseMappings = Collections.synchronizedMap(new HashMap<Integer, MessageDefinition>());
	}

	public DemoMessageFactory(DeviceDefinition deviceDefinition, MappingDefinition groups,
			Map<Integer, MessageDefinition> responseMappings) {
		super(deviceDefinition, groups);
		mDeviceDefinition = deviceDefinition;
		mResponseMappings = responseMappings;
	}

	
	public static DemoMessageFactory getInstace(){
		return DemoMessageFactory.instance;
	}
	
	public static void setInstace(DemoMessageFactory df){
		DemoMessageFactory.instance = df;
	}
	
	@Override
	public void setResponseMappingsMap(Map<Integer, MessageDefinition> responseMappings) {
		mResponseMappings = responseMappings;
	}

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * E X T E R N A L L Y - U S A B L E   M E T H O D S
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	/**
	 * Creates an {@link EMSMessage} for sending to a device based on the named message definition,
	 * without parameters. If parameters are required, call {@link #createMessage(String, Map)}
	 * and supply a {@link Map} containing the parameters.
	 * 
	 * @param name The name of the message definition to create the message from
	 * @return {@link EMSMessage} whose data can be accessed, or null if this message definition cannot be found
	 */
	@Override
	public EMSMessage createMessage(String name) {
		return createMessage(name, null);
	}


	/**
	 * Creates an {@link EMSMessage} from the named message definition, encoding the given
	 * {@link Map} of parameters into its payload. The definition is remembered under the
	 * message's app id for building the response.
	 * 
	 * @param name The name of the message definition to create the message from
	 * @param map The {@link Map} of parameters to encode into the request
	 * @return {@link EMSMessage} whose data can be accesssed, or null if this message definition cannot be found
	 */
	@Override
	public EMSMessage createMessage(String name, Map<String, Object> map) {
		if (name == null || mDeviceDefinition.getMessageDefinitions() == null ||
				!mDeviceDefinition.getMessageDefinitions().containsKey(name)) {
			System.out.println("No definition found for message");
			return null;
		}
		MessageDefinition messageDefinition = mDeviceDefinition.getMessageDefinitions().get(name);
		MessageType type = messageDefinition.getRequest().getEmsMessageType();
		// Null parameters are passed to encode when the caller gives none.
		byte[] payload = messageDefinition.getRequest().encode(map);
		EMSMessage requestMsg = new EMSMessage.Factory(type).withRunningAppId().withPayload(payload).build();
		// The definition is stored under the request's app id so sendMessage can build the
		// matching response.
		mResponseMappings.put(requestMsg.getAppId(), messageDefinition);
		return requestMsg;
	}
	
	/**
	 * Each request can be answered only once: the mapping is removed, and an unknown or already
	 * answered app id gives a null definition and a NullPointerException.
	 */
	public EMSMessage sendMessage(EMSMessage requestMessage) {
		MessageDefinition responseDefinition = mResponseMappings.remove(requestMessage.getAppId());
		MessageType type = responseDefinition.getResponse().getEmsMessageType();
		byte[] payload = responseDefinition.getResponse().encode(null);
		// The response gets a fresh running app id, not the request's.
		return new EMSMessage.Factory(type).withRunningAppId().withPayload(payload).build();
	}
	

	/**
	 * Response parsing is not supported by this factory.
	 * 
	 * @param message The response EMSMessage received from the device.
	 * @return Always null
	 */
	@Override
	public Map<String, Object> parseMessage(EMSMessage message) {
		if (!mResponseMappings.containsKey(message.getAppId())) {
		}
		
		return null;
	}
	
}
