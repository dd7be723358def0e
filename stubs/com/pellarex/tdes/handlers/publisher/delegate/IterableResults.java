/* Stand-in for the TDES server's rows returned by an action, one map of values per row. */
package com.pellarex.tdes.handlers.publisher.delegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IterableResults {
    private final List<Map> results = new ArrayList<Map>();

    public void addResult(Map row) {
        results.add(row);
    }

    public List<Map> getResults() {
        return results;
    }
}
