package com.selvonix.ace8android.utilities;

/**
 * Location for various system configuration constants.
 *
 */
public interface SystemConfiguration {
    /**
     * Product key for enabling rx2 support
     */
    String RX2_PROD_KEY = "RX2_PKF";
    /**
     * Product key for enabling auto alignment support
     */
    String AUTO_ALIGN_PROD_KEY = "FORWARD_PATH_AUTO_ALIGNMENT_PKF";
    /**
     * Config key for modem protocol type
     */
    String MODEM_PROTOCOL = "MODEM_PROTOCOL";
}
