/*
 * Routes activity, service, query and binding requests to another profile through a single agent
 * client shared by the `instance` singleton. Each public entry point either delivers at once when
 * `ready` is set, or queues the request and lazily creates the agent client. When the agent
 * reports a connection, `onAgentConnected` drains the queues in a fixed order. Bound services are
 * tracked in `activeConnections` until they are unbound or their binder dies. Once that map is
 * empty, the agent is disconnected, the client is dropped and `ProfileManager`'s cross-profile
 * state is reset. All public methods synchronize on the singleton, so the queues, map and flag are
 * guarded by one monitor.
 */
package com.garrobex.profile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.hybridagentclient.AgentBinding;
import com.garrobex.hybridagentclient.AgentClient;
import com.garrobex.hybridagentclient.AgentConnectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CrossProfileServiceManager implements AgentConnectionListener
{
    /**
     * Every caller, including the `ProfileManager` entry points, shares this one instance, so
     * there is a single agent client and one set of queues per process.
     */
    public static final CrossProfileServiceManager instance = new CrossProfileServiceManager();

    /**
     * True only between `onAgentConnected` and either `onAgentDisconnected` or the teardown in
     * `unbindServiceLocked`. While it is false, public entry points queue requests instead of
     * delivering them.
     */
    private boolean ready = false;

    private AgentClient agentClient;
    /**
     * Per-kind queues of requests made before the agent connected. Each is emptied by
     * `onAgentConnected` after its requests have been delivered.
     */
    private List<BoundServiceRecord> pendingConnections = new ArrayList<BoundServiceRecord>();
    private List<PendingRequest> pendingStarts = new ArrayList<PendingRequest>();
    private List<PendingRequest> pendingStops = new ArrayList<PendingRequest>();
    private List<PendingRequest> pendingServices = new ArrayList<PendingRequest>();
    private List<PendingRequest> pendingQueries = new ArrayList<PendingRequest>();
    private List<PendingRequest> pendingActivities = new ArrayList<PendingRequest>();
    /**
     * Maps each bound record to the agent binding it got. Keys compare by identity, because
     * neither record class overrides `equals`.
     */
    private Map<BoundServiceRecord, AgentBinding> activeConnections = new HashMap<BoundServiceRecord, AgentBinding>();

    private static class PendingRequest
    {
        public final Context context;
        public final ProfileHandle profile;
        public final Intent intent;
        public final int requestCode;
        public final Bundle options;

        /**
         * Uses request code 0 and null options for plain start, stop, service and query requests.
         */
        public PendingRequest(Context context, ProfileHandle profile, Intent intent)
        {
            this(context, profile, intent, 0, null);
        }

        public PendingRequest(Context context, ProfileHandle profile, Intent intent,
                              int requestCode, Bundle options)
        {
            this.context = context;
            this.profile = profile;
            this.intent = intent;
            this.requestCode = requestCode;
            this.options = options;
        }
    }

    /**
     * Adds the caller's connection callback and the death recipient that is linked to the bound
     * binder. `unbindServiceLocked` needs the stored recipient to unlink it again.
     */
    private static class BoundServiceRecord extends PendingRequest
    {
        public ServiceConnection connection;
        public IBinder.DeathRecipient deathRecipient;

        protected BoundServiceRecord()
        {
            super(null, null, null);
        }
    }

    private CrossProfileServiceManager()
    {
    }

    /**
     * Protected so a subclass can change the gate. `ProfileManager.isCrossProfileEnabled` may
     * re-query the agent state, which happens when the state is unknown or a disabled state is
     * older than 1000 ms.
     */
    protected boolean isProfileEnabled(Context context)
    {
        return ProfileManager.isCrossProfileEnabled(context);
    }

    @Override
    public synchronized void onAgentConnected()
    {
        // Set before draining, so a request that arrives on another thread afterwards is delivered
        // directly. It cannot arrive during the drain, because both paths hold the same monitor.
        ready = true;
        // The queues are drained in a fixed order: starts, stops, results, services, queries,
        // bindings. An exception ends the drain and is only logged. Any list whose `clear()` was
        // not reached keeps its requests, including the one that was being iterated.
        try
        {
            // Start pending activities
            for (PendingRequest pss : pendingStarts)
            {
                deliverPendingStart(pss);
            }
            pendingStarts.clear();

            // Stop Services
            for (PendingRequest pss : pendingStops)
            {
                deliverPendingStop(pss);
            }
            pendingStops.clear();

            // Start Activities For Result
            for (PendingRequest pss : pendingActivities)
            {
                deliverPendingActivity(pss);
            }
            pendingActivities.clear();

            // Start Services
            for (PendingRequest pss : pendingServices)
            {
                deliverPendingService(pss);
            }
            pendingServices.clear();

            // Deliver Query requests
            for (PendingRequest pss : pendingQueries)
            {
                deliverPendingQuery(pss);
            }
            pendingQueries.clear();

            // Bind to Services
            for (BoundServiceRecord pss : pendingConnections)
            {
                bindServiceConnection(pss);
            }
            pendingConnections.clear();

        }
        catch (Exception e)
        {
            Log.w("PSC", e.toString());
        }
    }

    @Override
    public synchronized void onAgentDisconnected()
    {
        ready = false;
        // Null handle and null connection match every active connection. This unbinds all of them
        // and, since the map then empties, tears down the agent client.
        unbindServiceLocked(null, null);
    }

    /**
     * Deliver a pending stop request through the agent.
     *
     * @param req
     *            the saved request being processed.
     *
     */
    private void deliverPendingStop(PendingRequest req)
    {
        // Nothing happens when there is no client, when the profile's serial number has no user
        // (`getUserHash` returns -1), or when cross-profile access is off. A `SecurityException`
        // from the agent is swallowed, so the caller gets no signal.
        if (agentClient != null)
        {
            int userHash = ProfileManager.getUserHash(req.context, req.profile);
            // The calling uid is read here under the name `timeout` and passed to the agent as its
            // last argument.
            int timeout = Binder.getCallingUid();

            if (userHash != -1 && isProfileEnabled(req.context))
            {
                try
                {
                    agentClient.stopService(req.intent, userHash, timeout);
                }
                catch (SecurityException e)
                {
                    // no service is stopped
                }
            }
        }
    }

    /**
     * @see {@link com.garrobex.profile.ProfileManager#startActivityInProfile(android.content.Context, com.garrobex.profile.ProfileHandle, android.content.Intent)}
     * for detailed description.
     *
     */
    public synchronized void dispatchStart(Context context, ProfileHandle profile, Intent intent)
    {
        PendingRequest req = new PendingRequest(context, profile, intent);

        if (ready)
        {
            deliverPendingStart(req);
        }
        else
        {
            // Agent is not ready, add to starts
            pendingStarts.add(req);

            // Make sure the agent is starting up.
            connectAgent(context);
        }
    }

    /**
     * @see {@link com.garrobex.profile.ProfileManager#startActivityForResultInProfile(android.app.Activity, com.garrobex.profile.ProfileHandle, android.content.Intent, int, android.os.Bundle)}
     * for detailed description.
     *
     */
    public synchronized void startActivityForResultViaAgent(Context context, ProfileHandle profile, Intent intent,
                                            int requestCode, Bundle options)
    {
        PendingRequest req = new PendingRequest(context, profile, intent, requestCode, options);
        if (ready)
        {
            deliverPendingActivity(req);
        }
        else
        {
            // Agent is not ready, add to activities
            pendingActivities.add(req);

            // Make sure the agent is starting up.
            connectAgent(context);
        }
    }

    /**
     * Deliver a pending activity start request through the agent.
     *
     * @param req
     *            the saved request being processed.
     *
     */
    private void deliverPendingStart(PendingRequest req)
    {
        if (agentClient != null)
        {
            int userHash = ProfileManager.getUserHash(req.context, req.profile);
            int timeout = Binder.getCallingUid();

            if (userHash != -1 && isProfileEnabled(req.context))
            {
                try
                {
                    agentClient.startActivity(req.intent, userHash, timeout);
                }
                catch (SecurityException e)
                {
                    // no activity is started
                }
            }
        }
    }

    private void deliverPendingActivity(PendingRequest req)
    {
        if (agentClient != null)
        {
            int userHash = ProfileManager.getUserHash(req.context, req.profile);
            int timeout = Binder.getCallingUid();

            if (userHash != -1 && isProfileEnabled(req.context))
            {
                try
                {
                    // The forwarder wraps the request's own context. The agent gets the request
                    // code and options, but not the user hash, which is only checked here.
                    ActivityResultForwarder forwarder = new ActivityResultForwarder(req.context);
                    agentClient.startActivityForResult(forwarder, req.intent, req.requestCode, req.options, timeout);
                }
                catch (SecurityException e)
                {
                    // no activity is started
                }
            }
        }
    }

    // Deliver service start requests through the agent
    public synchronized boolean startServiceViaAgent(Context context, ProfileHandle profile, Intent intent)
    {
        // Returns true when the agent gave back a component name. Before the agent is ready, it
        // returns only whether a client exists, so `true` means "queued", not "started".
        boolean result = false;

        PendingRequest req = new PendingRequest(context, profile, intent);
        if (ready)
        {
            ComponentName cn = deliverPendingService(req);
            result = (cn != null);
        }
        else
        {
            pendingServices.add(req);
            // If `createAgent` fails, this returns false, but the request stays in
            // `pendingServices`. A later successful connection would still deliver it.
            result = connectAgent(context);
        }

        return result;
    }

    /**
     * Deliver a pending service request through the agent.
     *
     * @param req
     *            the saved request being processed.
     */
    private ComponentName deliverPendingService(PendingRequest req)
    {
        ComponentName cn = null;
        if (agentClient != null)
        {
            int userHash = ProfileManager.getUserHash(req.context, req.profile);
            int timeout = Binder.getCallingUid();
            if (userHash != -1 && isProfileEnabled(req.context))
            {
                try
                {
                    cn = agentClient.startService(req.intent, userHash, timeout);
                }
                catch (SecurityException e)
                {
                    // no service is started
                }
            }
        }

        return cn;
    }

    /**
     * Deliver a pending query request through the agent.
     *
     * @param req
     *            the saved request being processed.
     *
     */
    private boolean deliverPendingQuery(PendingRequest req)
    {
        boolean result = false;

        if (agentClient != null)
        {
            int userHash = ProfileManager.getUserHash(req.context, req.profile);
            int timeout = Binder.getCallingUid();

            if (userHash != -1 && isProfileEnabled(req.context))
            {
                try
                {
                    result = agentClient.query(req.intent, userHash, timeout);
                }
                catch (SecurityException e)
                {
                    // no query
                }
            }
        }

        return result;
    }

    /**
     * Reuses an existing client. Otherwise it creates one with this manager as its listener, so
     * `onAgentConnected` fires when the agent is ready.
     */
    private boolean connectAgent(Context context)
    {
        if (agentClient == null)
        {
            agentClient = createAgent(context);
        }

        return (agentClient != null);
    }

    /**
     * Protected factory that returns null when the client constructor throws `RemoteException`.
     */
    protected AgentClient createAgent(Context context)
    {
        AgentClient agent = null;

        try
        {
            agent = new AgentClient(context, this);
        }
        catch (RemoteException e)
        {
            // agent is null
        }

        return agent;
    }

    /**
     * The caller's `ServiceConnection` is called synchronously with the agent's binder on success.
     * On any failure it gets `onServiceDisconnected` instead, so each record produces exactly one
     * callback here.
     */
    private void bindServiceConnection(final BoundServiceRecord req)
    {
        int userHash = ProfileManager.getUserHash(req.context, req.profile);
        int timeout = Binder.getCallingUid();
        // The component name reported to both callbacks comes from the intent's explicit
        // component, which may be null.
        ComponentName cn = req.intent.getComponent();
        
        if (userHash != -1 && isProfileEnabled(req.context))
        {
            AgentBinding binding = null;
            try
            {
                binding = agentClient.bindService(req.intent, userHash, timeout);
            }
            catch (SecurityException e)
            {
                // no binding
            }

            if (binding != null)
            {
                try
                {
                    final IBinder binder = binding.getBinder();
                    req.connection.onServiceConnected(cn, binder);

                    IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient()
                    {
                        @Override
                        public void binderDied()
                        {
                            // When the remote binder dies, this re-enters through the synchronized
                            // public method. The dead connection is removed just as if the caller
                            // had unbound it.
                            unbindService(req.profile, req.connection);
                        }
                    };

                    binder.linkToDeath(deathRecipient, 0);
                    req.deathRecipient = deathRecipient;
                }
                catch (RemoteException e)
                {
                    Log.e("PSC", "failed to link to binder death", e);
                }

                // The binding is recorded even when `linkToDeath` failed. In that case
                // `deathRecipient` stays null and `unlinkBinderDeath` skips it later.
                activeConnections.put(req, binding);
            }
            else
            {
                req.connection.onServiceDisconnected(cn);
            }
        }
        else
        {
            req.connection.onServiceDisconnected(cn);
        }
    }

    // Unbind the connections matching the given profile and service connection.
    public synchronized void unbindService(ProfileHandle handle, ServiceConnection conn)
    {
        // Both arguments must be non-null, so callers cannot use this method to trigger the
        // match-everything path that `onAgentDisconnected` uses.
        if (handle != null && conn != null)
        {
            unbindServiceLocked(handle, conn);
        }
    }

    private void unbindServiceLocked(ProfileHandle handle, ServiceConnection conn)
    {
        if (agentClient != null)
        {
            // The iterator's own `remove` lets matched entries be dropped while the entry set is
            // being walked.
            for (Iterator<Map.Entry<BoundServiceRecord, AgentBinding>> iter = activeConnections
                    .entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry<BoundServiceRecord, AgentBinding> entry =
                    iter.next();
                final BoundServiceRecord req = entry.getKey();

                // Note: handle and conn are both optional.  If null,
                // they always match.  Otherwise, they need to match the
                // BoundServiceRecord exactly.
                if ((handle == null || req.profile.serialNumber == handle.serialNumber) &&
                    (conn == null || req.connection == conn))
                {
                    // Unlink the binder death recipient
                    IBinder binder = entry.getValue().getBinder();
                    unlinkBinderDeath(binder, req);

                    // Unbind connection through the agent
                    AgentBinding binding = entry.getValue();
                    try
                    {
                        // Unbinds through the agent. A `SecurityException` is ignored, and the
                        // entry is still removed and the app still notified below.
                        agentClient.unbindService(binding, Binder.getCallingUid());
                    }
                    catch (SecurityException e)
                    {
                        // no unbinding
                    }

                    // Notify the application of the (simulated) disconnect
                    req.connection.onServiceDisconnected(req.intent.getComponent());

                    iter.remove();
                }
            }

            // This runs whether or not anything matched. For example, with records for serial
            // numbers 10 and 11, unbinding 11 leaves the agent up, and a later unbind of 10
            // empties the map and disconnects it. A call made while the map is already empty also
            // disconnects.
            if (activeConnections.isEmpty())
            {
                try
                {
                    agentClient.disconnect();
                }
                catch (SecurityException e)
                {
                    // agent is not stopped
                }

                agentClient = null;
                ready = false;
                // Forces the next `isCrossProfileEnabled` call to query the agent state again
                // instead of using the cached value.
                ProfileManager.resetCrossProfileState();
            }
        }
    }

    private void unlinkBinderDeath(IBinder binder, BoundServiceRecord req)
    {
        // The recipient is only set after `linkToDeath` succeeded, so the null check skips
        // bindings that were never linked.
        if (binder != null && req.deathRecipient != null)
        {
            binder.unlinkToDeath(req.deathRecipient, 0);
        }
    }

}
