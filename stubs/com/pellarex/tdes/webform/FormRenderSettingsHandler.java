/* Stand-in for the TDES server's store of web form styles. */
package com.pellarex.tdes.webform;

import java.util.ArrayList;
import java.util.List;

public class FormRenderSettingsHandler {
    private final List<FormRenderSettings> settings = new ArrayList<FormRenderSettings>();

    public void addFormRenderSettings(FormRenderSettings style) {
        settings.add(style);
    }

    public FormRenderSettings[] loadformRenderSettings() {
        return settings.toArray(new FormRenderSettings[settings.size()]);
    }
}
