package com.selvonix.tsemp.message.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the typed parsers: keeps the decoded or to-be-encoded values in one map.
 */
public abstract class AbstractParser implements MessageParser {

    protected Map<String, Object> values = new HashMap<>();

    @Override
    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public Map<String, Object> getValues() {
        return values;
    }
}
