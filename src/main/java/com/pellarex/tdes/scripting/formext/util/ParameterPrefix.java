package com.pellarex.tdes.scripting.formext.util;

import com.pellarex.tdes.handlers.publisher.Parameter;

import java.util.HashMap;

/**
 * Useful methods for testing the parameter name prefix and removing
 * it from the parameter name.
 */
public class ParameterPrefix
{
    /**
     * Order matters: stripPrefix and getParamValue use the first prefix in this list that matches.
     */
    private final String PREFIX         = "- ";
    private final String WIN2UNIX       = "? ";
    /**
     * The two-character prefix here starts with the same character that LEGACY_CHEVRON is made of,
     * so it must be tested before LEGACY_CHEVRON for the longer match to win.
     */
    private final String UNIX2WIN       = "\u00c2\u00bb ";
    private final String LEGACY         = "F:";
    private final String LEGACY_MMIC    = "(F) ";
    private final String LEGACY_CHEVRON = "\u00bb ";
    
    private String[] prefixes = { PREFIX, WIN2UNIX, UNIX2WIN, LEGACY, LEGACY_MMIC, LEGACY_CHEVRON };
        
    /**
     * Tests if a parameter name begins with a reserved parameter name prefix.
     * 
     * @param paramName the parameter name to test
     * @return true if the parameter name begins with a prefix or false otherwise
     */
    public boolean hasPrefix (String paramName)
    {
        for (int i = 0; i < this.prefixes.length; i++)
        {
            // A null paramName throws NullPointerException, and no prefix is tested for being
            // empty.
            if (paramName.startsWith(this.prefixes[i]))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Strips a prefix from a parameter name.
     *
     * @param paramName the parameter name to strip the prefix from
     * @return the parameter with the prefix removed, if found or the original string
     * in unmodified if no prefix is found.
     */   
    public String stripPrefix (String paramName)
    {
        for (int i = 0; i < prefixes.length; i++)
        {
            if (paramName.startsWith(prefixes[i]))
            {
                // Only one prefix is removed, so a name that carries two prefixes keeps the
                // second.
                return paramName.substring(prefixes[i].length(), paramName.length());
            }
        }
        return paramName;
    }
    
    /**
     * Return the parameter name with the prefix added.
     *  
     * @param paramName the parameter name to add the prefix to
     * @return the parameter name with the prefix added
     */
    public String getParamName (String paramName)
    {
        // New names always get PREFIX, never one of the other forms, which are only recognised
        // when reading.
        return PREFIX + paramName;
    }
    
    /**
     * Returns the value for the specified parameter.  The parameter name is
     * given without the prefix; each known prefix is tried in turn.
     * 
     * @param paramMap the parameter map containing the parameters
     * @param paramName the parameter name
     * @return the parameter value or null if not found
     */
    public String getParamValue (HashMap paramMap, String paramName)
    {
        return getParamValue(paramMap, paramName, null);
    }
    
    /**
     * Returns the value for the specified parameter or a default value if not found.  
     * The parameter name is given without the prefix; each known prefix
     * is tried in turn.
     * 
     * @param paramMap the parameter map containing the parameters
     * @param paramName the parameter name
     * @param defaultValue the default value to return if the parameter not found
     * @return the parameter value or the default value if not found
     */
    public String getParamValue (HashMap paramMap, String paramName,
                                 String defaultValue)
    {
        Object obj = null;
        for (int i = 0; i < this.prefixes.length; i++)
        {
            // The name is looked up under each prefix in turn and the first non-null entry wins,
            // while an unprefixed key is never found.
            obj = paramMap.get(this.prefixes[i] + paramName);
            if (obj != null)
            {
                break;
            }
        }
        
        if (obj == null)
        {
            return defaultValue;
        }
        
        if (obj instanceof String)
        {
            return (String)obj;
        }
        if (obj instanceof Parameter)
        {
            return ((Parameter)obj).getValue();
        }
        
        // Values of any type other than String or Parameter fall back to the default, and the
        // search does not continue with the remaining prefixes.
        return defaultValue;
    }
}
