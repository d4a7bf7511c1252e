// Stand-in for the client library of the cross-profile agent app, which is not available here.
package com.garrobex.hybridagentclient;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Helpers around the cross-profile agent app.
 */
public final class AgentUtils {
    /** The agent app's package. */
    static final String AGENT_PACKAGE = "com.garrobex.hybridagent";

    private AgentUtils() {
    }

    /**
     * @return the user id of the agent app, or -1 when it is not installed.
     */
    public static int getAgentUid(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(AGENT_PACKAGE, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
