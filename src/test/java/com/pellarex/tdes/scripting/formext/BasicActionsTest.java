/*
 * Checks the simplest actions, each run as its own publish. They cover the handler name carrying
 * the version, a counter whose last value is passed back in as a parameter, environment variables
 * set in one run and read in later ones, and XML escaping.
 */
package com.pellarex.tdes.scripting.formext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pellarex.tdes.handlers.publisher.PublishActionReturn;

import org.junit.Test;

/** Version, counter, environment variables and XML escaping. */
public class BasicActionsTest extends ActionTestSupport {

    @Test
    public void handlerNameCarriesTheVersionFromVersionIni() throws Exception {
        // The version must start with three dot-separated numbers, such as 1.4.2 or 1.4.2-beta.
        assertTrue(Version.getVersion().matches("\\d+\\.\\d+\\.\\d+.*"));
        assertEquals("CounterAction (" + Version.getVersion() + ")", new CounterAction().getHandlerName());
    }

    @Test
    public void counterInitializesThenIncrements() throws Exception {
        assertEquals("5", value(run("CounterAction", "Action=Initialize", "Initial Value=5"), "value"));
        // Increment adds Increment By to the Last Value passed in: 5 + 3 gives 8.
        assertEquals("8", value(run("CounterAction", "Action=Increment", "Last Value=5", "Increment By=3"), "value"));
    }

    @Test
    public void setVariableIsReadBackAndListedInTheWizard() throws Exception {
        run("SetEnvironmentVariableAction", "Name=greeting", "Value=hello");
        assertEquals("hello", value(run("GetEnvironmentVariableAction", "Name=greeting"), "value"));
        // A variable never set reads back as an empty string.
        assertEquals("", value(run("GetEnvironmentVariableAction", "Name=missing"), "value"));
        // The wizard help lists the variables set so far as HTML table cells of name and value.
        assertTrue(wizard("GetEnvironmentVariableAction")[0].getComment().contains("greeting:&nbsp;</td><td>hello"));
        // Name and value are HTML-escaped in that help, so markup in them shows up as text.
        run("SetEnvironmentVariableAction", "Name=<i>", "Value=<b>x</b>");
        assertTrue(wizard("GetEnvironmentVariableAction")[0].getComment().contains("&lt;i&gt;:&nbsp;</td><td>&lt;b&gt;x&lt;/b&gt;"));
    }

    @Test
    public void xmlUtilsEscapesTheSource() throws Exception {
        PublishActionReturn result = run("XmlUtilsAction", "Source=<a & \"b\">");
        assertEquals("&lt;a &amp; &quot;b&quot;&gt;", value(result, "result"));
    }
}
