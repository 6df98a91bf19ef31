/*
 * Reads and sets the ingress switch states of network elements, driven by each device's mapping
 * and sent through a MappedMessageListProcessor. An element type is first resolved to the module
 * that carries the switches: for "embedded" it is the element itself, and for "subtype" the
 * element is queried for its typeExtension and the returned type is resolved recursively. Reading
 * sends ingress1..N, where N comes from the module's ingressSwitches count, and converts the
 * response values into IngressStatus values. Setting validates the requested statuses, then sends
 * either one setIngress message or one setIngressN message per switch, optionally followed by
 * storeIngress. The replies and errors are folded into an IngressSetResult. Before sending, both
 * read and set overwrite the processor's generic parameters with the element's EMS parameters, so
 * that shared state belongs to whichever call ran last.
 */
package com.selvonix.tsemp.ingress;

import com.selvonix.element.communication.ingress.DeviceMappingIngressType;
import com.selvonix.element.communication.ingress.IngressSetResult;
import com.selvonix.element.communication.ingress.IngressSetResult.SetResult;
import com.selvonix.element.communication.ingress.IngressSetResult.StoreResult;
import com.selvonix.element.communication.ingress.IngressSetResultBuilder;
import com.selvonix.element.communication.ingress.IngressStatus;
import com.selvonix.element.communication.mappedmessage.DeviceMapping;
import com.selvonix.element.communication.mappedmessage.DeviceMappingRepository;
import com.selvonix.element.communication.mappedmessage.DeviceTypeInfo;
import com.selvonix.element.communication.mappedmessage.EmsErrorEntry;
import com.selvonix.element.communication.mappedmessage.EmsResponses;
import com.selvonix.element.communication.mappedmessage.EmsResponses.ConversationState;
import com.selvonix.tsemp.mappedmessage.EmsMessageSender;
import com.selvonix.tsemp.mappedmessage.InvalidMessageTypeException;
import com.selvonix.tsemp.mappedmessage.MappedMessageListProcessor;
import com.selvonix.tsemp.mappedmessage.MappedMessageListProcessor.ErrorHandling;
import com.selvonix.tsemp.mappedmessage.NoResponseFromElement;
import com.selvonix.tsemp.mappedmessage.RetriableCommunicationErrorException;
import com.selvonix.tsemp.mappedmessage.RetriesUsedUpException;
import com.selvonix.tsemp.mappedmessage.TsempMessageRepository;
import com.selvonix.tsemp.message.messagetypes.StatusMessage;
import com.selvonix.tsemp.utils.Pair;
import com.selvonix.tsemp.utils.StringTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngressController {
    
    /**
     * These keys name message definitions and response values in the mappings. The prefixes get a
     * 1-based switch index appended, for example ingress3, setIngress2 or ingressValue1.
     */
    public static final String INGRESS_MODULE_KEY           = "typeExtension";
    public static final String INGRESS_REQUEST_KEY_PREFIX   = "setIngress";
    public static final String INGRESS_RESPONSE_KEY_PREFIX  = "ingress";
    public static final String INGRESS_SET_PARAMETER_NAME   = "ingressValue";
    public static final String INGRESS_STORE_KEY            = "storeIngress";
    
    /**
     * A one-element parameter list used only to ask a subtype element which module type it
     * carries.
     */
    private static final List<String> ingressModuleParameter   = Collections.unmodifiableList(
                      Arrays.asList(INGRESS_MODULE_KEY)
                                                      );
    
    
    private final Logger log = LoggerFactory.getLogger(IngressController.class);
    private final DeviceMappingRepository mappingRepository;
    /**
     * This processor is built privately in the constructor from the same repositories. The
     * controller shares it across calls and resets its generic parameters on each read or set.
     */
    private final MappedMessageListProcessor messageListProcessor;
    
    public IngressController(DeviceMappingRepository deviceMappingRepository,
                             TsempMessageRepository    tsempMessageRepository,
                             EmsMessageSender          messageSender) {
        // All three collaborators are checked before the processor is built, so a half-constructed
        // controller cannot exist.
        if (deviceMappingRepository == null || tsempMessageRepository == null || messageSender == null) {
            log.error("Invalid (null) values given to the MappedMessageListProcessor's constructor.");
            throw new IllegalArgumentException("Nulls not accepted.");
        }

        this.mappingRepository     = deviceMappingRepository;
        this.messageListProcessor  = new MappedMessageListProcessor(deviceMappingRepository, tsempMessageRepository, messageSender);
    }

    /**
     * Returns null rather than throwing when the element has no ingress module, that is, when its
     * type info is missing or its ingress type is null or none.
     */
    public Pair<List<IngressStatus>, EmsResponses> examineSubmoduleAndResolveElementIngressStatus(String elementType, EmsResponses intermediateState) throws IOException, InterruptedException, RetriableCommunicationErrorException, RetriesUsedUpException, InvalidMessageTypeException, IllegalArgumentException, IllegalStateException {
        String ingressModule = getIngressModuleName(elementType);
        return ingressModule == null ? null : getIngressStatus(ingressModule, elementType, intermediateState);
    }

    /**
     * Like the read path, this returns null for elements without an ingress module; otherwise the
     * resolved module receives the statuses.
     */
    public IngressSetResult examineSubmoduleAndConfigureIngressStatus(String elementType, List<IngressStatus> ingressStatuses, EmsResponses intermediateState) throws IOException, InterruptedException, RetriableCommunicationErrorException, RetriesUsedUpException, InvalidMessageTypeException, IllegalArgumentException, IllegalStateException {
        String ingressModule = getIngressModuleName(elementType);
        log.debug("Ingress module: {}", ingressModule);
        return ingressModule == null ? null : setIngressStatus(ingressModule, elementType, ingressStatuses, intermediateState);
    }


    /**
     * Resolution recurses through subtype links until it reaches a mapping that is embedded, none,
     * null or missing type info. Only an embedded mapping yields a name, and that name is the type
     * whose mapping was examined last.
     */
    private String getIngressModuleName(String elementType) throws IOException, InterruptedException, RetriableCommunicationErrorException, RetriesUsedUpException, InvalidMessageTypeException, IllegalArgumentException, IllegalStateException {
        String ingressModuleName = null;
        DeviceMapping mapping = mappingRepository.lookupDeviceMapping(elementType);
        DeviceTypeInfo deviceTypeInfo = mapping.get_deviceTypeInfo();
        if (deviceTypeInfo == null) {
            log.debug("Missing DeviceTypeInfo, unable to get ingress status.");
        }
        else {
            DeviceMappingIngressType ingressType = deviceTypeInfo.getIngressType();
            if (ingressType == null || ingressType == DeviceMappingIngressType.none) {
                // this device does not have ingress module NOP
            }
            else if (ingressType == DeviceMappingIngressType.embedded) {
                ingressModuleName = elementType;
            }
            else if (ingressType == DeviceMappingIngressType.subtype) {
                // There is no parameter map and no intermediate state, because this query only
                // reads the typeExtension value from the element.
                EmsResponses responses = messageListProcessor.sendEmsMessages(ingressModuleParameter, elementType, null, ErrorHandling.COLLECT_NON_RETRIABLE, null);
                // Any state other than ONLY_VALUES counts as a failure. A stored exception of a
                // known kind is rethrown first; otherwise the generic IllegalStateException below
                // is raised.
                if (responses.getConversationState() != ConversationState.ONLY_VALUES) {
                    checkForKnownException(responses);
                    log.info("Unknwon error communicating with an element (type: {}).", elementType);
                    throw new IllegalStateException("Unknown exception.");
                }
                else {
                    // Only the first space-separated token of the cleaned reply is used as the
                    // module type. For example, a reply of "MOD7 rev2" leads to a lookup of
                    // "MOD7", which is then resolved the same way.
                    String moduleType = StringTools.cleanString((String)responses.getResponseValues().get(INGRESS_MODULE_KEY)).split(" ")[0];
                    ingressModuleName = getIngressModuleName(moduleType);
                }
            }
            else {
                log.warn("Unsupported ingress type defined for element type {}.", elementType);
                throw new IllegalStateException("Unsupported ingress type defined for element type " + elementType + ".");
            }
        }
        return ingressModuleName;
    }
    
    /**
     * Requires a non-null module whose mapping is embedded and declares ingressSwitches; otherwise
     * it throws before any message is sent.
     */
    public Pair<List<IngressStatus>, EmsResponses> getIngressStatus(String moduleType, String elementType, EmsResponses intermediateState) throws IOException, InterruptedException, RetriableCommunicationErrorException, RetriesUsedUpException, InvalidMessageTypeException, IllegalArgumentException, IllegalStateException {
        if (moduleType == null) {
            log.info("Invalid module type value (null).");
            throw new IllegalArgumentException("Module type must be non-null.");
        }
        
        DeviceMapping mapping = mappingRepository.lookupDeviceMapping(moduleType);
        DeviceTypeInfo deviceTypeInfo = mapping.get_deviceTypeInfo();
        
        DeviceMappingIngressType ingressType = deviceTypeInfo.getIngressType();
        if (ingressType != DeviceMappingIngressType.embedded) {
            log.warn("Invalid parameter, module {} does not have ingressType 'embedded'.", moduleType);
            throw new IllegalStateException("Invalid ingressType parameter in JSON");
        }
        
        Integer ingressSwitches = deviceTypeInfo.getIngressSwitches();
        if (ingressSwitches == null) {
            log.warn("JSON for {} missing number of ingress switches (ingressSwitches).", moduleType);
            throw new IllegalStateException("Missing ingressSwitches parameter in JSON");
        }
        
        // The generic parameters come from the element's mapping, not the module's. For a subtype
        // element these are two different mappings.
        Map<String, String> elementParameters = retrieveElementObjectParameters(elementType, mappingRepository);
        messageListProcessor.setGenericParameters(elementParameters);
        
        List<String> ingressParameters = new ArrayList<String>();
        // Builds 1-based names. For example, ingressSwitches = 3 gives ingress1, ingress2 and
        // ingress3, and a count of zero sends an empty list.
        for (int i = 1; i <= ingressSwitches; i++) {
            ingressParameters.add(INGRESS_RESPONSE_KEY_PREFIX + i );
        }
        
        EmsResponses emsResponses = messageListProcessor.sendEmsMessages(ingressParameters, moduleType, null, ErrorHandling.COLLECT_NON_RETRIABLE, intermediateState);
        
        // The raw responses are returned alongside the parsed list so the caller keeps the error
        // entries and conversation state.
        return new Pair<List<IngressStatus>, EmsResponses>(responsesToIngressStatus(emsResponses), emsResponses);
    }
    
    /**
     * Never returns null: a null element type, mapping, type info or parameter map each falls back
     * to an immutable empty map. The parameter shadows the field of the same name, and both
     * callers pass the field.
     */
    private Map<String, String> retrieveElementObjectParameters(String elementType, DeviceMappingRepository mappingRepository) throws IOException {
        Map<String, String> elementParameters = null;
        if (elementType != null) {
            DeviceMapping elementMapping = mappingRepository.lookupDeviceMapping(elementType);
            if (elementMapping != null) {
                DeviceTypeInfo elementTypeInfo = elementMapping.get_deviceTypeInfo();
                if (elementTypeInfo != null) {
                    elementParameters = elementTypeInfo.getEmsParameters();
                }
            }
        }
        
        if (elementParameters == null) {
            elementParameters = Collections.emptyMap();
        }
        
        return elementParameters;
    }
    
    
    /**
     * The checks run in order: ingress type, switch count, list size, then supported values. Only
     * after all of them pass are messages built and sent.
     */
    public IngressSetResult setIngressStatus(String moduleType, String elementType, List<IngressStatus> ingressStatuses, EmsResponses intermediateState) throws IOException, InterruptedException, RetriableCommunicationErrorException, RetriesUsedUpException, InvalidMessageTypeException, IllegalArgumentException, IllegalStateException {

        
        DeviceMapping mapping = mappingRepository.lookupDeviceMapping(moduleType);
        DeviceTypeInfo deviceTypeInfo = mapping.get_deviceTypeInfo();
        
        // Check that the device has an ingress module
        DeviceMappingIngressType ingressType = deviceTypeInfo.getIngressType();
        if (ingressType != DeviceMappingIngressType.embedded) {
            log.warn("Invalid parameter, module {} does not have ingressType 'embedded'.", moduleType);
            throw new IllegalStateException("Invalid ingressType parameter in JSON");
        }
        
        // "Well defined EMP module"-check
        Integer ingressSwitches = deviceTypeInfo.getIngressSwitches();
        if (ingressSwitches == null) {
            log.warn("JSON for {} missing number of ingress switches (ingressSwitches).", moduleType);
            throw new IllegalStateException("Missing ingressSwitches parameter in JSON");
        }
        
        // Verify the ingress paramater count
        if (ingressStatuses.size() != ingressSwitches) {
            log.warn("Invalid number of ingress switches provided. Need {}, got {}.", ingressSwitches, ingressStatuses.size());
            throw new IllegalArgumentException("Missing ingressSwitches parameter in JSON");
        }
        
        Set<IngressStatus> supportedStatuses = deviceTypeInfo.getSupportedIngressStatuses();
        // A null or empty supported set means no restriction. Otherwise every requested status
        // must be in the set.
        if (supportedStatuses != null && !supportedStatuses.isEmpty() && !supportedStatuses.containsAll(ingressStatuses)) {
            log.warn("Non-supported ingress status for module '{}'. Values: {}, allowed: {}.", 
                            moduleType, 
                            Arrays.toString(ingressStatuses.toArray()), 
                            Arrays.toString(supportedStatuses.toArray()));
            throw new IllegalArgumentException("Invalid ingress status value.");
        }
        
        List<String> ingressParameters;
        Map<String, String> messageDefinitions = mapping.getMessageDefinitions();
        
        // Collect all parameters for the ems messages
        Map<String, Map<String, Object>> parameterMap = new HashMap<>();
        // A setIngress definition in the module's mapping selects a single message carrying all
        // values. Without one, each switch gets its own setIngressN message.
        if (messageDefinitions.get(IngressController.INGRESS_REQUEST_KEY_PREFIX) != null) {
            ingressParameters = generateOnepassSetIngressMessageAndParameters(ingressStatuses, parameterMap);
        }
        else {
            ingressParameters = generateIndividualSetIngressMessagesAndParameters(ingressStatuses, parameterMap);
        }
        
        if (messageDefinitions.containsKey(IngressController.INGRESS_STORE_KEY)) {
            // The list is copied first because the one-pass generator returns a fixed-size
            // Arrays.asList list, which does not support add.
            ingressParameters = new ArrayList<String>(ingressParameters);
            ingressParameters.add(IngressController.INGRESS_STORE_KEY);
        }
        
        Map<String, String> elementParameters = retrieveElementObjectParameters(elementType, mappingRepository);
        messageListProcessor.setGenericParameters(elementParameters);
        
        // COLLECT_ALL is used here, whereas reads use COLLECT_NON_RETRIABLE. buildIngressResult
        // looks for failures in getErrorResponses under the same parameter names that were sent.
        EmsResponses emsResponses = messageListProcessor.sendEmsMessages(ingressParameters, moduleType, parameterMap, ErrorHandling.COLLECT_ALL, intermediateState);
        
        IngressSetResult result = buildIngressResult(emsResponses, ingressStatuses, ingressParameters);
        
        return result;
    }
    
    
    /**
     * Walks the sent parameters in order and grows three parallel lists: set results, error
     * entries and resulting statuses. Position i in each list describes the same switch. The
     * status iterator advances only on per-switch setIngressN parameters, pairing each with the
     * next requested status.
     */
    private IngressSetResult buildIngressResult(EmsResponses emsResponses, List<IngressStatus> ingressStatuses, List<String> ingressParameters) {
        
        IngressSetResultBuilder resultBuilder       = new IngressSetResultBuilder();
        List<SetResult>         ingressSetResults   = new ArrayList<>();
        List<EmsErrorEntry>     emsErrorEntries     = new ArrayList<>();
        List<IngressStatus>     ingressStatusList   = new ArrayList<>();

        Iterator<IngressStatus>  ingressStatusIterator = ingressStatuses.iterator();
        for (String ingressParameter : ingressParameters) {
            
            // A parameter is looked up in the response values first and then in the errors. A
            // parameter found in neither is only logged and adds nothing, which leaves the lists
            // shorter and triggers the count warning below.
            if (emsResponses.getResponseValues().containsKey(ingressParameter)) {
                
                if (ingressParameter.equals(INGRESS_STORE_KEY)) {
                    processIngressStoreResults(emsResponses, resultBuilder, ingressParameter);
                }
                else if (ingressParameter.equals(INGRESS_REQUEST_KEY_PREFIX)) {
                    // The one-pass reply applies to every requested status, so the whole list is
                    // passed at once.
                    processIngressSetResults(emsResponses, ingressSetResults, emsErrorEntries, ingressStatusList, ingressStatuses.toArray(new IngressStatus[]{}), ingressParameter);
                }
                else if (ingressParameter.startsWith(INGRESS_REQUEST_KEY_PREFIX)) {
                    IngressStatus currentStatus = ingressStatusIterator.next();
                    processIngressSetResults(emsResponses, ingressSetResults, emsErrorEntries, ingressStatusList, new IngressStatus[]{currentStatus}, ingressParameter);
                }
                else {
                    log.info("Unknown ingress parameter in response messages: '{}'.", ingressParameter);
                }
            }
            else if (emsResponses.getErrorResponses().containsKey(ingressParameter)) {
                
                if (ingressParameter.equals(INGRESS_STORE_KEY)) {
                    EmsErrorEntry errorEntry = emsResponses.getErrorResponses().get(ingressParameter);
                    resultBuilder.setStoreError(errorEntry);
                    resultBuilder.setStoreResult(StoreResult.EMS_ERROR);
                }
                else if (ingressParameter.startsWith(INGRESS_REQUEST_KEY_PREFIX)) {
                    // In one-pass mode a single error entry is repeated for every requested
                    // status. In per-switch mode it covers only the next status.
                    IngressStatus[] currentStatuses = ingressParameter.equals(INGRESS_REQUEST_KEY_PREFIX)
                            ? ingressStatuses.toArray(new IngressStatus[]{})
                            : new IngressStatus[]{ingressStatusIterator.next()};
                    EmsErrorEntry errorEntry = emsResponses.getErrorResponses().get(ingressParameter);
                    for (IngressStatus currentStatus : currentStatuses) {
                        emsErrorEntries.add(errorEntry);
                        ingressSetResults.add(SetResult.EMS_ERROR);
                        
                        // Check how the failed ingress setting should be stored
                        if (errorEntry.statusMessage != null && StatusMessage.isRetriable(StatusMessage.getInstanceFromCodeValue(errorEntry.statusMessage))) {
                            ingressStatusList.add(IngressStatus.convertToBlind(currentStatus));
                        }
                        else if (errorEntry.exception instanceof RetriableCommunicationErrorException) {
                            ingressStatusList.add(IngressStatus.convertToBlind(currentStatus));
                        }
                        else if (errorEntry.exception instanceof NoResponseFromElement) {
                            ingressStatusList.add(IngressStatus.convertToBlind(currentStatus));
                        }
                        else {
                            ingressStatusList.add(IngressStatus.UNKNOWN);
                        }
                    }
                }
                else {
                    log.info("Unknown ingress parameter in error messages: '{}'.", ingressParameter);
                }
            }
            else {
                log.info("Response parameter missing. Parameter: '{}'.", ingressParameter);
            }
        }
        
        // A mismatch is only logged; the result is still built from whatever entries were
        // collected.
        if (ingressStatuses.size() != ingressStatusList.size()) {
            log.warn("Ingress status count differs (requested to be set vs actually set): {} / {}.", ingressStatuses.size(), ingressStatusList.size());
        }
        
        // The three arrays keep the order of the lists, so index i refers to the same switch in
        // each.
        resultBuilder.setIngressErrors(emsErrorEntries.toArray(new EmsErrorEntry[]{}));
        resultBuilder.setIngressValues(ingressStatusList.toArray(new IngressStatus[]{}));
        resultBuilder.setSetResults(ingressSetResults.toArray(new SetResult[]{}));

        return resultBuilder.createIngressSetResult();
    }


    /**
     * Adds the statuses of a set ingress request to the closured (side-effect)
     * parameters.
     */
    private void processIngressSetResults(EmsResponses emsResponses, List<SetResult> ingressSetResults, List<EmsErrorEntry> emsErrorEntries,
            List<IngressStatus> ingressStatusList, IngressStatus[] currentStatuses, String ingressParameter) {
        
        // Every path appends exactly one entry per current status to each of the three lists,
        // which keeps them aligned.
        String status;
        
        try {
            // A response value that is not a String fails this cast and is treated as an EMS
            // error, with the status recorded as blind.
            status = (String)emsResponses.getResponseValues().get(ingressParameter);
        }
        catch (ClassCastException e) {
            log.warn("Invalid JSON message definition for '{}'.", ingressParameter);
            for (IngressStatus currentStatus : currentStatuses) {
                ingressSetResults.add(SetResult.EMS_ERROR);
                emsErrorEntries.add(null);
                ingressStatusList.add(IngressStatus.convertToBlind(currentStatus));
            }
            
            return;
        }
        
        // An absent value counts as EMS_ERROR, but the requested status is kept in blind form
        // rather than UNKNOWN.
        if (status == null) {
            for (IngressStatus currentStatus : currentStatuses) {
                ingressSetResults.add(SetResult.EMS_ERROR);
                emsErrorEntries.add(null);
                ingressStatusList.add(IngressStatus.convertToBlind(currentStatus));
            }
        }
        else {
            // status string -> status enum
            try {
                // valueOf needs the exact constant name. "INGRESS_OK" keeps the requested
                // statuses, any other SetResult name records UNKNOWN, and text that matches no
                // constant falls to the catch below. A null value cannot reach this call because
                // it is handled above.
                SetResult setResult = SetResult.valueOf(status);
                if (setResult == SetResult.INGRESS_OK) {
                    for (IngressStatus currentStatus : currentStatuses) {
                        ingressSetResults.add(setResult);
                        emsErrorEntries.add(null);
                        ingressStatusList.add(currentStatus);
                    }
                }
                else {
                    log.info("Set ingress failed with an error code: '{}'.", setResult);
                    for (IngressStatus currentStatus : currentStatuses) {
                        ingressSetResults.add(setResult);
                        emsErrorEntries.add(null);
                        ingressStatusList.add(IngressStatus.UNKNOWN);
                    }
                }
            }
            catch (IllegalArgumentException e) {
                log.info("Invalid set ingress status: '{}'.", status);
                for (IngressStatus currentStatus : currentStatuses) {
                    ingressSetResults.add(SetResult.EMS_ERROR);
                    emsErrorEntries.add(null);
                    ingressStatusList.add(IngressStatus.UNKNOWN);
                }
            }
        }
    }

    
    /**
     * Adds the result of an ingress store request to the result builder
     * (closure, side effect)
     */
    private void processIngressStoreResults(EmsResponses emsResponses, IngressSetResultBuilder resultBuilder, String ingressParameter) {
        
        // Fills only the builder's store fields; the per-switch lists are not touched.
        String status;

        try {
            status = (String)emsResponses.getResponseValues().get(ingressParameter);
        }
        catch (ClassCastException e) {
            log.warn("Invalid JSON message definition for '{}'.", ingressParameter);
            resultBuilder.setStoreError(null);
            resultBuilder.setStoreResult(StoreResult.EMS_ERROR);
            return;
        }
        
        // Any readable reply clears the store error before the result is set.
        resultBuilder.setStoreError(null);
        
        if (status == null) {
            // An empty store reply is reported as EMPTY, not as an error.
            resultBuilder.setStoreResult(StoreResult.EMPTY);
        }
        else {
            // status string -> status enum
            try {
                StoreResult storeResult = StoreResult.valueOf(status);
                resultBuilder.setStoreResult(storeResult);
            }
            catch (IllegalArgumentException e) {
                log.info("Invalid store ingress status: '{}'.", status);
                resultBuilder.setStoreResult(StoreResult.EMS_ERROR);
            }
        }
    }


    private List<String> generateOnepassSetIngressMessageAndParameters(List<IngressStatus> ingressStatuses, Map<String, Map<String, Object>> parameterMap) {
        // Packs every status into one parameter map under the setIngress key. For example,
        // statuses [A, B] give {ingressValue1: "A", ingressValue2: "B"}, using the enum constant
        // names.
        int i = 0;
        
        Map<String, Object> parametersForGetIngress = new HashMap<>();
        for (IngressStatus ingressStatus : ingressStatuses) {
            i++;
            parametersForGetIngress.put(INGRESS_SET_PARAMETER_NAME + i,  ingressStatus.name());
        }
        parameterMap.put(INGRESS_REQUEST_KEY_PREFIX, parametersForGetIngress);
        // The returned list has a fixed size, which is why storeIngress is appended to a copy.
        return Arrays.asList(INGRESS_REQUEST_KEY_PREFIX);
    }
    
    /**
     * The index counts every list position, including null ones, but only non-null statuses get a
     * message. For example, [X, null, Y] yields setIngress1 and setIngress3, each with its own map
     * holding a single ingressValue key.
     */
    private List<String> generateIndividualSetIngressMessagesAndParameters(List<IngressStatus> ingressStatuses, Map<String, Map<String, Object>> parameterMap) {
        int i = 0;
        List<String> ingressParameters = new ArrayList<>();
        for (IngressStatus ingressStatus : ingressStatuses) {
            i++;
            if (ingressStatus != null) {
                ingressParameters.add(INGRESS_REQUEST_KEY_PREFIX + i);
                Map<String, Object> ingressParameter = new HashMap<>();
                ingressParameter.put(INGRESS_SET_PARAMETER_NAME,  ingressStatus.name());
                parameterMap.put(INGRESS_REQUEST_KEY_PREFIX + i, ingressParameter);
            }
        }
        return ingressParameters;
    }
    
    
    /**
     * Scans ingress1, ingress2 and onward, stopping at the first index present in neither map, so
     * a gap ends the list early. For example, ingress1 in values, ingress2 in errors and no
     * ingress3 gives [parsed value, UNKNOWN]. Null maps are treated as empty.
     */
    public List<IngressStatus> responsesToIngressStatus(EmsResponses emsResponses) {
        
        Map<String, Object> values = emsResponses.getResponseValues();
        Map<String, EmsErrorEntry> errors = emsResponses.getErrorResponses();
        if (values == null) {
            values = Collections.emptyMap();
        }
        if (errors == null) {
            errors = Collections.emptyMap();
        }
        
        int i = 0;
        List<IngressStatus> ingressStatusList = new ArrayList<>();
        while (true) {
            i++;
            if (values.containsKey(INGRESS_RESPONSE_KEY_PREFIX + i)) {
                ingressStatusList.add(toIngressState((String)values.get(INGRESS_RESPONSE_KEY_PREFIX + i)));
            }
            else if (errors.containsKey(INGRESS_RESPONSE_KEY_PREFIX + i)) {
                ingressStatusList.add(IngressStatus.UNKNOWN);
            }
            else {
                // There is no more data
                break;
            }
        }

        return ingressStatusList;
    }
    
    /**
     * Surrounding whitespace is trimmed before lookup. An unrecognised value raises
     * IllegalStateException, which aborts the whole read instead of recording UNKNOWN.
     */
    private IngressStatus toIngressState(String responseValue) {
        String trimmedValue = responseValue.trim();
        try {
            return IngressStatus.getByValue(trimmedValue);
        }
        catch (IllegalArgumentException e) {
            log.warn("Unknown ingress value: '{}'.", trimmedValue);
            throw new IllegalStateException("Unknown ingress value '" + trimmedValue + "'.");
        }
    }
    
    /**
     * Rethrows the first stored exception that is unchecked or one of the four listed checked
     * types. Which one comes first depends on the error map's iteration order. If none matches, it
     * returns normally and the caller throws its own IllegalStateException.
     */
    private void checkForKnownException(EmsResponses responses) throws InvalidMessageTypeException, RetriableCommunicationErrorException, RetriesUsedUpException, InterruptedException {
        for (EmsErrorEntry errorEntry : responses.getErrorResponses().values()) {
            if (errorEntry.exception != null) {
                if (errorEntry.exception instanceof RuntimeException) {
                    throw (RuntimeException)errorEntry.exception;
                }
                else if (errorEntry.exception instanceof InvalidMessageTypeException) {
                    throw (InvalidMessageTypeException)errorEntry.exception;
                }
                else if (errorEntry.exception instanceof RetriableCommunicationErrorException) {
                    throw (RetriableCommunicationErrorException)errorEntry.exception;
                }
                else if (errorEntry.exception instanceof RetriesUsedUpException) {
                    throw (RetriesUsedUpException)errorEntry.exception;
                }
                else if (errorEntry.exception instanceof InterruptedException) {
                    throw (InterruptedException)errorEntry.exception;
                }
            }
        }
        return;
    }
    
}
