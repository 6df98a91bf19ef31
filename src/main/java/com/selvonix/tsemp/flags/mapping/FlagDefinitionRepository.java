package com.selvonix.tsemp.flags.mapping;

import com.selvonix.tsemp.flags.FlagFieldType;

/**
 * Flag definition repository is used for retrieving flag definition objects from
 * a database, (application memory) or other places.
 */
public interface FlagDefinitionRepository {

    /**
     * Returns flag definition object for a single flag indicated by the parameters. If the flag definitions for the combination
     * of flag field type and specified unit type cannot be found from the repository, implementation is expected to return
     * an unknown flag object which can be used to indicate the fact that the flag has a system flag index but can't be mapped
     * with a text or semantics.
     * @param flagFieldType Flag field type defined in the FlagFieldType enumeration. Mandatory.
     * @param flagIndex Flag index referes to the bit index in the flag field. Mandatory and must not be negative.
     * @param unitType Unit type indicates the type of the unit for which the configuration is requested for. Mandatory, must correspond
     * exactly with the type value reported by the unit.
     * @return Flag definition object from the repository, if a knwon object is founc. If the object is not found, implementation
     * should return an unknown flag object. Never null.
     * @throws IllegalArgumentException If incorrect parameter values are issued.
     * @throws IllegalStateException For any other problems.
     */
    public FlagDef lookupFlagDefinition(FlagFieldType flagFieldType, int flagIndex, String unitType) throws IllegalArgumentException, IllegalStateException;

    /**
     * Returns the full flag definition set object which contains all flag definitions for a unit type indicated by the
     * user. Can be used if there is a need to process the whole definition set.
     * @param unitType Unit type indicates the type of the unit for which the configuration is requested for. Mandatory, must correspond
     * exactly with the type value reported by the unit.
     * @return Flag definition set object or null if not found.
     * @throws IllegalStateException For any other problems.
     */
    public FlagSetDefinitions lookupFlagDefinitions(String unitType) throws IllegalStateException;
}
