// Stand-in for the maker's analytics client library (com.garrobex.analytics): the tracker names
// the app and its version in every event written to the log.
package com.garrobex.analytics.tracking;

/**
 * Identifies the app and its version for the events it sends.
 */
public class AnalyticsTracker {
    private final String trackingId;
    private final String version;

    public AnalyticsTracker(String trackingId, String version) {
        this.trackingId = trackingId;
        this.version = version;
    }

    String getTrackingId() {
        return trackingId;
    }

    String getVersion() {
        return version;
    }
}
