package com.selvonix.ace8android.intergration;

import java.util.Map;

/**
 * Interface for special value setting
 */
public interface CustomValueHandler {
    /**
     * Contains special messaging logic
     * @param sourceMap Map for the new value
     * @return the value
     */
    Object getValue(Map<String, Object> sourceMap);
}
