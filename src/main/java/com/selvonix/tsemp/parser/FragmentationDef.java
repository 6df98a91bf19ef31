package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selvonix.tsemp.message.EMSMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes how a fragmented response continues: the response value named nextIndexValue
 * holds where the next fragment starts, and it is sent again in the request parameter
 * named nextIndexParameter. List values of the fragments are joined.
 */
public class FragmentationDef implements Serializable {
    private static final long serialVersionUID = -3519467028347118205L;

    @JsonIgnore
    private String nextIndexValue;

    @JsonIgnore
    private String nextIndexParameter;

    @JsonGetter
    public String getNextIndexValue() {
        return nextIndexValue;
    }

    @JsonSetter
    public void setNextIndexValue(String nextIndexValue) {
        this.nextIndexValue = nextIndexValue;
    }

    @JsonGetter
    public String getNextIndexParameter() {
        return nextIndexParameter;
    }

    @JsonSetter
    public void setNextIndexParameter(String nextIndexParameter) {
        this.nextIndexParameter = nextIndexParameter;
    }

    /**
     * Builds the request for the next fragment, or returns null when the responses so far give no
     * next index.
     */
    @JsonIgnore
    public EMSMessage buildNextMessage(PayloadRootType request, Map<String, Object> responseValues,
            Map<String, Object> requestParameters) {
        Object nextIndex = responseValues == null ? null : responseValues.get(nextIndexValue);
        if (nextIndex == null) {
            return null;
        }
        Map<String, Object> parameters = new HashMap<>();
        if (requestParameters != null) {
            parameters.putAll(requestParameters);
        }
        parameters.put(nextIndexParameter, nextIndex);
        return new EMSMessage.Factory(request.getEmsMessageType())
                .withRunningAppId()
                .withPayload(request.encode(parameters))
                .build();
    }

    /**
     * Joins list values of both maps; other values of the new fragment replace the earlier ones.
     */
    @JsonIgnore
    @SuppressWarnings("unchecked")
    public Map<String, Object> mergeFragmentedMessages(Map<String, Object> responseValues,
            Map<String, Object> newFragment) {
        Map<String, Object> merged = new LinkedHashMap<>(responseValues);
        for (Map.Entry<String, Object> entry : newFragment.entrySet()) {
            Object earlier = merged.get(entry.getKey());
            if (earlier instanceof List && entry.getValue() instanceof List) {
                List<Object> joined = new ArrayList<>((List<Object>) earlier);
                joined.addAll((List<Object>) entry.getValue());
                merged.put(entry.getKey(), joined);
            } else {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        return merged;
    }
}
