/* Stand-in for the TDES server's wizard heading or spacer: text shown between parameters. */
package com.pellarex.tdes.handlers.publisher;

public class ParameterSpace extends Parameter {

    public ParameterSpace(String text) {
        super(text, null, null);
    }
}
