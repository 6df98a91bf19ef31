package com.selvonix.ace8android.intergration;

/**
 * Extra Operations after back is pressed
 */
public interface OnBackPressedExtra {


    /**
     * Gets block operation exit
     * @return exit flag
     */

    boolean OnBackPressExit();

    /**
     * Gets if time limited tasks are not running
     * @return idle state flag
     */
    boolean ExitBlockTask();

}
