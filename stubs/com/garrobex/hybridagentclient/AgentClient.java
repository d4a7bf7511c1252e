// Stand-in for the client library of the cross-profile agent app, which is not available here:
// connecting fails with a RemoteException, so no client ever exists and no request is sent.
package com.garrobex.hybridagentclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * A connection to the cross-profile agent, through which activities and services of other
 * profiles are started, bound and queried.
 */
public class AgentClient {
    /**
     * Connects to the agent; the listener hears when the connection is up.
     *
     * @throws RemoteException always, as no agent can be reached
     */
    public AgentClient(Context context, AgentConnectionListener listener) throws RemoteException {
        throw new RemoteException("Cross-profile agent not available");
    }

    public void startActivity(Intent intent, int userHash, int callingUid) {
        throw new SecurityException("Cross-profile agent not available");
    }

    public void startActivityForResult(ActivityResultListener listener, Intent intent, int requestCode,
                                       Bundle options, int callingUid) {
        throw new SecurityException("Cross-profile agent not available");
    }

    public ComponentName startService(Intent intent, int userHash, int callingUid) {
        throw new SecurityException("Cross-profile agent not available");
    }

    public void stopService(Intent intent, int userHash, int callingUid) {
        throw new SecurityException("Cross-profile agent not available");
    }

    public boolean query(Intent intent, int userHash, int callingUid) {
        throw new SecurityException("Cross-profile agent not available");
    }

    public AgentBinding bindService(Intent intent, int userHash, int callingUid) {
        throw new SecurityException("Cross-profile agent not available");
    }

    public void unbindService(AgentBinding binding, int callingUid) {
        throw new SecurityException("Cross-profile agent not available");
    }

    public void disconnect() {
        throw new SecurityException("Cross-profile agent not available");
    }
}
