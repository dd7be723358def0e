/* Stand-in for the TDES server's summary of an option list, as a template links it. */
package com.pellarex.tdes;

public interface OptionListSummary {
    String getName();
}
