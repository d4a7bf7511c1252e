package com.garrobex.profile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.hybridagentclient.AgentUtils;
import com.garrobex.hybridagentclient.CrossProfileProxy;
import com.garrobex.hybridagentclient.CrossProfileState;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This is the primary entry point for accessing the profile management API.
 * Requests aimed at the current profile are handled locally; requests aimed at
 * another profile are dispatched through the cross-profile agent when
 * cross-profile access is enabled.
 */
@TargetApi(21)
public final class ProfileManager
{
    // profile change listener bookkeeping
    private static Map<String, CommunicationObserverEntry> communicationObservers =
            new ConcurrentHashMap<String, CommunicationObserverEntry>();

    /**
     * One entry per key in communicationObservers. identity is handed back to the listener with
     * every event.
     */
    private static class CommunicationObserverEntry
    {
        public Object identity;
        public ProfileEventListener listener;
    }

    // state relating to the current profile
    private static ProfileHandle currentProfile = null;
    // state relating to the interaction with the agent
    private static CrossProfileState crossProfileState = CrossProfileState.UNKNOWN;
    /**
     * Wall-clock time of the last agent query. Only DISABLED_RECHECK uses it, to throttle
     * rechecks.
     */
    private static long crossProfileStateTimestamp = 0;

    // internal bookkeeping
    private static final Executor executor = Executors.newCachedThreadPool();

    /**
     * Get the Profile Handle for the current user
     * 
     * @param context
     *            some context as we need to access system services
     * @return The profile handle of the current profile
     */
    public static synchronized ProfileHandle getCurrentProfile(final Context context)
    {
        // The handle is computed once per process and then cached, even when its serial is -1. If
        // the user service is unavailable it stays null, and the next call retries.
        if (currentProfile == null)
        {
            final UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (um != null)
            {
                final UserHandle user = Process.myUserHandle();
                final long serial = um.getSerialNumberForUser(user);
                currentProfile = ProfileHandle.ofSerialNumber(serial);
            }
            else
            {
                Log.e("ProfileManager", "Could not access user service");
            }
        }
        // An invalid handle is still returned, so callers must handle null.
        if (currentProfile == null || currentProfile.serialNumber == -1)
        {
            Log.e("ProfileManager", "The current profile is not valid: " + currentProfile);
        }
        return currentProfile;
    }

    /**
     * Determine whether the current process is running in the supplied profile.
     *
     * @param context     context to obtain resources through
     * @param otherProfile the profile in question
     * @return true if the current process is running in {@code otherProfile}
     */
    public static boolean isCurrentProfile(final Context context,
                                           final ProfileHandle otherProfile)
    {
        final ProfileHandle current = getCurrentProfile(context);
        // A null current profile never matches. Equality compares serial numbers only.
        return current != null && current.equals(otherProfile);
    }

    // keep track of all profiles for easier resolution
    private static ProfileHandle[] cachedProfiles;

    /**
     * Get the Profile Handles for all profiles. Will return null if the user
     * service is not available.
     * 
     * @param context
     *            some context as we need to access system services
     * @return a array of all profile handles or null if no profiles available
     */
    public static ProfileHandle[] getProfiles(final Context context)
    {
        // Guarded by lock, not by the class monitor that getCurrentProfile and the cross-profile
        // state use.
        synchronized (lock)
        {
            // Profiles are cached, and the change receiver is registered, only when no device or
            // profile owner exists. Otherwise every call queries the user service afresh.
            if (isManagedFlagSet(context))
            {
                ProfileHandle[] profiles = cachedProfiles;

                if (profiles == null)
                {
                    // The receiver is registered once, on the first uncached call.
                    registerProfileChangeReceiver(context);
                    profiles = queryProfiles(context);
                    cachedProfiles = profiles;
                }

                if (profiles == null)
                {
                    return null;
                }
                // we will be returning the result of profiles,
                // so we need a new array and copies of the items in the array
                final ProfileHandle[] clone = profiles.clone();
                // Each handle is rebuilt because serialNumber is public and mutable. This way
                // callers can never alter the cached handles.
                int i = 0;
                for (final ProfileHandle profile : profiles)
                {
                    clone[i++] = ProfileHandle.ofSerialNumber(profile.serialNumber);
                }

                return clone;
            }
        }
        // Reached only when an owner exists. The result is not cached, and it is null when the
        // user service is unavailable.
        return queryProfiles(context);
    }

