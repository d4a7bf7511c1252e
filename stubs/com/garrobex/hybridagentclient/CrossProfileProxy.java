// Stand-in for the client library of the cross-profile agent app, which is not available here:
// no agent can be reached, so cross-profile access is never enabled and every request through
// the agent is refused with a SecurityException, which the callers treat as "no result".
package com.garrobex.hybridagentclient;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Content provider access in other profiles, through the cross-profile agent.
 */
public final class CrossProfileProxy {
    private CrossProfileProxy() {
    }

    /**
     * @param agentUid the agent's user id, -1 when it is not installed
     * @return DISABLED_RECHECK: without a reachable agent, cross-profile access is off, and is
     *         asked for again later in case an agent appears.
     */
    public static CrossProfileState getCrossProfileState(int agentUid, Context context, int callingUid) {
        return CrossProfileState.DISABLED_RECHECK;
    }

    public static Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                               String sortOrder, Context context, int callingUid) {
        throw new SecurityException("Cross-profile agent not available");
    }

    public static Bundle call(Uri uri, String method, String arg, Bundle extras, Context context,
                              int callingUid) {
        throw new SecurityException("Cross-profile agent not available");
    }

    public static void registerContentObserver(ContentObserver observer, Uri uri,
                                               boolean notifyForDescendants, Context context,
                                               int callingUid) {
        throw new SecurityException("Cross-profile agent not available");
    }

    public static void unregisterContentObserver(ContentObserver observer, Context context,
                                                 int callingUid) {
        throw new SecurityException("Cross-profile agent not available");
    }
}
