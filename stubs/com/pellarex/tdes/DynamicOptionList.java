/* Stand-in for the TDES server's dynamic option list: options kept with the values they match. */
package com.pellarex.tdes;

import com.pellarex.tdes.util.DataSourceHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicOptionList implements OptionListSummary {
    private final String name;
    private final Map<Option, Map<String, String>> options = new LinkedHashMap<Option, Map<String, String>>();

    public DynamicOptionList(String name) {
        this.name = name;
    }

    /** Adds an option that the list gives when every parameter named in match has that value. */
    public void addOption(Option option, Map<String, String> match) {
        options.put(option, match);
    }

    public String getName() {
        return name;
    }

    /** The options whose match values equal every given parameter. */
    public OptionList getOptionList(DataSourceHelper dataSourceHelper, Map params, boolean cached) {
        List<Option> matching = new ArrayList<Option>();
        for (Map.Entry<Option, Map<String, String>> entry : options.entrySet()) {
            boolean matches = true;
            for (Object param : params.keySet()) {
                Object value = params.get(param);
                matches &= value != null && value.equals(entry.getValue().get(param));
            }
            if (matches) {
                matching.add(entry.getKey());
            }
        }
        return new OptionList(name, matching);
    }
}
