/*
 * Keeps a device identifier and a value map; getMessage asks the TSEMP singleton for that device's
 * property message factory.
 */
package com.selvonix.ace8android.communication;

import com.selvonix.tsemp.TSEMP;

import java.util.HashMap;
import java.util.Map;

public class DemoService {

	String deviceIdentifier;
	
	private Map<String, Object> valueMap = new HashMap<String, Object>();
	
	public void getMessage(){
		TSEMP.getInstance().getPropertyMessageFactoryForDevice(deviceIdentifier);
	}
	
	
}
