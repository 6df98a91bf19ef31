package com.selvonix.tsemp.parser.format;

/**
 * Can be used if an enumeration value needs something else other than just ordinal value.
 *
 */
public interface ValueIndexedEnum {

    /**
     * Gives the wire value used for this constant when encoding and decoding, in place of ordinal.
     */
    int enumerationValue();

}
