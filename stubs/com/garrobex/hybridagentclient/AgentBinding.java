// Stand-in for the client library of the cross-profile agent app, which is not available here.
package com.garrobex.hybridagentclient;

import android.os.IBinder;

/**
 * A service in another profile bound through the agent.
 */
public interface AgentBinding {
    IBinder getBinder();
}
