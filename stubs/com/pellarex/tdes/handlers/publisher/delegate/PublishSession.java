/* Stand-in for the TDES server's publish session: read-only values such as userId. */
package com.pellarex.tdes.handlers.publisher.delegate;

import java.util.Map;

public class PublishSession {
    private final Map<String, String> values;

    public PublishSession(Map<String, String> values) {
        this.values = values;
    }

    public String getReadOnlyValue(String name) {
        return values.get(name);
    }
}
