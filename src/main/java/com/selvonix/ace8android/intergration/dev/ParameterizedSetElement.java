/*
 * Adds a ParamSetInfo, which carries a short value, to the get contract.
 */
package com.selvonix.ace8android.intergration.dev;

public interface ParameterizedSetElement extends ParameterizedGetElement
{
    public ParamSetInfo getSetParamInfo();
}
