/*
 * Publish action that looks up one scripting variable, named by its Name parameter, in the
 * settings group. It returns the value under the single return key "value". The name and the value
 * found are also logged to the messages collection. In the editor, the Name parameter's
 * description lists the variables that already exist.
 */
package com.pellarex.tdes.scripting.formext.env;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.settings.SettingsHandler;

import java.util.Collection;
import java.util.HashMap;

public class GetEnvironmentVariableAction  extends EnvironmentVariableAction {

	private static final String RETURN_VALUE = "value";
	
	
	public PublishActionReturn execute(HashMap paramMap, Form form, String templateName, Collection messages) throws Exception {
		SettingsHandler settings = serviceLocator.getSettingsHandler();
		String name = getParamValue(paramMap, NAME);
		// Passes "" as the third argument, so the lookup is asked for an empty string rather than
		// nothing when the name is absent.
		String value = settings.getProperty(SETTINGS_KEY, name, "");
		messages.add("GetEnv:["+name+"]=["+value+"]");
		HashMap results = new HashMap();
		results.put(RETURN_VALUE, value);
		return new PublishActionReturn(results);
	}

	@Override
	public Parameter [] getParameters(HashMap paramMap) throws Exception {
		// The description comes from `getVariableList`, so it is null when no variables are stored
		// yet.
		return new Parameter [] {new Parameter(NAME, getParamValue(paramMap,NAME,""), getVariableList())};
	}
	
	@Override
	public String[] getReturnParamNames() {
		return new String[] {RETURN_VALUE};
	}

	@Override
	public String getActionDescription() {
		return "Gets a TDES Scripting Environment Variable (Deprecated, please use the built in Environment Variables support in Configure Publisher)";
	}

	@Override
	public String getActionName() {
		return "GetEnvironmentVariable";
	}

}
