/*
 * Adds a settable short value to a subaddress and parameter pair; the value is 0 until setValue is
 * called.
 */
package com.selvonix.ace8android.intergration.dev;

public class ParamSetInfo extends ParamInfo
{

    private short value;

    public ParamSetInfo(byte subaddress, byte parameter)
    {
        super(subaddress, parameter);
    }

    public void setValue(short value)
    {
        this.value = value;
    }

    public short getValue()
    {
        return value;
    }

}
