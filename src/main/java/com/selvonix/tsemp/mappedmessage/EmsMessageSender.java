/*
 * Contract for sending one EMS message and returning the reply message received for it.
 */
package com.selvonix.tsemp.mappedmessage;

import com.selvonix.tsemp.message.EMSMessage;

import java.io.IOException;

public interface EmsMessageSender {

	public EMSMessage sendReceiveMessage(EMSMessage emsMessage) throws InterruptedException, IOException,
			RetriesUsedUpException;

}
