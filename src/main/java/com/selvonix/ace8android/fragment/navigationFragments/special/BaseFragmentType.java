/*
 * Maps a case-insensitive type name onto one of a fixed set of fragment kinds, returning UNKNOWN
 * for any name that matches none of them.
 */
package com.selvonix.ace8android.fragment.navigationFragments.special;

public enum  BaseFragmentType {
    STATUS_FRAGMENT,
    PLUGINS_FRAGMENT,
    FORWARD_PATH_FRAGMENT,
    RETURN_PATH_FRAGMENT,
    TRANSPONDER_FRAGMENT,
    PROPERTIES_FRAGMENT,
    UNKNOWN;

    /**
     * The input is lowercased first, so "Forward_Path" also matches; a null argument throws
     * NullPointerException from toLowerCase.
     */
    public static BaseFragmentType parseType(String type){
        switch (type.toLowerCase()){
            case "status": return STATUS_FRAGMENT;
            case "plugins": return PLUGINS_FRAGMENT;
            case "forward_path": return FORWARD_PATH_FRAGMENT;
            case "return_path": return RETURN_PATH_FRAGMENT;
            case "transponder": return TRANSPONDER_FRAGMENT;
            case "properties": return PROPERTIES_FRAGMENT;
        }
        return UNKNOWN;
    }
}
