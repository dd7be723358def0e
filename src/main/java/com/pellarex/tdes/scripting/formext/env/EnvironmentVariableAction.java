/*
 * Provides the shared base for scripting actions that read and write named variables kept in one
 * settings group. The variables live in the settings handler under `SETTINGS_KEY`, with each
 * variable name as a property. Subclasses reach that handler through `serviceLocator`, which
 * `setApplicationContext` builds from the Spring context. Spring must therefore call
 * `setApplicationContext` before any action method runs. `getVariableList` turns the current
 * variables into an HTML description that subclasses attach to their Name parameter.
 */
package com.pellarex.tdes.scripting.formext.env;

import com.pellarex.tdes.handlers.settings.SettingsHandler;
import com.pellarex.tdes.scripting.formext.SimplePublishAction;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class EnvironmentVariableAction  extends SimplePublishAction implements ApplicationContextAware {

	protected static final String NAME = "Name";
	protected static final String SETTINGS_KEY = "Scripting.ENV";
	
	protected ServiceLocator serviceLocator;
	
	/**
	 * Returns null when the group has no properties, so callers get no description at all rather
	 * than an empty table. Otherwise it builds one HTML row per name, escaping both name and
	 * value. For example, name `a` with value `x<y` gives
	 * `<tr><td>a:&nbsp;</td><td>x&lt;y</td></tr>`.
	 */
	protected String getVariableList() {
		String description = null;
		SettingsHandler settings = serviceLocator.getSettingsHandler();
		String[] names = settings.getProperties(SETTINGS_KEY);
		if (names.length > 0) {
			description = "Existing variables:<table>";
			for (int i=0;i<names.length;i++) {
				description += "<tr><td>"+StringEscapeUtils.escapeHtml(names[i])+":&nbsp;</td><td>"+StringEscapeUtils.escapeHtml(settings.getProperty(SETTINGS_KEY, names[i])) + "</td></tr>";
			}
			description += "</table>";
		}
		return description;
	}
	
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		serviceLocator = new ServiceLocator(ctx);
	}

}
