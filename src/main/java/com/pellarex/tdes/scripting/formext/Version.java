package com.pellarex.tdes.scripting.formext;

import java.io.InputStream;
import java.util.Properties;

/**
 * Utility class that provides version information.
 * 
 */
public class Version {
    /**
     * Returns just the "Version" value of the Version.ini file
     * @return The version string
     */
    public static String getVersion() {
        return loadVersion();
    }
    
    /**
     * Returns a string of form: name (version)
     * @param name Name of system.
     * @return A String giving the name and version.
     */
    public static String getVersionName(String name) {
        return name + " (" + loadVersion() + ")";
    }

    /**
     * Internal method for retrieving the version information from the Version.ini file
     * @return A String with the version.
     */
    private static String loadVersion() {
        Properties props = new Properties();
        
        try {
            // Get the Version.ini file
            InputStream is = Version.class.getResourceAsStream("Version.ini");
            props.load(is);
            is.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        // Return Version value else "UNKNOWN"
        return props.getProperty("Version", "UNKNOWN");
    }
    
    public static void main(String[] args) {
        // Just print out the version.
        System.out.println(loadVersion());
    }
}
