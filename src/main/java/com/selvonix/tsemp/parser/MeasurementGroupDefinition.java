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

    public boolean isResponse() {
        return response;
    }

    public MeasurementGrouptType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public int getValueLength() {
        return valueLength;
    }
}
