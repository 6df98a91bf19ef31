/*
 * Column names shared by the CSV code. RisCsvHelper writes them as the leading header columns of
 * every file, in its own order with a9_risc_id before a8_info, ahead of any extra keys the entries
 * carry.
 */
package com.selvonix.ace8android.feature.ris;

public interface RisColumns
{

    public static final String COLUMN_MAC = "macAddress";
    public static final String COLUMN_TYPE = "a1_type";
    public static final String COLUMN_NAME = "a2_name";
    public static final String COLUMN_LOCATION = "a3_location";
    public static final String COLUMN_SERIAL = "a4_serial";
    public static final String COLUMN_LATITUDE = "a5_latitude";
    public static final String COLUMN_LONGITUDE = "a6_longitude";
    public static final String COLUMN_TIMESTAMP = "a7_timestamp";
    public static final String COLUMN_NOTE = "a8_info";
    public static final String COLUMN_RISC_ID = "a9_risc_id";
    public static final String COLUMN_ICS_PREFIX = "ics";
    /**
     * Built from the prefix, so these read "ics1" and "ics2".
     */
    public static final String COLUMN_ICS1 = COLUMN_ICS_PREFIX + "1";
    public static final String COLUMN_ICS2 = COLUMN_ICS_PREFIX + "2";
    public static final String COLUMN_LASER1 = "laserControl1";
    public static final String COLUMN_GAIN1 = "returnGain1";
    public static final String COLUMN_DIPLEX1 = "diplexFilter1";
    public static final String COLUMN_ACTION = "action";

}
