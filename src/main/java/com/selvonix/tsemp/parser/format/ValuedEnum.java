package com.selvonix.tsemp.parser.format;

/**
 * @name ValuedEnum
 * @description An enum is usually given a value.
 * But with anonymous enum values numbering enums is troublesome.
 * Each type of enum should implement this interface and in getValue
 * member return the value associated with the given enum. This has
 * two uses: this can be used as a wire value and to mark an enum as
 * an enum for parsing purposes.
 */
public interface ValuedEnum {
    public Integer getValue();

}
