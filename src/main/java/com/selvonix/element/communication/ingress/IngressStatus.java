/*
 * Ingress states with their text forms. getByValue parses text without regard to case, toString
 * returns the text, and convertToBlind maps a plain state to its _BLIND variant.
 */
package com.selvonix.element.communication.ingress;

public enum IngressStatus {

    OFF("OFF"),
    ON("ON"),
    ATTENUATED("ATTENUATED"),
    UNKNOWN("UNKNOWN"),
    OFF_BLIND("OFF_BLIND"),
    ON_BLIND("ON_BLIND"),
    ATTENUATED_BLIND("ATTENUATED_BLIND");

    private String value;

    IngressStatus(String value) {
        this.value = value;
    }

    /**
     * Linear scan ignoring case, so "on" gives ON; null or text that matches no constant throws
     * IllegalArgumentException instead of returning null.
     */
    public static IngressStatus getByValue(String value) {
        if (value != null) {
            for (IngressStatus status : values()) {
                if (value.equalsIgnoreCase(status.value)) {
                    return status;
                }
            }
        }
        throw new IllegalArgumentException("No IngressStatus with value " + value + " found");
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * UNKNOWN and the _BLIND states come back unchanged; a null argument throws
     * NullPointerException from the switch.
     */
    public static IngressStatus convertToBlind(IngressStatus ingressStatus) {
        switch (ingressStatus) {
        case OFF:
            ingressStatus = IngressStatus.OFF_BLIND;
            break;
        case ON:
            ingressStatus = IngressStatus.ON_BLIND;
            break;
        case ATTENUATED:
            ingressStatus = IngressStatus.ATTENUATED_BLIND;
            break;
        case UNKNOWN:
            ingressStatus = IngressStatus.UNKNOWN;
            break;
        default:
            break;
        }
        return ingressStatus;
    }
}
