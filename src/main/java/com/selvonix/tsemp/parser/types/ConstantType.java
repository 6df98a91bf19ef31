package com.selvonix.tsemp.parser.types;

/**
 * Lets a part carry the key of a named constant, read and set through getConstant and setConstant.
 */
public interface ConstantType {
    
    public String getConstant();
    public void setConstant(String key);

}
