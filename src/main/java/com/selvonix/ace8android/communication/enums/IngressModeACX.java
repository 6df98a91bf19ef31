/*
 * Assigns the three ingress modes used by IngressModeACX the codes 0 to 2; there is no UNKNOWN.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

public enum IngressModeACX implements ValueIndexedEnum{
        /**
         * HIGH is 0 and LOW is 1, the reverse of IngressMode's LOW 1 and HIGH 2.
         */
        HIGH(0),
        LOW(1),
        PAD(2);

        private final int value;

        IngressModeACX(int value) {
                this.value = value;
        }

        @Override
        public int enumerationValue() {
                return value;
        }

}
