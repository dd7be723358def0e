/* Stand-in for the TDES server's web form style. */
package com.pellarex.tdes.webform;

public class FormRenderSettings {
    private final String id;

    public FormRenderSettings(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
