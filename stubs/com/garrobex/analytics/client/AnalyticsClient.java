// Stand-in for the maker's analytics client library (com.garrobex.analytics): no service is
// bound; events sent through it are written to the log.
package com.garrobex.analytics.client;

import android.content.Context;

/**
 * Entry point of the analytics client. Events can only be sent once it is initialized.
 */
public final class AnalyticsClient {
    private static Context appContext;

    private AnalyticsClient() {
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return appContext != null;
    }
}
