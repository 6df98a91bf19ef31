/*
 * Lists the alignment steps of a status reply, each with the response-map key its status is read
 * from and an optional path label that prefixes its toast line.
 */
package com.selvonix.ace8android.view.statusViews.helpers;

enum Alignment {
    /**
     * Order matters: getAlignmentStatuses scans from AA_RUN_FWD_PILOT onward.
     */
    AA_STATUS("STATUS_VALUE", null),
    AA_FWD_STATUS("FWD_STATUS", "Forward path"),
    AA_RUN_FWD_PILOT("FWD_PILOT", "Forward path"),
    AA_RUN_FWD_OMI("FWD_OMI", "Forward path"),
    AA_RUN_RET_OMI("RET_OMI", "Return path"),
    AA_RUN_RET_NON_OMI("RET_NON_OMI", "Return path"),
    AA_RUN_RESERVE_PILOTS("RUN_RESERVE", null),
    AA_RUN_PILOT_MAIN("RUN_MAIN", null),
    AA_RUN_GAIN("GAIN", "Forward path"),
    AA_RUN_SLOPE("SLOPE", "Forward path"),
    AA_RUN_OPT_REF("OPT_REF", null),
    AA_RUN_OPT_LIMITS("OPT_LIMITS", null),
    AA_RUN_AC_LIMITS("AC_LIMITS", null),
    AA_RUN_CLEAR_ALL("CLEAR_ALL", null)
    ;

    private final String paramName;
    /**
     * Return path here selects the return-path warning level.
     */
    private final String source;

    private Alignment(String name, String source) {
        this.paramName = name;
        this.source = source;
    }

    public String getName() {
        return paramName;
    }

    public String getSource() {
        return source;
    }

}
