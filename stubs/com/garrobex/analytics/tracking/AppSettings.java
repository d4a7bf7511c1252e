// Stand-in for the maker's analytics client library (com.garrobex.analytics): an analytics event.
// It is validated and then written to the log instead of being sent to a service.
package com.garrobex.analytics.tracking;

import android.os.RemoteException;
import android.util.Log;

import com.garrobex.analytics.client.AnalyticsClient;
import com.garrobex.analytics.tracking.errors.EventValidationException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One analytics event: a name and its attributes.
 */
public class AppSettings {
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    private final AnalyticsTracker tracker;
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public AppSettings(AnalyticsTracker tracker, String name) {
        this.tracker = tracker;
        this.name = name;
    }

    public void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * Checks that the event has a tracker and a valid name, and that every attribute has a valid
     * name and a string, number or boolean value.
     */
    public void validate() throws EventValidationException {
        if (tracker == null) {
            throw new EventValidationException(EventValidationException.NO_TRACKER, "no tracker");
        }
        if (name == null || !NAME.matcher(name).matches()) {
            throw new EventValidationException(EventValidationException.INVALID_EVENT_NAME,
                    "invalid event name: " + name);
        }
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            if (attribute.getKey() == null || !NAME.matcher(attribute.getKey()).matches()) {
                throw new EventValidationException(EventValidationException.INVALID_ATTRIBUTE_NAME,
                        "invalid attribute name: " + attribute.getKey());
            }
            Object value = attribute.getValue();
            if (!(value instanceof String || value instanceof Number || value instanceof Boolean)) {
                throw new EventValidationException(EventValidationException.INVALID_ATTRIBUTE_VALUE,
                        "invalid value for " + attribute.getKey() + ": " + value);
            }
        }
    }

    /**
     * Writes the event to the log.
     */
    public void send() throws RemoteException {
        if (!AnalyticsClient.isInitialized()) {
            throw new RemoteException("analytics client not initialized");
        }
        Log.i("Analytics", tracker.getTrackingId() + " " + tracker.getVersion() + ": " + name + " " + attributes);
    }
}
