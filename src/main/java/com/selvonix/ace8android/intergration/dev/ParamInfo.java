/*
 * Holds a subaddress byte and a parameter byte, set in the constructor; the class has no setters,
 * so both stay fixed.
 */
package com.selvonix.ace8android.intergration.dev;

public class ParamInfo
{
    private byte subaddress;
    private byte parameter;

    public ParamInfo(byte subaddress, byte parameter)
    {
        this.subaddress = subaddress;
        this.parameter = parameter;
    }

    public byte getSubaddress()
    {
        return subaddress;
    }

    public byte getParameter()
    {
        return parameter;
    }
}
