/*
 * Declares how an element exposes its get ParamInfo and whether it is set.
 */
package com.selvonix.ace8android.intergration.dev;

public interface ParameterizedGetElement
{
    public ParamInfo getGetParamInfo();

    public boolean isParamInfoSet();
}
