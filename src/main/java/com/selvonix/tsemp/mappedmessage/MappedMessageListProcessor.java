package com.selvonix.tsemp.mappedmessage;

import com.selvonix.element.communication.mappedmessage.DeviceMapping;
import com.selvonix.element.communication.mappedmessage.DeviceMappingRepository;
import com.selvonix.element.communication.mappedmessage.EmsErrorEntry;
import com.selvonix.element.communication.mappedmessage.EmsResponses;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;
import com.selvonix.tsemp.parser.DeviceDefinition;
import com.selvonix.tsemp.parser.FragmentationDef;
import com.selvonix.tsemp.parser.MessageDefinition;
import com.selvonix.tsemp.parser.PayloadRootType;
import com.selvonix.tsemp.utils.Either;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappedMessageListProcessor {

    private final static Logger log = LoggerFactory.getLogger(MappedMessageListProcessor.class);

    /**
     * Error handling mode of this processor class. Defines what kind of error messages sent to the
     * caller and what message result in excepton-type processor termination.
     */
    public enum ErrorHandling {
        
        /** No Errors collected. Errors will always result in the method being terminated with an
         * exception. */
        COLLECT_NONE,
        
        /** Only non-retriable Errors are collected - meaning all retriable Errors always result in
         * the method being terminated with an exception. However we will carry on in a method
         * transaction and collect both normal results and non-retriable status responses. 
         * This error handling can be used with the possibility to carry over received responses from
         * one call to the next in a retrying manner. */
        COLLECT_NON_RETRIABLE,
        
        /** All errors collected. Generally only communication errors should be allowed to be thrown
         * (such as no response received from the element). 
         * This error mode could be used singularily to try to carry on in a all-or-nothing transaction
         * as long as it is possible. */
        COLLECT_ALL         
    }
    
    
    protected boolean verifyReplyMessageType = true;

    protected final DeviceMappingRepository mappingRepository;

    protected final TsempMessageRepository messageRepository;

    protected final EmsMessageSender messageSender;

    protected Map<String, String> genericParameters = null;


    public MappedMessageListProcessor(DeviceMappingRepository deviceMappingRepository, TsempMessageRepository tsempMessageRepository, EmsMessageSender messageSender) {

        if (deviceMappingRepository == null || tsempMessageRepository == null || messageSender == null) {
            log.error("Invalid (null) values given to the MappedMessageListProcessor's constructor.");
            throw new IllegalArgumentException("Nulls not accepted.");
        } else {
            this.mappingRepository = deviceMappingRepository;
            this.messageRepository = tsempMessageRepository;
            this.messageSender = messageSender;
        }
    }

    

    
    public Map<String, Object> sendEmsMessages(List<String> messageNames, String deviceName)
            throws IllegalArgumentException, InvalidMessageTypeException, InterruptedException, IOException, IllegalStateException {
        return sendEmsMessages(messageNames, deviceName, null);
    }

    
    public Map<String, Object> sendEmsMessages(List<String> messageNames, String deviceName,
            Map<String, Map<String, Object>> messageParameters)
            throws IllegalArgumentException, InvalidMessageTypeException, InterruptedException, IOException, IllegalStateException {

        
        try {
            return sendEmsMessages(messageNames, deviceName, messageParameters, ErrorHandling.COLLECT_NONE, null).getResponseValues();
        } catch (RetriableCommunicationErrorException e) {
            Exception cause = (Exception) e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof InvalidMessageTypeException) {
                throw (InvalidMessageTypeException) cause;
            } else {
                throw new IOException(cause);
            }
        } catch (RetriesUsedUpException e) {
            Exception cause = (Exception) e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof InvalidMessageTypeException) {
                throw (InvalidMessageTypeException) cause;
            } else {
                throw new IOException(cause);
            }
        }
    }

    
    /**
     * Send messages of a device and collect potential error responses.
     * <p>
     * The responses received so far can be passed in as the intermediate state. Messages that
     * already have a response value or an error entry there are not sent again, and the new
     * results are added to that same object. Thus this function can be "continued" from
     * a state of responses so far.
     * <p>
     * This function can be used to initialize communications
     * or used repeatedly for retry support with a caller that
     * tracks which responses were received and carries them over to the next call.
     *  
     * @param messageNames names of the messages to send
     * @param deviceName name of the device whose mapping is used
     * @param messageParameters runtime parameters per message name, may be null
     * @param errorHandling which errors are collected instead of thrown
     * @param intermediateState responses received so far, or null
     * @return collected response values and error responses
     * @throws IllegalArgumentException
     * @throws InvalidMessageTypeException
     * @throws InterruptedException
     * @throws IOException
     * @throws IllegalStateException
     * @throws RetriesUsedUpException
     * @throws RetriableCommunicationErrorException 
     */
    public EmsResponses sendEmsMessages(List<String> messageNames,
            String deviceName, 
            Map<String, Map<String, Object>> messageParameters,
            ErrorHandling errorHandling,
            EmsResponses intermediateState)
            throws IllegalArgumentException, InvalidMessageTypeException, InterruptedException, IOException,
            IllegalStateException, RetriesUsedUpException, RetriableCommunicationErrorException {
        
        if (messageParameters == null) {
            messageParameters = Collections.emptyMap();
        }
        
        EmsResponses responses;
        if (intermediateState == null) {
            responses = new EmsResponses();
        } else {
            responses = intermediateState;
            messageNames = filterOutPerformedCommunication(messageNames, intermediateState);
        }

        DeviceMapping mapping = mappingRepository.lookupDeviceMapping(deviceName);

        if (mapping == null) {
            log.warn("Mapping for element {} not found.", deviceName);
            throw new IllegalArgumentException("Mapping for a device named '" + deviceName + "' not found.");
        }

        Map<String, Either<Map<String, Object>, EmsErrorEntry>> responseCache = new HashMap<>();  // "local" per device action cache

        for (String messageName : messageNames) {
            try {
                Map<String, Object> runtimeParameters = messageParameters.get(messageName);
                String messageDefinition = extractMessageDefinition(mapping, messageName); // may be null, if definitionless function call

                Either<Object, EmsErrorEntry> responseValue = handleMessage(messageDefinition, responseCache,
                        runtimeParameters, genericParameters, errorHandling);
                
                if (responseValue.right != null) {
                    responses.addErrorResponse(messageName, responseValue.right);
                } else {
                    responses.addResponseValue(messageName, responseValue.left); 
                }
                
            } catch (RetriableCommunicationErrorException e) {
                e.setMessageName(messageName);
                e.setReceivedResponses(responses); // store current received parts for possible carry-over next time
                throw e;
            } catch (RetriesUsedUpException e) {
                e.setMessageName(messageName);
                throw e; // => action aborted, no regard for remaining messages (either complete success or abort)
            } 
        }

        return responses;
    }


    /**
     * Return a list of the passed names, where names of already performed communications (present as
     * response values or error entries in the given response object) have been removed.
     * 
     * @param messageNames names of the messages to send
     * @param receivedResponses responses received so far
     * @return names of the messages still to be sent
     */
    private List<String> filterOutPerformedCommunication(List<String> messageNames,
            EmsResponses receivedResponses) {
        if (receivedResponses != null) {
            Map<String,Object> responseValues = receivedResponses.getResponseValues();
            if (responseValues == null) {
                responseValues = Collections.EMPTY_MAP;
            }
            Map<String,EmsErrorEntry> errorEntries = receivedResponses.getErrorResponses();
            if (errorEntries == null) {
                errorEntries = Collections.EMPTY_MAP;
            }
            
            List<String> acceptedMessages = new ArrayList<>();
            
            for (String messageName : messageNames) {
                if (! responseValues.containsKey(messageName)
                        && ! errorEntries.containsKey(messageName)) {
                    acceptedMessages.add(messageName);
                }
            }
            
            messageNames = acceptedMessages;
        }
        
        return messageNames;
    }

    private String extractMessageDefinition(DeviceMapping mapping, String messageName) {
        String messageDefinition = mapping.getMessageDefinition(messageName);
        
        if (messageDefinition == null && messageName.lastIndexOf(":") > 0) {
            int indexOfColon = messageName.lastIndexOf(":");
            String messageNamePart = messageName.substring(0, indexOfColon);
            messageDefinition = mapping.getMessageDefinition(messageNamePart);
        }
        
        return messageDefinition;
    }
    
    

    private Either<Object, EmsErrorEntry> handleMessage(
            String messageDefinition, Map<String, Either<Map<String,Object>, EmsErrorEntry>> emsResponseCache,
            Map<String, Object> runtimeParameters, Map<String,String> genericParameters, ErrorHandling errorHandling)
            throws IllegalArgumentException, InterruptedException, IOException, InvalidMessageTypeException,
                   IllegalStateException, RetriesUsedUpException, RetriableCommunicationErrorException {
        
        Either<Object, EmsErrorEntry> either;
        
        if (messageDefinition == null) {
            either = new Either<> (null, null);
        } else {
            
            if (runtimeParameters == null) {
                runtimeParameters = Collections.emptyMap();
            }
            
            EmsMessagePath messagePath = EmsMessagePath.parsePath(messageDefinition, genericParameters);
            String emsMessageKey = messagePath.getUniqueMessageKey(runtimeParameters); 

            Either<Map<String, Object>, EmsErrorEntry> responseCacheValues = emsResponseCache.get(emsMessageKey);

            if (responseCacheValues == null) {
                responseCacheValues = performTsempRequestAndUpdateCache(
                        emsResponseCache, runtimeParameters, errorHandling, messagePath, emsMessageKey);
            } 

            // return parse value of the results to caller
            if (responseCacheValues.right != null) {
                either = new Either<> (null, responseCacheValues.right);
            } else {
                Object responseValue = messagePath.parseResponseMessage(responseCacheValues.left);
                either = new Either<> (responseValue, null);
            }
        }
        
        return either;
    }

    
    private Either<Map<String, Object>, EmsErrorEntry> performTsempRequestAndUpdateCache(
            Map<String, Either<Map<String,Object>, EmsErrorEntry>> emsResponseCache,
            Map<String, Object> runtimeParameters,
            ErrorHandling errorHandling,
            EmsMessagePath messagePath,
            String emsMessageKey)
            throws
            InvalidMessageTypeException,
            InterruptedException,
            IOException,
            IllegalArgumentException,
            IllegalStateException,
            RetriesUsedUpException,
            RetriableCommunicationErrorException {
        
        Map<String, Object> responseValues;
        Either<Map<String,Object>, EmsErrorEntry> either;
        EmsErrorEntry errorEntry;
        
        try {
            responseValues = performTsempRequest(messagePath, runtimeParameters);
            
            either = new Either<> (responseValues, null);
            emsResponseCache.put(emsMessageKey, either);
            return either;
            
        } catch (IllegalArgumentException e) {
            if (errorHandling == ErrorHandling.COLLECT_NONE) {
                throw e;
            }
            errorEntry = new EmsErrorEntry(e);
            
        } catch (InvalidMessageTypeException e) {
            StatusMessage statusMessage = e.getStatusMessage();
            
            if (errorHandling == ErrorHandling.COLLECT_NON_RETRIABLE 
                    && statusMessage != null
                    && StatusMessage.isRetriable(statusMessage)) {
                
                throw new RetriableCommunicationErrorException(e);
            }
            if (errorHandling == ErrorHandling.COLLECT_NONE) {
                throw e;
            }
            errorEntry = new EmsErrorEntry(e);
            
        } catch (InterruptedException e) {
            if (errorHandling == ErrorHandling.COLLECT_NONE) {
                throw e;
            }
            Thread.currentThread().interrupt();
            errorEntry = new EmsErrorEntry(e);
            
        } catch (IOException e) {
            if (errorHandling == ErrorHandling.COLLECT_NONE 
                    || errorHandling == ErrorHandling.COLLECT_NON_RETRIABLE) {
                
                throw new RetriableCommunicationErrorException(e);
            }
            errorEntry = new EmsErrorEntry(e);
        
        } catch (IllegalStateException e) {
            if (errorHandling == ErrorHandling.COLLECT_NONE) {
                throw e;
            }
            errorEntry = new EmsErrorEntry(e);
        } catch (RetriesUsedUpException e) {
            log.debug("Retries used up for EMS element messages.", e);
            throw e;    // total failure - stop, even though gathering errors
        }
        
        Either<Map<String,Object>, EmsErrorEntry> errorValue = new Either<>(null, errorEntry);
        emsResponseCache.put(emsMessageKey, errorValue);
        return errorValue;
    }

    
    /**
     * Do the actual tsemp request to the element. Request more fragments while the replies are fragmented.
     * The values are combined to one response map.
     * 
     * @param messagePath
     * @param runtimeParameters
     * @throws IllegalArgumentException
     * @throws InterruptedException
     * @throws IOException
     * @throws InvalidMessageTypeException
     * @throws IllegalStateException
     * @throws RetriesUsedUpException
     */
    private Map<String, Object> performTsempRequest(EmsMessagePath messagePath, Map<String, Object> runtimeParameters)
            throws InterruptedException, IOException, InvalidMessageTypeException, IllegalArgumentException, IllegalStateException, RetriesUsedUpException {

        MessageDefinition tsempMessageDef = extractMessageDefinition(messagePath);

        PayloadRootType request = tsempMessageDef.getRequest();
        PayloadRootType response = tsempMessageDef.getResponse();

        Map<String, Object> requestParameters = new HashMap<>();

        if (messagePath.getRequestParameters() != null) {
            requestParameters.putAll(messagePath.getRequestParameters());
        }
        if (runtimeParameters != null) {
            requestParameters.putAll(runtimeParameters);
        }

        EMSMessage emsMessage = new EMSMessage.Factory(request.getEmsMessageType())
                .withRunningAppId()
                .withPayload(request.encode(requestParameters))
                .build();

        Map<String, Object> responseValues = null;
        
        while (emsMessage != null) {
            
            EMSMessage replyMessage = messageSender.sendReceiveMessage(emsMessage);

            if (verifyReplyMessageType && response.getEmsMessageType() != replyMessage.getMessageType()) {
                log.info("Got an invalid message type in reply. Expected {}, got {}.", response.getEmsMessageType(), replyMessage.getMessageType());
                throw new InvalidMessageTypeException("Expected " + response.getEmsMessageType() + ", got " + replyMessage.getMessageType() + ".", replyMessage);
            }

            responseValues = mergeResponseValues(responseValues, response, replyMessage.getPayload());

            if (replyMessage.isFragmented()) {
                FragmentationDef fragmentationDef = response.getFragmentation();

                if (fragmentationDef != null) {
                    log.debug("Got a fragmented EMS message.");
                    emsMessage = fragmentationDef.buildNextMessage(request, responseValues, requestParameters);
                } else {
                    log.warn("Got a fragmented EMS message, but fragmentation is not supported by the dynamic TSEMP definition.");
                    emsMessage = null; // to end loop
                }
            } else {
                emsMessage = null; // to end loop
            }
        }

        return responseValues;
    }



    /**
     * Looks up the message definition of the given path from the TSEMP definitions in the repository.
     * 
     * @param messagePath
     */
    private MessageDefinition extractMessageDefinition(EmsMessagePath messagePath)
            throws IOException, IllegalArgumentException {

        String messageDefinitionDoc = messagePath.getMessageDefinitionsDocument();

        DeviceDefinition deviceDef = messageRepository.lookupTsempMessage(messageDefinitionDoc);

        if (deviceDef == null) {
            log.warn("TSEMP definition {} not found.", messageDefinitionDoc);
            throw new IllegalArgumentException("TSEMP definition not found.");
        }

        MessageDefinition tsempMessageDef = deviceDef.getMessageDefinitions().get(messagePath.getMessageDefinitionName());

        if (tsempMessageDef == null) {
            log.warn("Message definition for message {} not found in TSEMP definition {}.", messagePath.getMessageDefinitionName(), messageDefinitionDoc);
            throw new IllegalArgumentException("Message '" + messagePath.getMessageDefinitionName() + "' not found in TSEMP message definition.");
        }

        return tsempMessageDef;
    }


    /**
     * Decodes the response payload and merges it with the values received so far
     * 
     * @param responseValues
     * @param response
     * @param responsePayload
     */
    private Map<String, Object> mergeResponseValues(Map<String,Object> responseValues, PayloadRootType response, byte[] responsePayload) {

        if (responseValues == null) {
            responseValues = response.decode(responsePayload);
        } else {
            FragmentationDef fragmentationDef = response.getFragmentation();

            if (fragmentationDef != null) {
                Map<String, Object> newResponseFragment = response.decode(responsePayload);
                responseValues = fragmentationDef.mergeFragmentedMessages(responseValues, newResponseFragment);
            } else {
                log.error("Fragmentation definition must not be null. Now it is.");
                throw new IllegalArgumentException("Fragmentation definition missing.");
            }
        }

        return responseValues;
    }

    
    public boolean getVerifyReplyMessageType() {
        return verifyReplyMessageType;
    }
    
    public void setVerifyReplyMessageType(boolean verifyReplyMessageType) {
        this.verifyReplyMessageType = verifyReplyMessageType;
    }
    
    
    public Map<String, String> getGenericParameters() {
        return genericParameters;
    }
    
    public void setGenericParameters(Map<String, String> genericParameters) {
        this.genericParameters = genericParameters;
    }
    
   
    
}
