/* Stand-in for the TDES server's settings: values kept by key and name. */
package com.pellarex.tdes.handlers.settings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsHandler {
    private final Map<String, Map<String, String>> settings = new HashMap<String, Map<String, String>>();

    /** The names stored under key, never null. */
    public synchronized String[] getProperties(String key) {
        return properties(key).keySet().toArray(new String[0]);
    }

    public synchronized String getProperty(String key, String name) {
        return properties(key).get(name);
    }

    public synchronized String getProperty(String key, String name, String defaultValue) {
        String value = getProperty(key, name);
        return value == null ? defaultValue : value;
    }

    public synchronized void setProperty(String key, String name, String value) {
        properties(key).put(name, value);
    }

    private Map<String, String> properties(String key) {
        if (!settings.containsKey(key)) {
            settings.put(key, new LinkedHashMap<String, String>());
        }
        return settings.get(key);
    }
}
