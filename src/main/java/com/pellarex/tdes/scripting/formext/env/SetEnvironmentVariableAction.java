/*
 * Publish action that stores its Value parameter as a scripting variable under its Name parameter,
 * in the same settings group the Get action reads. The name and value are logged to the messages
 * collection before the write. The action produces no return values. Its editor shows the existing
 * variables next to the Name parameter and a plain Value field.
 */
package com.pellarex.tdes.scripting.formext.env;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.settings.SettingsHandler;

import java.util.Collection;
import java.util.HashMap;

public class SetEnvironmentVariableAction extends EnvironmentVariableAction {

	/**
	 * These private constants hide the inherited `NAME` and `SETTINGS_KEY`, but with identical
	 * values, so both actions address the same settings group and parameter name.
	 */
	private static final String NAME = "Name";
	private static final String VALUE = "Value";
	
	private static final String SETTINGS_KEY = "Scripting.ENV";
	
	public PublishActionReturn execute(HashMap paramMap, Form form, String templateName, Collection messages) throws Exception {
		String name = getParamValue(paramMap, NAME);
		String value = getParamValue(paramMap, VALUE);
		messages.add("SetEnv:["+name+"]=["+value+"]");
		SettingsHandler settings = serviceLocator.getSettingsHandler();
		settings.setProperty(SETTINGS_KEY, name, value);
		// Returns null instead of a `PublishActionReturn`, and this class does not override
		// `getReturnParamNames`.
		return null;
	}

	@Override
	public Parameter [] getParameters(HashMap paramMap) throws Exception {
		// Only Name gets a description, the HTML list of existing variables. Value has none.
		return new Parameter [] {
				new Parameter(NAME, getParamValue(paramMap,NAME,""), getVariableList()),
				new Parameter(VALUE, getParamValue(paramMap,VALUE,""), null)
		};
	}
	
	
	@Override
	public String getActionDescription() {
		return "Sets a TDES Scripting Environment Variable (Deprecated, please use the built in Environment Variables support in Configure Publisher)";
	}

	@Override
	public String getActionName() {
		return "SetEnvironmentVariable";
	}

}
