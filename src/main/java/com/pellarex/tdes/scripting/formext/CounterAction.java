package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * This is an example custom workflow action that can be used to add basic counter logic to a workflow.  It is composed
 * of an 'action' which is either initialize or increment. Each action then requires additional parameters, which is 
 * the starting number (for initialization) or the last value, and how much to increment the value by.
 */
public class CounterAction extends SimplePublishAction {
    
    // define workflow parameters
    private static String ACTION = "Action";
    private static String ACTION_INIT = "Initialize";
    private static String ACTION_INCREMENT = "Increment";
    
    private static String INITIAL_VALUE = "Initial Value";
    private static String STEP_VALUE = "Increment By";
    private static String LAST_VALUE = "Last Value";
    private static String CURRENT_VALUE = "value";
    
    private static String[] ACTIONS = new String[]{
        ACTION_INIT,
        ACTION_INCREMENT
    };
    
    public PublishActionReturn execute(HashMap paramMap, Form form,
        String templateName, Collection messages) throws Exception {
        
        String value = null;

        String action = getParamValue(paramMap, ACTION);
        
        // Any action other than "Initialize", including a missing one, is treated as an increment.
        if (ACTION_INIT.equals(action)) {
            value = getParamValue(paramMap, INITIAL_VALUE);
            messages.add("Initialize Counter - Value ["+value+"]");
        } else {
            messages.add("Increment Counter...");
            // Both values must parse as longs or a NumberFormatException ends the action; the sum
            // wraps silently on overflow, for example Long.MAX_VALUE plus 1 gives Long.MIN_VALUE.
            long lastValue = Long.parseLong(getParamValue(paramMap, LAST_VALUE));
            long stepValue = Long.parseLong(getParamValue(paramMap, STEP_VALUE));
            
            // For example, a last value of 5 and a step of 3 give "8".
            value = String.valueOf(lastValue + stepValue);
            
            messages.add("Last Value: ["+lastValue+"]");
            messages.add("Increment By: ["+stepValue+"]");
            messages.add("Next Value: ["+value+"]");
        }
        
        // return value
        HashMap valueMap = new HashMap();
        // On initialize the value is returned as given, without checking that it is a number.
        valueMap.put(CURRENT_VALUE, value);
        
        return new PublishActionReturn(valueMap);
    } // end method

    public Parameter[] getParameters(HashMap paramMap) throws Exception {
        
        List params = new ArrayList();
        
        // Add the action field
        String action = getParamValue(paramMap, ACTION, ACTION_INIT);
        params.add(new Parameter(ACTION, action, null, ACTIONS, true));
        
        // The parameters shown depend on the chosen action and match the branches in execute; the
        // step defaults to 1.
        if (ACTION_INIT.equals(action)) {
            // add initial value parameter
            params.add(new Parameter(INITIAL_VALUE, getParamValue(paramMap, INITIAL_VALUE, "0"), null));
        } else {
            // add step by and last value parameters
            params.add(new Parameter(STEP_VALUE, getParamValue(paramMap, STEP_VALUE, "1"), null));
            params.add(new Parameter(LAST_VALUE, getParamValue(paramMap, LAST_VALUE, ""), null));
        }
        
        return (Parameter[]) params.toArray(new Parameter[params.size()]);
    } // end method

    public String[] getReturnParamNames() {
        return new String[]{CURRENT_VALUE};
    } // end method

    public String getActionDescription() {
        return "Basic counter";
    } // end method

    public String getActionName() {
        return "CounterAction";
    }

} // end class
