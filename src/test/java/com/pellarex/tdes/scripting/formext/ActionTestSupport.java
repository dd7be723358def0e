/*
 * Gives the action tests the runner's path. Before each test a new context is built from
 * example/tdes-data.txt. The run, wizard and expectFailure helpers create actions by name through
 * ExampleRunner and pass NAME=VALUE strings through ExampleRunner.paramMap, so tests use the
 * command-line parameter syntax, including @ for files. Runs use the user tester, and their
 * messages collect in one list per test.
 */
package com.pellarex.tdes.scripting.formext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishAction;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.springframework.context.support.GenericApplicationContext;

import runner.ExampleRunner;

/**
 * Runs actions as the example runner does: in the server context built from the example data file.
 */
public abstract class ActionTestSupport {

    protected GenericApplicationContext ctx;
    /**
     * Holds the messages of every run within one test. JUnit creates a new instance for each test
     * method, so it starts empty for each test.
     */
    protected List<String> messages = new ArrayList<String>();

    @Before
    public void buildContext() throws Exception {
        ctx = ExampleRunner.buildContext(new File("example/tdes-data.txt"));
    }

    /** Runs the action for a new empty publishing form. */
    protected PublishActionReturn run(String action, String... params) throws Exception {
        // The publishing form is new and built on an empty template, for actions that target a
        // form by id or need no form.
        return run(action, new FormImpl(new FormTemplate(null, null, null)), params);
    }

    protected PublishActionReturn run(String action, Form publishForm, String... params) throws Exception {
        PublishAction publishAction = ExampleRunner.createAction(ctx, action);
        return ExampleRunner.execute(publishAction, ExampleRunner.paramMap(Arrays.asList(params)), publishForm, "tester", messages);
    }

    protected Parameter[] wizard(String action, String... params) throws Exception {
        return ExampleRunner.createAction(ctx, action).getParameters(ExampleRunner.paramMap(Arrays.asList(params)));
    }

    /**
     * Returns null when no wizard parameter has the name.
     */
    protected Parameter param(Parameter[] wizard, String name) {
        for (Parameter param : wizard) {
            if (name.equals(param.getName())) {
                return param;
            }
        }
        return null;
    }

    protected String value(PublishActionReturn result, String name) {
        return (String) result.getReturnValues().get(name);
    }

    protected FormImpl form(Object id) {
        // Accepts a String return value or a number as the id, since the id goes through toString
        // before Long.valueOf.
        return (FormImpl) ctx.getBean(FormLifeCycleWrapper.class).loadForm(Long.valueOf(id.toString()), "tester");
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so a run that succeeds fails the
     * test instead of being caught below. Any Exception thrown must carry exactly the given
     * message.
     */
    protected void expectFailure(String message, String action, String... params) throws Exception {
        try {
            run(action, params);
            fail("expected: " + message);
        } catch (Exception exc) {
            assertEquals(message, exc.getMessage());
        }
    }

    /**
     * Arguments alternate key and value: map("a", "1", "b", "2") gives {a=1, b=2}.
     */
    protected static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
