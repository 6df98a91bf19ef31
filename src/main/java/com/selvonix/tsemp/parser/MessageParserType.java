/*
 * Parser kinds that Jackson builds from JSON strings through forValue, which lowercases the name
 * before the lookup so that matching ignores case.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.HashMap;
import java.util.Map;

public enum MessageParserType
{
   DEFAULT,
   MASK,
   FUNC_V2;

   private static Map<String, MessageParserType> namesMap = new HashMap<String, MessageParserType>(3);
   static
   {
      namesMap.put("default", DEFAULT);
      namesMap.put("mask", MASK);
      namesMap.put("func_v2", FUNC_V2);
   }

   @JsonCreator
   public static MessageParserType forValue(String value)
   {
      // An unknown name returns null, and a null value throws NullPointerException on toLowerCase.
      return namesMap.get(value.toLowerCase());
   }
}