    /**
     * Returns one handle per user profile, in the order getUserProfiles returns them. Returns null
     * without a user service, and an empty array if the list is empty.
     */
    private static ProfileHandle[] queryProfiles(final Context context)
    {
        ProfileHandle[] profiles = null;
        final UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null)
        {
            final List<UserHandle> userProfiles = um.getUserProfiles();
            profiles = new ProfileHandle[userProfiles.size()];
            int i = 0;
            for (final UserHandle user : userProfiles)
            {
                final long serial = um.getSerialNumberForUser(user);
                profiles[i++] = ProfileHandle.ofSerialNumber(serial);
            }
        }
        return profiles;
    }

    // 0 = not yet determined, 1 = no device or profile owner, -1 = an owner exists
    private static byte managedFlag;
    private static final Object lock = new Object();

    /**
     * Caller holds lock. The answer is fixed by the first call in the process, so an owner that
     * appears later is not seen.
     */
    private static boolean isManagedFlagSet(final Context context)
    {
        if (managedFlag == 0)
        {
            // An owner is recorded as -1 so that 0 keeps meaning "not yet determined".
            managedFlag = hasDeviceOrProfileOwner(context) ? (byte) -1 : 1;
        }
        return managedFlag == 1;
    }

    // Listen for changes to the set of profiles.
    private static BroadcastReceiver profilesChangedReceiver;

    /**
     * Caller holds lock. The receiver is registered at most once per process, on the application
     * context so it outlives the caller's context. It is never unregistered.
     */
    private static void registerProfileChangeReceiver(final Context context)
    {
        if (profilesChangedReceiver == null)
        {
            profilesChangedReceiver = new BroadcastReceiver()
            {

                @Override
                public void onReceive(final Context context, final Intent intent)
                {
                    Log.i("ProfileManager", "onReceive: profiles changed; " + intent);
                    // set the profiles handles array to null to clear the
                    // cache,
                    // pending another request for profiles
                    synchronized (lock)
                    {
                        cachedProfiles = null;
                    }
                }

            };
            Context appContext = context.getApplicationContext();
            IntentFilter intentFilter = new IntentFilter();
            // Only managed-profile additions and removals invalidate the cache.
            intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
            intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
            appContext.registerReceiver(profilesChangedReceiver, intentFilter);
        }
    }

    /**
     * Get the string label for a profile. This will return either
     * the work profile label or the personal profile label.
     * 
     * @param context
     *            some context as we need to access system services to query if profile is managed etc..
     * @param profile
     *            the profile to get the label for
     * @return the string label for profile
     */
    public static String getProfileLabel(final Context context, final ProfileHandle profile)
    {
        String label;
        if (isManagedProfile(context, profile))
        {
            label = context.getString(R.string.profile_work_profile);
        }
        else
        {
            label = context.getString(R.string.profile_personal_profile);
        }
        return label;
    }

    /**
     * A profile is treated as managed if any active admin is the device owner,
     * if the profile is the current one and an active admin is its profile
     * owner, or if it is the most recently created of several profiles.
     *
     * @param context
     *            some context as we need to access system services
     * @param profile
     *            the profile in question
     * @return true if the profile is managed
     */
    public static boolean isManagedProfile(final Context context, final ProfileHandle profile)
    {
        boolean managed;
        final DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // isProfileOwnerApp answers for the calling user, so a profile-owner match only tells us
        // about the current profile.
        final boolean isCurrentProfile = isCurrentProfile(context, profile);

        // loop through all active admins to find a device owner or profile owner
        final List<ComponentName> admins = dpm.getActiveAdmins();
        if (admins != null)
        {
            for (final ComponentName admin : admins)
            {
                final String adminPackage = admin.getPackageName();
                // An active admin that is the device owner marks every profile as managed.
                if (dpm.isDeviceOwnerApp(adminPackage)
                        || (isCurrentProfile && dpm.isProfileOwnerApp(adminPackage)))
                {
                    return true;
                }
            }
        }

        // Fallback rule: the highest serial wins when there are several profiles. With serials 0
        // and 10, profile 10 is managed and 0 is not.
        final ProfileHandle[] profiles = getProfiles(context);
        final List<ProfileHandle> list = Arrays.asList(profiles);
        if (list.contains(profile))
        {
            // We pick the most recently created user as the managed one.
            managed = false;
            long newSerial = profile.serialNumber;
            final int count = profiles.length;
            for (int i = 0; i < count; i++)
            {
                newSerial = Math.max(newSerial, profiles[i].serialNumber);
            }
            // A lone profile is never managed, even though it holds the highest serial.
            if (profiles.length > 1 && profile.serialNumber == newSerial)
            {
                managed = true;
            }
        }
        else
        {
            // A profile not in the current list is reported as not managed.
            Log.e("ProfileManager", "Cannot determine managed state for profile: " + profile);
            managed = false;
        }
        return managed;
    }

    /**
     * Determine whether any active admin is a device owner or profile owner.
     */
    public static boolean hasDeviceOrProfileOwner(final Context context)
    {
        // Same scan as isManagedProfile, but without the current-profile restriction. Its result
        // fixes managedFlag.
        final DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> activeAdmins = dpm.getActiveAdmins();
        if (activeAdmins != null)
        {
            for (final ComponentName admin : activeAdmins)
            {
                final String adminPackage = admin.getPackageName();
                if (dpm.isDeviceOwnerApp(adminPackage) || dpm.isProfileOwnerApp(adminPackage))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pick the profile with the lowest serial number (the 'main' profile).
     * 
     * @param context
     *            some context as we need to access system services
     * @return preferred profile to be used to attribute data to
     */
    public static ProfileHandle getFirstProfile(final Context context)
    {
        // The lowest serial wins. For serials 10 and 0 the result is the handle with serial 0. An
        // empty array gives null.
        final ProfileHandle[] profiles = getProfiles(context);
        ProfileHandle first = null;
        long min = Long.MAX_VALUE;
        for (final ProfileHandle profile : profiles)
        {
            final long current = Math.min(min, profile.serialNumber);
            // current equals min only when the serial is not below min. So a tie keeps the earlier
            // handle, and a serial of Long.MAX_VALUE is never chosen.
            if (current == min)
            {
                continue;
            }
            min = profile.serialNumber;
            first = profile;
        }
        return first;
    }

    /**
     * Make a synchronous query on a content provider in a specific profile.
     *
     * @param context
     *      the caller's context
     * @param profile
     *      the profile to query
     * @param uri
     *      see {@link ContentResolver#query(Uri, String[], String, String[], String)}
     * @param projection
     *      see {@link ContentResolver#query(Uri, String[], String, String[], String)}
     * @param selection
     *      see {@link ContentResolver#query(Uri, String[], String, String[], String)}
     * @param selectionArgs
     *      see {@link ContentResolver#query(Uri, String[], String, String[], String)}
     * @param sortOrder
     *      see {@link ContentResolver#query(Uri, String[], String, String[], String)}
     * @return
     *      see {@link ContentResolver#query(Uri, String[], String, String[], String)}
     */
    public static Cursor queryProfileProvider(final Context context,
                                              final ProfileHandle profile,
                                              final Uri uri,
                                              final String[] projection,
                                              final String selection,
                                              final String[] selectionArgs,
                                              final String sortOrder)
    {
        // start is used only by the perf log below.
        long start = SystemClock.uptimeMillis();

        Cursor result = null;
        // Returns null when the target is another profile and cross-profile access is off, or when
        // the agent throws SecurityException. The caller owns the returned cursor.
        if (isCurrentProfile(context, profile))
        {
            result = context.getContentResolver()
                    .query(uri, projection, selection, selectionArgs, sortOrder);
        }
        else if (isCrossProfileEnabled(context))
        {
            try
            {
                result = CrossProfileProxy.query(
                        uri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder,
                        context,
                        Binder.getCallingUid());
            }
            catch (SecurityException e)
            {
                result = null;
            }
        }

        // The request is logged whether or not a cursor came back.
        if (Log.isLoggable("ProfileManager", Log.DEBUG))
        {
            Log.d("ProfileManager",
                "(profile " + profile.serialNumber + ") QUERY " + uri);
        }

        if (result != null && Log.isLoggable("ProfileManager", Log.DEBUG))
        {
            int count = result.getCount();
            long end = SystemClock.uptimeMillis();
            // Timing is logged only for the entity_w_sep URI.
            if (uri.toString().contains("com.garrobex.datagraph.provider/entity_w_sep"))
            {
                Log.d("ProfileManager",
                    "Perf: " + "Category: " + "NonUI-Single-" + profile.serialNumber + " "
                        + "Time: " + (end - start) + " " + "Count: " + count
                        + " " + "Uri: " + uri);
            }
        }

        return result;
    }

    /**
     * Make a synchronous call on a profile provider in a specific profile.
     *
     * @param context
     *      the caller's context
     * @param callerUserId
     *      the serial number of the profile to call
     * @param uri
     *      see {@link ContentResolver#call(Uri, String, String, android.os.Bundle)}
     * @param method
     *      see {@link ContentResolver#call(Uri, String, String, android.os.Bundle)}
     * @param request
     *      see {@link ContentResolver#call(Uri, String, String, android.os.Bundle)}
     * @param args
     *      see {@link ContentResolver#call(Uri, String, String, android.os.Bundle)}
     * @return
     *      see {@link ContentResolver#call(Uri, String, String, android.os.Bundle)}
     */
    public static Bundle callProfileProvider(final Context context,
                                             final long callerUserId,
                                             final Uri uri,
                                             final String method,
                                             final String request,
                                             final Bundle args) throws RemoteException
    {
        long start = SystemClock.uptimeMillis();

        // callerUserId is a serial number, wrapped so it can be compared with the current profile.
        final ProfileHandle profile =
                ProfileHandle.ofSerialNumber(callerUserId);
        Bundle bundle = null;
        if (isCurrentProfile(context, profile))
        {
            ContentProviderClient client = null;
            try
            {
                // An unstable client lets the death of the provider's process surface as
                // DeadObjectException instead of taking this process down.
                client = context.getContentResolver()
                        .acquireUnstableContentProviderClient(uri);
                if (client != null)
                {
                    bundle = client.call(method, request, args);
                }
            }
            catch (final DeadObjectException e)
            {
                // If the provider died, the error is logged and null is returned. Other
                // RemoteExceptions propagate to the caller.
                Log.e("ProfileManager", "exception in call() of " + method, e);
            }
            finally
            {
                // The client is released on every path, including exceptions.
                if (client != null)
                {
                    client.release();
                }
            }
        }
        else if (isCrossProfileEnabled(context))
        {
            try
            {
                bundle = CrossProfileProxy.call(
                    uri,
                    method,
                    request,
                    args,
                    context,
                    Binder.getCallingUid());
            }
            catch (SecurityException e)
            {
                // bundle remains null
            }
        }

        // Logged at info level on every call, whatever the outcome.
        Log.i("ProfileManager",
            "(profile " + callerUserId + ") CALL " + uri + "; method "
                    + method);

        if (Log.isLoggable("ProfileManager", Log.DEBUG))
        {
            long end = SystemClock.uptimeMillis();
            Log.d("ProfileManager",
                "(profile " + callerUserId + ") CALL " + uri + "; method "
                    + method + "; elapsed time: " + (end-start) + " ms");
        }

        return bundle;
    }

    /**
     * Register a content observer in a specific profile.
     *
     * @param context
     *      the caller's context
     * @param callerUserId
     *      the serial number of the profile to observe
     * @param uri
     *      see {@link ContentResolver#registerContentObserver(Uri, boolean, ContentObserver)}
     * @param notifyForDescendents
     *      see {@link ContentResolver#registerContentObserver(Uri, boolean, ContentObserver)}
     * @param observer
     *      see {@link ContentResolver#registerContentObserver(Uri, boolean, ContentObserver)}
     */
    public static void registerProfileObserver(final Context context,
                                               final long callerUserId,
                                               final Uri uri,
                                               final boolean notifyForDescendents,
                                               final ContentObserver observer)
    {
        final ProfileHandle profile =
                ProfileHandle.ofSerialNumber(callerUserId);

        // When neither branch applies, nothing is registered and the caller gets no signal.
        if (isCurrentProfile(context, profile))
        {
            final ContentResolver contentResolver =
                    context.getContentResolver();
            contentResolver.registerContentObserver(uri,
                    notifyForDescendents, observer);
        }
        else if (isCrossProfileEnabled(context))
        {
            try
            {
                CrossProfileProxy.registerContentObserver(observer, uri, notifyForDescendents, context, Binder
                        .getCallingUid());
            }
            catch (SecurityException e)
            {
                // no listener is registered
            }
        }
    }

    /**
     * Unregister a content observer in a specific profile.
     *
     * @param context
     *      the caller's context
     * @param callerUserId
     *      the serial number of the observed profile
     * @param observer
     *      see {@link ContentResolver#unregisterContentObserver(ContentObserver)}
     */
    public static void unregisterProfileObserver(final Context context,
                                                 final long callerUserId,
                                                 final ContentObserver observer)
    {
        final ProfileHandle profile =
                ProfileHandle.ofSerialNumber(callerUserId);

        // The serial must match the one used at registration, so the request reaches the same
        // resolver or the agent.
        if (isCurrentProfile(context, profile))
        {
            final ContentResolver contentResolver =
                    context.getContentResolver();
            contentResolver.unregisterContentObserver(observer);
        }
        else if (isCrossProfileEnabled(context))
        {
            try
            {
                CrossProfileProxy.unregisterContentObserver(observer, context, Binder.getCallingUid());
            }
            catch (SecurityException e)
            {
                // no listener is registered
            }
        }
    }

    /**
     * Start a specific activity in a profile. If the activity is in the current
     * profile the call will be handled locally. Otherwise the call will be
     * dispatched through the agent.
     *
     * @param activity
     *      The calling activity.
     * @param profile
     *      The profile handle that the desired activity resides under.
     * @param intent
     *      The desired intent to launch.
     * @param requestCode
     *      The request code passed on to the started activity.
     * @param options
     *      Additional options for how the Activity should be started.
     *      May be null if there are no options. See
     *      {@link android.content.Context#startActivity(android.content.Intent, android.os.Bundle)
     *      Context.startActivity(Intent, Bundle)} for more details.
     */
    public static void startActivityForResultInProfile(Activity activity, ProfileHandle profile,
                                                       Intent intent, int requestCode, Bundle options)
    {
        // The application context is used for lookups and the toast. The activity itself starts
        // the local case.
        Context context = activity.getApplicationContext();

        if (isCurrentProfile(context, profile))
        {
            activity.startActivityForResult(intent, requestCode, options);
        }
        else
        {
            try
            {
                // If the agent is not connected, the request is queued. The toast covers only an
                // IllegalArgumentException thrown synchronously.
                CrossProfileServiceManager.instance.startActivityForResultViaAgent(activity, profile, intent,
                                                                                   requestCode, options);
            }
            catch (IllegalArgumentException ex)
            {
                Log.e("ProfileManager", "(profile " + profile.serialNumber + ") START_ACTIVITY_FOR_RESULT error starting activity: " + ex);
                String text = context.getString(R.string.profile_error_starting_activity);
                String label = getProfileLabel(context, profile);
                // profile_error_starting_activity must hold one format specifier for the profile
                // label.
                Toast.makeText(context, String.format(text, label), Toast.LENGTH_SHORT).show();
            }
        }

        Log.i("ProfileManager", "(profile " + profile.serialNumber + ") START_ACTIVITY_FOR_RESULT " + intent);
    }

    /**
     * Start a specific activity in a profile. If the activity is in the current
     * profile the call will be handled locally. Otherwise the call will be
     * dispatched through the agent.
     * 
     * @param context
     *            the caller's context
     * @param profile
     *            The profile handle that the desired activity resides under.
     * @param intent
     *            The desired intent to launch.
     */
    public static void startActivityInProfile(final Context context, final ProfileHandle profile,
                                              final Intent intent)
    {
        if (isCurrentProfile(context, profile))
        {
            context.startActivity(intent);
        }
        else
        {
            // The copy leaves the caller's intent untouched. Its existing flags are kept, and
            // NEW_TASK and MULTIPLE_TASK are added.
            Intent sendIntent = new Intent(intent);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | intent.getFlags());

            try
            {
                CrossProfileServiceManager.instance.dispatchStart(context, profile, sendIntent);
            }
            catch (IllegalArgumentException ex)
            {
                Log.e("ProfileManager", "(profile " + profile.serialNumber + ") START_ACTIVITY error starting activity: " + ex);

                String text = context.getString(R.string.profile_error_starting_activity);
                String label = getProfileLabel(context, profile);
                Toast.makeText(context, String.format(text, label), Toast.LENGTH_SHORT).show();
            }
        }

        Log.i("ProfileManager", "(profile " + profile.serialNumber
                + ") START_ACTIVITY " + intent);
    }

    /**
     * Start a service in a profile. If the service is in the current profile
     * it is started locally. Otherwise the call will be dispatched through
     * the agent.
     *
     * @param context
     *      the caller's context
     * @param profile
     *      The profile handle that the desired service resides under.
     * @param intent
     *      The desired intent to launch.
     * @return
     *      true if the service was started or the request was queued.
     */
    public static boolean startServiceInProfile(Context context, ProfileHandle profile, Intent intent)
    {
        boolean result;

        if (isCurrentProfile(context, profile))
        {
            ComponentName cn = context.startService(intent);
            // startService returns null when no matching service is found, giving false.
            result = (cn != null);
        }
        else
        {
            // Through the agent, true may only mean the request was queued for when the agent
            // connects.
            result = CrossProfileServiceManager.instance.startServiceViaAgent(context, profile, intent);
        }

        Log.i("ProfileManager", "(profile " + profile.serialNumber + ") START_SERVICE " + intent
                + "; result: " + result);

        return result;
    }

    static int getUserHash(Context context, ProfileHandle profile)
    {
        // -1 means unknown: either no user service or no user for this serial. The delivery
        // methods skip requests whose hash is -1.
        int userHash = -1;

        UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);

        if (um != null)
        {
            long serialNumber = profile.serialNumber;
            UserHandle user = um.getUserForSerialNumber(serialNumber);
            if (user != null)
            {
                userHash = user.hashCode();
            }
        }

        return userHash;
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Determine whether cross-profile access through the agent is enabled.
     *
     * @param context
     *      some context as we need to access system services
     * @return
     *      true if cross profile functioning is enabled and available
     *
     */
    public static boolean isCrossProfileEnabled(final Context context)
    {
        // Each call may query the agent; see updateCrossProfileState.
        return updateCrossProfileState(context) == CrossProfileState.ENABLED;
    }

    /**
     * Forces the next isCrossProfileEnabled call to query the agent again.
     */
    static void resetCrossProfileState()
    {
        synchronized (ProfileManager.class)
        {
            Log.i("ProfileManager", "Reset cross-profile state");
            crossProfileState = CrossProfileState.UNKNOWN;
        }
    }

    private static CrossProfileState updateCrossProfileState(final Context context)
    {
        boolean changed = false;
        CrossProfileState state;
        synchronized (ProfileManager.class)
        {
            state = crossProfileState;

            final long now = System.currentTimeMillis();
            // Only UNKNOWN, or DISABLED_RECHECK older than 1000 ms, triggers a query. Every other
            // state is kept until reset. For example, a DISABLED_RECHECK stored at t is returned
            // as is at t+500 ms and re-queried at t+1500 ms.
            if (state == CrossProfileState.UNKNOWN
                    || (state == CrossProfileState.DISABLED_RECHECK && now
                    - crossProfileStateTimestamp > (1000))) {
                // state can change, so in that case update it
                final int uid = AgentUtils.getAgentUid(context);
                int timeout = Binder.getCallingUid();
                Log.i("ProfileManager", "Updating cross-profile state");
                // The agent is queried while the class monitor is held, so concurrent callers and
                // getCurrentProfile wait for it.
                state = CrossProfileProxy.getCrossProfileState(uid, context, timeout);
                if (state != crossProfileState)
                {
                    // record the new state
                    crossProfileState = state;
                    Log.i("ProfileManager",
                            "Cross-profile state changed to " + crossProfileState);
                    changed = true;
                }
                // The timestamp is refreshed even when the state is unchanged, which restarts the
                // recheck window.
                crossProfileStateTimestamp = System.currentTimeMillis();
            }
        }

        // Listeners are notified only on a change, and outside the monitor.
        if (changed)
        {
            // ensure the change listeners are invoked on the
            // main application thread/handler
            final int eventType = state == CrossProfileState.ENABLED
                    ? 1
                    : 2;
            // Event 1 signals ENABLED and 2 signals any other new state.
            new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (Map.Entry<String, CommunicationObserverEntry> entry : communicationObservers
                                .entrySet()) {
                            Log.d("ProfileManager",
                                    "communicationChanged observer: " + entry.getKey());
                            CommunicationObserverEntry value = entry.getValue();
                            // Throwable is caught so that one failing listener does not stop the
                            // rest.
                            try {
                                value.listener.onProfileEvent(eventType,
                                        value.identity);
                            }
                            catch (Throwable t)
                            {
                                Log.w("ProfileManager",
                                        "ProfileCommunicationObserver error, identity:" +
                                                entry.getKey(), t);
                            }
                        }
                    }
                });
        }

        return state;
    }

    /**
     * Only static members; never instantiated.
     */
    private ProfileManager()
    {
    }

}
