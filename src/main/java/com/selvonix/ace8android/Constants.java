package com.selvonix.ace8android;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Static global constants
 */
public class Constants {

    /**
     * Debug mode flag
     */
    public static final boolean DEBUG = true;

    /**
     * Character set
     */
    public static final Charset CHARSET = Charset.forName("windows-1252");

    /**
     * Locale
     */
    public static final java.util.Locale LOCALE = Locale.ENGLISH;

    /**
     * Bluetooth flag
     */
    public static final boolean REQ_BLUETOOTH = true;

    /**
     * Folder download skip for debugging
     */
    public static final boolean SKIP_DOWNLOAD = false;

    /**
     * Config loading from assets flag
     */
    public static final boolean LOAD_CONFIGS_FROM_ASSETS = true;
}
