/*
 * Holds the process-wide Charset for element communication in a volatile field, so a change is
 * seen by all threads; passing null resets it to the platform default.
 */
package com.selvonix.element.communication;

import java.nio.charset.Charset;

public final class ElementCharacterSet {

    private static volatile Charset elementCharset = Charset.defaultCharset();

    private ElementCharacterSet() {
        throw new IllegalStateException("No instances.");
    }

    public static final void setElementCharset(Charset elementCharset) {
        if (elementCharset == null) {
            ElementCharacterSet.elementCharset = Charset.defaultCharset();
        } else {
            ElementCharacterSet.elementCharset = elementCharset;
        }
    }

    public static final Charset getElementCharset() {
        return ElementCharacterSet.elementCharset;
    }
}
