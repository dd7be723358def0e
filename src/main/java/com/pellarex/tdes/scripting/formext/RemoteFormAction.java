package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.client.DataEntryClient;
import com.pellarex.tdes.scripting.formext.util.ServiceLocator;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Base for the publish actions that work on a remote TDES instance through its data entry client,
 * which the server's context holds under the bean name "dataEntryClient".
 */
public abstract class RemoteFormAction extends SimplePublishAction implements ApplicationContextAware {

    /**
     * Must match the bean name buildContext registers the client under.
     */
    private static final String DATA_ENTRY_CLIENT = "dataEntryClient";

    protected ServiceLocator serviceLocator;

    /**
     * Returns the client of the remote TDES instance.
     */
    protected DataEntryClient getTdesClient() {
        // Looked up on every call; serviceLocator stays null until setApplicationContext has run.
        return (DataEntryClient) serviceLocator.lookup(DATA_ENTRY_CLIENT);
    }

    /**
     * Spring calls this for beans created through the context, as createBean in ExampleRunner
     * does.
     */
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        serviceLocator = new ServiceLocator(ctx);
    }
}
