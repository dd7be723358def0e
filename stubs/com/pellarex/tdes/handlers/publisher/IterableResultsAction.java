/* Stand-in for the TDES server's type of an action whose rows a script loops over. */
package com.pellarex.tdes.handlers.publisher;

public interface IterableResultsAction {
    String[] getLabels();

    /** The names of a row's values, for the wizard's parameters. */
    String[] getLabels(Parameter[] parameters);
}
