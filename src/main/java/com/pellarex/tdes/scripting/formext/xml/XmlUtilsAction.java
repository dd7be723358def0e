/*
 * Exposes XML string escaping as a publish action: getParameters describes a Method choice and a
 * Source string, and execute escapes the Source value with XMLUtils and returns it under the key
 * "result", which getReturnParamNames advertises.
 */
package com.pellarex.tdes.scripting.formext.xml;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.scripting.formext.SimplePublishAction;
import com.pellarex.tdes.util.XMLUtils;

import java.util.Collection;
import java.util.HashMap;

public class XmlUtilsAction
extends SimplePublishAction {
    private static final String METHOD = "Method";
    private static final String ESCAPE_STRING = "Escape String";
    private static final String SOURCE = "Source";
    private static final String RESULT = "result";
    /**
     * Choices offered for the Method parameter; escaping is the only entry.
     */
    private static final String[] METHODS = new String[]{ESCAPE_STRING};

    public PublishActionReturn execute(HashMap paramMap, Form form, String templateName, Collection messages) throws Exception {
        // When no Source value is given, the empty string is used as the default.
        String source = this.getParamValue(paramMap, SOURCE, "");
        String result = XMLUtils.escapeString(source);
        HashMap<String, String> results = new HashMap<>();
        // This key must match the name in getReturnParamNames so callers can find the escaped
        // value.
        results.put(RESULT, result);
        return new PublishActionReturn(results);
    }

    @Override
    public Parameter[] getParameters(HashMap paramMap) throws Exception {
        // Values already in paramMap are echoed back, with "Escape String" and an empty Source as
        // the defaults.
        return new Parameter[]{new Parameter(METHOD, this.getParamValue(paramMap, METHOD, ESCAPE_STRING), "Returns an XML-safe version of a given string", METHODS, true), new Parameter(SOURCE, this.getParamValue(paramMap, SOURCE, ""), "String value to convert")};
    }

    @Override
    public String[] getReturnParamNames() {
        return new String[]{RESULT};
    }

    @Override
    public String getActionDescription() {
        return "XML Utility Methods";
    }

    @Override
    public String getActionName() {
        return "XmlUtils";
    }
}
