package com.selvonix.tsemp.parser;

import java.io.Serializable;

/**
 * A group of measurements in one message value: whether it is read by a request and decoded from a
 * response, its layout, its key and value lengths in bytes, and its measurement definitions
 * (a map or masked map keyed by parameter, or a table list).
 */
public class MeasurementGroupDefinition implements Serializable {
    private static final long serialVersionUID = -8031725146410523871L;

    private boolean request;
    private boolean response;
    private MeasurementGrouptType type = MeasurementGrouptType.NONE;
    private Object data;
    private int keyLength;
    private int valueLength;

    public boolean isRequest() {
        return request;
    }

    public void setRequest(boolean request) {
        this.request = request;
    }

    public boolean isResponse() {
        return response;
    }

    public void setResponse(boolean response) {
        this.response = response;
    }

    public MeasurementGrouptType getType() {
        return type;
    }

    public void setType(MeasurementGrouptType type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public int getValueLength() {
        return valueLength;
    }

    public void setValueLength(int valueLength) {
        this.valueLength = valueLength;
    }
}
