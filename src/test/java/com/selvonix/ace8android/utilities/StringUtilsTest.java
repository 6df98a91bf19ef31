/*
 * Checks StringUtils.numberValueOf, which turns text or another number into the requested Number
 * class or gives null, and toHumanReadableList, which joins values the way a sentence lists them.
 */
package com.selvonix.ace8android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void numbersAreReadFromTextAndNumbers() {
        // Hex with a 0x prefix is accepted and surrounding spaces are ignored; 0xFFFF fits a Short
        // only by wrapping to -1.
        assertEquals(Integer.valueOf(26), StringUtils.numberValueOf("0x1A", Integer.class));
        assertEquals(Integer.valueOf(-12), StringUtils.numberValueOf(" -12 ", Integer.class));
        assertEquals(Short.valueOf((short) -1), StringUtils.numberValueOf("0xFFFF", Short.class));
        assertEquals(Double.valueOf(-3.5), StringUtils.numberValueOf("-3.5", Double.class));
        // A decimal with no fraction still converts to Integer, while 12.5 below gives null
        // instead of being rounded.
        assertEquals(Integer.valueOf(12), StringUtils.numberValueOf("12.0", Integer.class));
        assertEquals(Short.valueOf((short) 7), StringUtils.numberValueOf(7, Short.class));
    }

    @Test
    public void badInputGivesNull() {
        assertNull(StringUtils.numberValueOf(null, Integer.class));
        assertNull(StringUtils.numberValueOf("abc", Integer.class));
        assertNull(StringUtils.numberValueOf("12.5", Integer.class));
        assertNull(StringUtils.numberValueOf("", Double.class));
        // An object that is neither text nor a Number gives null rather than an exception.
        assertNull(StringUtils.numberValueOf(new Object(), Integer.class));
    }

    @Test
    public void listsReadAsText() {
        // The last two items are joined by "and", the earlier ones by a comma.
        assertEquals("2, 3 and 4", StringUtils.toHumanReadableList(Arrays.asList(2, 3, 4)));
        assertEquals("2", StringUtils.toHumanReadableList(Arrays.asList(2)));
    }
}
