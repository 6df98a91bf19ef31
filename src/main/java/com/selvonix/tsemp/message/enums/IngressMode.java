/*
 * Ingress modes, each bound to an integer code from 1 to 3 that getValue returns in place of the
 * ordinal.
 */
package com.selvonix.tsemp.message.enums;

import com.selvonix.tsemp.parser.format.ValuedEnum;

public enum IngressMode implements ValuedEnum
{
   LOW(1),
   HIGH(2),
   PAD(3);

   private final int mValue;

   private IngressMode(int value)
   {
      mValue = value;
   }

   @Override
   public Integer getValue()
   {
      return mValue;
   }
}
