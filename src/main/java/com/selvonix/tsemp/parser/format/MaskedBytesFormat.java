package com.selvonix.tsemp.parser.format;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

public class MaskedBytesFormat extends Format
{
   @JsonIgnore
   private String parameterNames[];

   @JsonIgnore
   public String getParameterNameAtIndex(int index)
   {
      return parameterNames[index];
   }

   @JsonGetter
   public String[] getParameterNames()
   {
      return parameterNames;
   }

   @JsonSetter
   public void setParameterNames(String[] parameterNames)
   {
      this.parameterNames = parameterNames;
   }

   /**
    * Not meaningful for this kind of format; always returns null.
    */
   @Override
   public Object format(byte[] bytes)
      throws IllegalArgumentException,
             IllegalStateException
   {
      return null;
   }

   /**
    * Not meaningful for this kind of format; always returns an empty array.
    */
   @Override
   public byte[] unformat(Object formattedData, Integer wireFieldLength)
      throws IllegalArgumentException,
             IllegalStateException
   {
      return new byte[0];
   }
}
