package com.selvonix.ace8android.communication.valuehandlers;

/**
 * Custom value handler for the plugin type ex. In case the type is fiber node v2, just return
 * fiber node.
 */
public class PluginTypeExHandler implements CustomValueHandler
{
    @Override
    public String getValue(String value)
    {
        // Drops a trailing "v2", so "Xv2" becomes "X"; null passes through unchanged.
        return value != null && value.endsWith("v2") ? value.substring(0, value.length() - 2) : value;
    }
}
