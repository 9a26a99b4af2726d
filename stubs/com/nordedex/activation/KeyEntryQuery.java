// Stand-in for the activation client's KeyEntryQuery (com.nordedex.activation): the entries whose licence key
// is one of the given keys.
package com.nordedex.activation;

import java.util.ArrayList;
import java.util.List;

public class KeyEntryQuery extends EntryQuery {
    private final List<String> keys;

    public KeyEntryQuery(List<String> keys) {
        this.keys = new ArrayList<String>(keys);
    }

    @Override
    protected boolean inRelevantFulfillment(Entry entry) {
        return keys.contains(entry.getLicenseKey());
    }
}
