/*
 * Adjustment modes, each bound to an integer code returned by getValue; the codes 1, 4, 5 and 6
 * are not the ordinals.
 */
package com.selvonix.tsemp.message.enums;

import com.selvonix.tsemp.parser.format.ValuedEnum;

public enum AdjustmentMode implements ValuedEnum
{
   MANUAL(1),
   ALC_OLC(4),
   OLC(5),
   OMI_BASED(6);

   private final int mValue;

   private AdjustmentMode(int value)
   {
      mValue = value;
   }

   @Override
   public Integer getValue()
   {
      return mValue;
   }
}
