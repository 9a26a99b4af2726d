// Stand-in for the activation client's TypeEntryQuery (com.nordedex.activation): the entries of one
// activation type (same server key and feature name).
package com.nordedex.activation;

public class TypeEntryQuery extends EntryQuery {
    private final ActivationType type;

    public TypeEntryQuery(ActivationType type) {
        this.type = type;
    }

    @Override
    protected boolean inRelevantFulfillment(Entry entry) {
        return type.serverKey.equals(entry.getServerKey()) && type.featureName.equals(entry.getFeatureName());
    }
}
