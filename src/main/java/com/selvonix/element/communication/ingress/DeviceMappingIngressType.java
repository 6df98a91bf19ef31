/*
 * Ingress type constants that Jackson binds by name from mapping JSON.
 */
package com.selvonix.element.communication.ingress;

public enum DeviceMappingIngressType {

    none,
    embedded,
    subtype,
    detect,
    embedded_detect,
    ris

}
