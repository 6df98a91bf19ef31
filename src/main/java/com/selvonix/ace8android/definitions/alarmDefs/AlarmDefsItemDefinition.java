/*
 * Describes one alarm or status index as read from JSON: its name, a SCALAR or DISCRETE type,
 * unit, format, display flags, choice list and a parameter index remapping. Jackson fills it
 * through the annotated setters, starting from the defaults on the fields, and ConvertIndex and
 * showParamIndex use the remapping to decide which parameter index to show.
 */
package com.selvonix.ace8android.definitions.alarmDefs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

/**
 * Class for alarm definition of one alarm status index
 */

public class AlarmDefsItemDefinition
{
    @JsonCreator
    public AlarmDefsItemDefinition()
    {
    }

    /**
     * Exact, case-sensitive match on the type string; a null type is neither scalar nor discrete.
     */
    @JsonIgnore
    public boolean isScalar()
    {
        return type != null && type.equals(SCALAR_TYPE_NAME);
    }

    @JsonIgnore
    public boolean isDiscrete()
    {
        return type != null && type.equals(DISCRETE_TYPE_NAME);
    }

    /**
     * Hidden only when the index maps to 0; with "1:0,2:5", index 1 gives false, index 2 maps to 5
     * and gives true, and an unmapped 0 also gives false.
     */
    @JsonIgnore
    public boolean showParamIndex(int paramIndex)
    {

        if (this.ConvertIndex(paramIndex) == 0)
            return false;
        else
            return true;
    }

    /**
     * Reads parameterIndex as comma-separated "from:to" pairs and returns the "to" of the first
     * pair whose "from" equals the input, or the input itself when none matches or the string is
     * null.
     */
    @JsonIgnore
    public int ConvertIndex(int inputIndex)
    {
        int convertedIndex = inputIndex;
        if (this.getParameterIndex() != null)
        {
            String[] indexes = this.getParameterIndex().split(",");
            for (String index : indexes)
            {
                if (index != null)
                {
                    String[] tmp = index.split(":");
                    // Entries without exactly one colon are skipped, but a two-part entry with
                    // non-numeric or space-padded parts makes Integer.parseInt throw
                    // NumberFormatException, even before the matching pair is reached.
                    if (tmp.length == 2 && Integer.parseInt(tmp[0]) == inputIndex)
                    {
                        convertedIndex = Integer.parseInt(tmp[1]);
                        break;
                    }
                }
            }
        }
        return convertedIndex;
    }

    @JsonIgnore
    private final String SCALAR_TYPE_NAME = "SCALAR";
    @JsonIgnore
    private final String DISCRETE_TYPE_NAME = "DISCRETE";

    /**
     * -1 remains when the JSON gives no index.
     */
    @JsonIgnore
    private int index = -1;
    @JsonIgnore
    private String name = null;
    @JsonIgnore
    private String type = null;
    @JsonIgnore
    private String unit = null;
    @JsonIgnore
    private String format = null;
    @JsonIgnore
    private String parameterIndex = null;
    /**
     * Both display flags default to true when the JSON omits them.
     */
    @JsonIgnore
    private boolean showName = true;
    @JsonIgnore
    private boolean showIndexSeparator = true;
    @JsonIgnore
    private ArrayList<AlarmDefsChoiceDefinition> choice = null;

    @JsonGetter
    public int getIndex()
    {
        return index;
    }

    @JsonSetter
    public void setIndex(int index)
    {
        this.index = index;
    }

    @JsonGetter
    public String getName()
    {
        return name;
    }

    @JsonSetter
    public void setName(String name)
    {
        this.name = name;
    }

    @JsonGetter
    public String getType()
    {
        return type;
    }

    @JsonSetter
    public void setType(String type)
    {
        this.type = type;
    }

    @JsonGetter
    public String getUnit()
    {
        return unit;
    }

    @JsonSetter
    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    @JsonGetter
    public String getFormat()
    {
        return format;
    }

    @JsonSetter
    public void setFormat(String format)
    {
        this.format = format;
    }

    @JsonGetter
    public String getParameterIndex()
    {
        return parameterIndex;
    }

    /**
     * Package-private, yet Jackson still uses it for "parameterIndex" because of the explicit
     * annotation.
     */
    @JsonSetter
    void setParameterIndex(String parameterIndex)
    {
        this.parameterIndex = parameterIndex;
    }

    @JsonGetter
    public boolean getShowName()
    {
        return showName;
    }

    @JsonSetter
    public void setShowName(boolean showName)
    {
        this.showName = showName;
    }

    @JsonGetter
    public boolean getShowIndexSeparator()
    {
        return showIndexSeparator;
    }

    @JsonSetter
    public void setShowIndexSeparator(boolean showIndexSeparator)
    {
        this.showIndexSeparator = showIndexSeparator;
    }

    @JsonGetter
    public ArrayList<AlarmDefsChoiceDefinition> getChoice()
    {
        return choice;
    }

    @JsonSetter
    @JsonDeserialize(as = ArrayList.class, contentAs = AlarmDefsChoiceDefinition.class)
    public void setChoice(ArrayList<AlarmDefsChoiceDefinition> newChoice)
    {
        choice = newChoice;
    }
}
