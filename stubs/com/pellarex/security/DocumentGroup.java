/* Stand-in for the TDES server's document group. */
package com.pellarex.security;

public class DocumentGroup {
    private final String name;

    public DocumentGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
