/*
 * Lists the layouts a measurement group's data can take; MeasurementHelper acts on MAP, MASKEDMAP
 * and TABLE only.
 */
package com.selvonix.tsemp.parser;

public enum MeasurementGrouptType {
  NONE, MAP, TABLE, MASKEDMAP
}
