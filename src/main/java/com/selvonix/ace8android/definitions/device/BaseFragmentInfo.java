/*
 * Keeps a string-to-string info map; setInfo replaces its contents with the given entries, and
 * getInfo hands out that same map, not a copy.
 */
package com.selvonix.ace8android.definitions.device;

import java.util.HashMap;
import java.util.Map;

/**
 * include common Deserialize variable
 */

public class BaseFragmentInfo
{
    Map<String, String> info = new HashMap<>();

    public void setInfo(Map<String, String> infoDict)
    {
        info.clear();
        for(Map.Entry<String, String> entry : infoDict.entrySet())
        {
            info.put(entry.getKey(), entry.getValue());
        }
    }

    public Map<String, String> getInfo()
    {
        return info;
    }
}
