/* Stand-in for the TDES server's option: a value and its label (the name). */
package com.pellarex.tdes;

public class Option {
    private final String name;
    private final String value;

    public Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
