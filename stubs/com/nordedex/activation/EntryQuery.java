// Stand-in for the activation client's EntryQuery (com.nordedex.activation): reads the activation tool's
// listing of trusted-storage entries and keeps those the query accepts. With the stand-in tool nothing is
// ever listed, so no entry is ever made.
package com.nordedex.activation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class EntryQuery implements OutputHandler {
    private final List<Entry> matching = new ArrayList<Entry>();

    /** One trusted-storage entry (fulfillment). */
    public static final class Entry {
        private final String entitlementId;
        private final String licenseKey;
        private final String featureName;
        private final String serverKey;
        private final String attributes;
        private final boolean stale;

        Entry(String entitlementId, String licenseKey, String featureName, String serverKey, String attributes, boolean stale) {
            this.entitlementId = entitlementId;
            this.licenseKey = licenseKey;
            this.featureName = featureName;
            this.serverKey = serverKey;
            this.attributes = attributes;
            this.stale = stale;
        }

        public String getEntitlementId() {
            return entitlementId;
        }

        public String getLicenseKey() {
            return licenseKey;
        }

        public String getFeatureName() {
            return featureName;
        }

        public String getServerKey() {
            return serverKey;
        }

        public String getAttributes() {
            return attributes;
        }

        public boolean isStale() {
            return stale;
        }
    }

    /** @return whether the entry belongs to this query's result */
    protected abstract boolean inRelevantFulfillment(Entry entry);

    /** Listing lines are not parsed by the stand-in: its tool never lists anything. */
    @Override
    public void handleLine(String line) {
    }

    void offer(Entry entry) {
        if (inRelevantFulfillment(entry)) {
            matching.add(entry);
        }
    }

    public List<Entry> getMatchingEntries() {
        return Collections.unmodifiableList(matching);
    }
}
