/* Stand-in for the TDES server's publish action, with the members the server (here the example runner) calls. */
package com.pellarex.tdes.handlers.publisher;

import com.pellarex.tdes.Form;

import java.util.Collection;
import java.util.HashMap;

public interface PublishAction {
    /** The wizard's parameters for the values chosen so far. */
    Parameter[] getParameters(HashMap paramMap) throws Exception;

    PublishActionReturn execute(HashMap paramMap, Form form, String templateName, Collection messages) throws Exception;

    String getHandlerName();
}
