/*
 * Runs publish actions from the command line the way the server does. buildContext turns a data
 * file into a Spring context, and createAction builds each named action through that context so it
 * receives its dependencies. paramMap turns NAME=VALUE strings into the parameter map, and execute
 * runs an action inside a publish session for a user. run parses the options and splits the
 * remaining arguments at "--" into one action per segment, all sharing one context and its beans.
 * runAction prints each action's wizard, messages, return values, files and rows. The tests reuse
 * the same static methods to run actions.
 */
package runner;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.client.DataEntryClient;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.publisher.IterableResultsAction;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.ParameterSpace;
import com.pellarex.tdes.handlers.publisher.PublishAction;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.FileSystemFile;
import com.pellarex.tdes.handlers.publisher.delegate.FileVariable;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSessionAccessor;
import com.pellarex.tdes.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Plays the TDES server's part for the plug-in's publish actions, against the stand-in server:
 *
 * <pre>
 * ExampleRunner DATA_FILE [--user NAME] [--form ID] ACTION [NAME=VALUE ...] [-- ACTION [NAME=VALUE ...] ...]
 * </pre>
 *
 * Actions run one after another in one context. A VALUE starting with @ is a file parameter.
 */
public class ExampleRunner {

    /**
     * Packages tried in order for a bare action name. The first package that holds a class of that
     * name wins, so a simple name present in two packages resolves to the earlier one.
     */
    private static final String[] PACKAGES = {"com.pellarex.tdes.scripting.formext",
        "com.pellarex.tdes.scripting.formext.env", "com.pellarex.tdes.scripting.formext.multipage",
        "com.pellarex.tdes.scripting.formext.xml"};

    /**
     * The server's Spring context: the stand-in services loaded from dataFile, and the client of a remote
     * server (remoteServer, a stand-in server of its own loaded from the same file).
     */
    public static GenericApplicationContext buildContext(File dataFile) throws IOException {
        // log4j is set up only when nothing has configured it yet, so a caller's own appenders and
        // level are kept; otherwise output goes to the console at WARN and above.
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        GenericApplicationContext ctx = new GenericApplicationContext();
        // Each bean of a StandInServer loaded from dataFile is registered under its map key, typed
        // by its runtime class. The supplier hands back that same instance, so lookups by type,
        // such as getBean(FormLifeCycleWrapper.class), find it.
        for (Map.Entry<String, Object> bean : new StandInServer(dataFile).beans().entrySet()) {
            ctx.registerBean(bean.getKey(), (Class<Object>) bean.getValue().getClass(), bean::getValue);
        }
        // A second StandInServer instance, read from the same file, backs the client that
        // RemoteFormAction looks up under the bean name dataEntryClient.
        StandInServer remote = new StandInServer(dataFile);
        ctx.registerBean("remoteServer", StandInServer.class, () -> remote);
        ctx.registerBean("dataEntryClient", DataEntryClient.class, () -> new DataEntryClient(remote));
        // refresh has to follow every registerBean call; no bean can be fetched from the context
        // before it.
        ctx.refresh();
        return ctx;
    }

    /** Creates the action named by its simple or full class name, as the server does. */
    public static PublishAction createAction(ApplicationContext ctx, String name) throws ClassNotFoundException {
        // A simple name such as CounterAction is tried in each package. createBean builds the
        // class and injects its dependencies, including setApplicationContext for actions that are
        // ApplicationContextAware. Only ClassNotFoundException moves on to the next package; any
        // other failure, or a class that is not a PublishAction, ends the lookup with an
        // exception.
        for (String pkg : PACKAGES) {
            try {
                return (PublishAction) ctx.getAutowireCapableBeanFactory().createBean(Class.forName(pkg + "." + name));
            } catch (ClassNotFoundException exc) {
                // try the next package
            }
        }
        // Once every package has failed, the name is taken as a full class name; if that class is
        // missing too, its ClassNotFoundException reaches the caller.
        return (PublishAction) ctx.getAutowireCapableBeanFactory().createBean(Class.forName(name));
    }

    /** Runs the action for the publishing form in a publish session of user. */
    public static PublishActionReturn execute(PublishAction action, HashMap paramMap, Form form, String user,
            Collection messages) throws Exception {
        // The session carrying userId is set before the call, so the action runs as user; the
        // form's template name is passed as the action's template argument.
        PublishSessionAccessor.setSession(new PublishSession(Collections.singletonMap("userId", user)));
        return action.execute(paramMap, form, form.getTemplateName(), messages);
    }

