// Stand-in for the client library of the cross-profile agent app, which is not available here.
package com.garrobex.hybridagentclient;

/**
 * Told when the connection to the cross-profile agent comes up or goes down.
 */
public interface AgentConnectionListener {
    void onAgentConnected();

    void onAgentDisconnected();
}
