/*
 * Holds the settings for one measurement that MeasurementHelper applies when turning raw hex into
 * a number. The settings are a name, an optional alias that replaces the name as the result key,
 * an optional resolution multiplier, an optional decimal count for rounding, and an ignore flag
 * that drops the measurement.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class MeasurementDefinition implements Serializable {

  private static final long serialVersionUID = 5375847555021177679L;

  private String name = null;
  private String alias = null;
  /**
   * Null means the raw number is used without scaling.
   */
  private Double resolution = null;
  /**
   * Null means no rounding, and otherwise the value is rounded half-up to this many places.
   */
  private Integer decimals = null;
  /**
   * False by default. Only Boolean.TRUE makes MeasurementHelper skip the measurement, so a null
   * value behaves like false.
   */
  private Boolean ignore = false;

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAlias() {
    return this.alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public Double getResolution() {
    return this.resolution;
  }

  public void setResolution(Double resolution) {
    this.resolution = resolution;
  }

  public Integer getDecimals() {
    return this.decimals;
  }

  public void setDecimals(Integer decimals) {
    this.decimals = decimals;
  }

  public Boolean getIgnore() {
    return this.ignore;
  }

  public void setIgnore(Boolean ignore) {
    this.ignore = ignore;
  }

  @JsonIgnore
  @Override
  public String toString() {
    return "MeasurementDefinition [name=" + this.name + ", alias=" + this.alias + ", resolution=" + this.resolution
        + ", decimals=" + this.decimals + ", ignore=" + this.ignore + "]";
  }
}