    /** The parameters as the server hands them over: NAME=VALUE, a VALUE starting with @ being a file. */
    public static HashMap paramMap(List<String> params) {
        HashMap paramMap = new HashMap();
        for (String param : params) {
            // Splitting at the first '=' only keeps any later '=' in the value: "Expr=a=b" gives
            // key Expr and value a=b. Every entry needs an '=', and a repeated name keeps its last
            // value.
            String[] pair = param.split("=", 2);
            // A value starting with @ becomes a FileSystemFile named after the parameter, holding
            // the path after the @. "Image=@example/media/contract.pdf" maps Image to the file
            // example/media/contract.pdf; other values stay strings.
            paramMap.put(pair[0], pair[1].startsWith("@") ? new FileSystemFile(pair[0], pair[1].substring(1)) : pair[1]);
        }
        return paramMap;
    }

    public static void main(String[] args) {
        int status = 0;
        try {
            run(args);
        } catch (Exception exc) {
            // Any Exception ends the run with only its message printed and exit status 1.
            System.out.println("ERROR: " + exc.getMessage());
            status = 1;
        }
        System.exit(status);
    }

    private static void run(String[] args) throws Exception {
        // At least the data file and one action name are needed.
        if (args.length < 2) {
            throw new IllegalArgumentException("usage: ExampleRunner DATA_FILE [--user NAME] [--form ID] ACTION [NAME=VALUE ...] [-- ACTION ...]");
        }
        GenericApplicationContext ctx = buildContext(new File(args[0]));
        List<String> rest = new ArrayList<String>(Arrays.asList(args).subList(1, args.length));
        String user = "admin";
        Long formId = null;
        // Each leading argument that starts with -- consumes itself and the next argument. --user
        // sets the user, and any other option is read as the form id, so Long.valueOf throws on a
        // non-numeric id.
        while (rest.get(0).startsWith("--")) {
            if ("--user".equals(rest.get(0))) {
                user = rest.get(1);
            } else {
                formId = Long.valueOf(rest.get(1));
            }
            rest = rest.subList(2, rest.size());
        }
        // A closing -- is appended so the last segment ends like the others and indexOf always
        // finds an end. For "CounterAction Action=Initialize -- CounterAction Action=Increment"
        // the list gets six entries. The first segment ends at index 2 with params
        // [Action=Initialize], and after the cut the second segment also ends at index 2, leaving
        // the list empty.
        rest.add("--");
        while (!rest.isEmpty()) {
            int end = rest.indexOf("--");
            HashMap paramMap = paramMap(rest.subList(1, end));
            // The form is loaded again for every action, so each action sees it as the earlier
            // ones left it. Without --form, each action gets a new form on an empty template.
            Form form = formId == null ? new FormImpl(new FormTemplate(null, null, null))
                    : ctx.getBean(FormLifeCycleWrapper.class).loadForm(formId, user);
            runAction(createAction(ctx, rest.get(0)), paramMap, form, user);
            rest = rest.subList(end + 1, rest.size());
        }
    }

    private static void runAction(PublishAction action, HashMap paramMap, Form form, String user) throws Exception {
        System.out.println("== " + action.getHandlerName());
        System.out.println("wizard:");
        // The wizard is built from the same parameter map the action later executes with, and a
        // ParameterSpace is printed as a section heading rather than as a value.
        Parameter[] parameters = action.getParameters(paramMap);
        for (Parameter param : parameters) {
            if (param instanceof ParameterSpace) {
                System.out.println("  -- " + param.getName());
                continue;
            }
            System.out.println("  " + param.getName() + " = " + param.getValue() + (param.isFileParameter() ? " (file)" : "")
                    + (param.getParameterOptions() == null ? "" : "  " + Arrays.asList(param.getParameterOptions())));
            if (param.getComment() != null && !param.getComment().isEmpty()) {
                System.out.println("      help: " + param.getComment());
            }
        }
        if (action instanceof IterableResultsAction) {
            // Column labels come from the wizard parameters just built, not from the execution
            // result.
            System.out.println("labels: " + Arrays.asList(((IterableResultsAction) action).getLabels(parameters)));
        }
        List<String> messages = new ArrayList<String>();
        PublishActionReturn result;
        try {
            result = execute(action, paramMap, form, user, messages);
        } finally {
            System.out.println("messages:");
            for (String message : messages) {
                System.out.println("  " + message);
            }
        }
        // A null result leaves nothing more to print.
        if (result == null) {
            return;
        }
        System.out.println("returns:");
        for (Object name : result.getReturnValues().keySet()) {
            System.out.println("  " + name + " = " + result.getReturnValues().get(name));
        }
        for (FileVariable file : result.getFiles()) {
            System.out.println("file: " + file.getName() + " = " + file.getFile() + " (" + file.getMimeType() + ", "
                    + file.getFile().length() + " bytes)");
            // the server's publish delegate cleans up the returned files after the publish
            file.getFile().delete();
        }
        // Rows are printed only for actions that return iterable results.
        if (result.getIterableResults() != null) {
            System.out.println("rows:");
            for (Map row : result.getIterableResults().getResults()) {
                System.out.println("  " + row);
            }
        }
    }
}
