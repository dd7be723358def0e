/* Stand-in for the TDES server's option list. */
package com.pellarex.tdes;

import java.util.List;

public class OptionList implements OptionListSummary {
    private final String name;
    private final List<Option> options;

    public OptionList(String name, List<Option> options) {
        this.name = name;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    public Option[] getOptions() {
        return options.toArray(new Option[options.size()]);
    }
}
