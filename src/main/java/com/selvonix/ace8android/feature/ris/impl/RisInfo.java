/*
 * Holds one device record as string fields and converts it to and from a map keyed by field name,
 * using reflection over the declared fields. setValues copies every field except the MAC from
 * another record, but only when both carry the same non-null MAC. Each setter ignores null, so a
 * copy or a Jackson read leaves a field unchanged where the source has no value.
 */
package com.selvonix.ace8android.feature.ris.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@JsonPropertyOrder(value = {"macAddress", "a1_type", "a2_name", "a3_location", "a4_serial", "a5_latitude",
        "a6_longitude", "a7_timestamp", "a8_info"})
public class RisInfo {

    // Fields are hidden from Jackson, which reaches the values only through the annotated getters
    // and setters, so the null-skipping setters also apply when Jackson reads.
    @JsonIgnore private String macAddress;
    @JsonIgnore private String serial;
    @JsonIgnore private String name;
    @JsonIgnore private String type;
    @JsonIgnore private String location;
    @JsonIgnore private String latitude;
    @JsonIgnore private String longitude;
    @JsonIgnore private String note;
    @JsonIgnore private String timestamp;

    @JsonIgnore
    public Map<String, Object> toMap()
    {
        Map<String, Object> result = new HashMap<>();
        // Every declared field becomes an entry, nulls included, keyed by the Java field name such
        // as serial rather than a column name such as a4_serial.
        for(Field field : getClass().getDeclaredFields())
        {
            try
            {
                result.put(field.getName(), field.get(this));
            }
            catch (IllegalAccessException e)
            {
                // inaccessible field is skipped
            }
        }
        return result;
    }

    public static RisInfo fromMap(Map<String, Object> map)
    {
        RisInfo info = new RisInfo();
        for(Field field : RisInfo.class.getDeclaredFields())
        {
            try
            {
                // Assigns directly instead of through the setters, so a missing key sets the field
                // to null. A non-String value makes the cast throw ClassCastException, which is
                // not caught here.
                field.set(info, (String)map.get(field.getName()));
            }
            catch (IllegalAccessException e)
            {
                // inaccessible field is skipped
            }
        }
        return info;
    }

    @JsonIgnore
    public void setValues(RisInfo info)
    {
        // Nothing is copied when either MAC is null or the two differ, and the MAC itself is never
        // changed. Fields that are null in info keep their current values because each setter
        // skips null.
        if(info.macAddress != null && macAddress != null && info.macAddress.equals(this.macAddress))
        {
            setSerial(info.serial);
            setName(info.name);
            setType(info.type);
            setLocation(info.location);
            setLatitude(info.latitude);
            setLongitude(info.longitude);
            setTimestamp(info.timestamp);
            setNote(info.note);
        }
    }

    @JsonGetter()
    public String getMacAddress() {
        return macAddress;
    }

    @JsonSetter
    public void setMacAddress(String mac) {
        // Null is ignored, here and in every other setter, so a value once set can't be cleared
        // through the setters.
        if(mac != null)
            this.macAddress = mac;
    }

    @JsonGetter()
    public String getSerial() {
        return serial;
    }

    @JsonSetter
    public void setSerial(String serial) {
        if(serial != null)
            this.serial = serial;
    }

    @JsonGetter()
    public String getName() {
        return name;
    }

    @JsonSetter
    public void setName(String name) {
        if(name != null)
            this.name = name;
    }

    @JsonGetter()
    public String getType() {
        return type;
    }

    @JsonSetter
    public void setType(String type) {
        if(type != null)
            this.type = type;
    }

    @JsonGetter()
    public String getLocation() {
        return location;
    }

    @JsonSetter
    public void setLocation(String location) {
        if(location != null)
            this.location = location;
    }

    @JsonGetter()
    public String getLatitude() {
        return latitude;
    }

    @JsonSetter
    public void setLatitude(String latitude) {
        if(latitude != null)
            this.latitude = latitude;
    }

    @JsonGetter()
    public String getLongitude() {
        return longitude;
    }

    @JsonSetter
    public void setLongitude(String longitude) {
        if(longitude != null)
            this.longitude = longitude;
    }

    @JsonGetter()
    public String getNote() {
        return note;
    }

    @JsonSetter
    public void setNote(String note) {
        if(note != null)
            this.note = note;
    }

    @JsonGetter()
    public String getTimestamp() {
        return timestamp;
    }

    @JsonSetter
    public void setTimestamp(String timestamp) {
        if(timestamp != null)
            this.timestamp = timestamp;
    }


}
