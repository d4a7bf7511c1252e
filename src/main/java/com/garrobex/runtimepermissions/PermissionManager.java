package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Internal helper class used by the permission activities for various tasks.
 * <p>
 * In particular, it maintains a list of pending requests and provides access to them by their IDs.
 */
public class PermissionManager {
    /**
     * Last used request id.
     */
    private static int requestCounter = 0;

    /**
     * Pending request. Keyed by the request ID
     */
    private static final SparseArray<RuntimePermission> pendingRequests = new SparseArray<>();

    /**
     * Cache to lookup permission grants for verifiable items.
     */
    private static HashMap<String, Boolean> grantedCache = new HashMap<>();

    /**
     * Stores a permission request and shows it (either immediately or as a notification).
     *
     * @param request request to start
     */
    public static void request(RuntimePermission request) {
        // If there are already decisions, the client probably reused a previous runtime permission object.
        if (hasDecidedItems(request)) {
            // A reused request would still carry item states from its earlier run, because items
            // are only ever Unknown when first built. Any non-Unknown item makes this throw,
            // including items marked Granted by an earlier pass through this method.
            throw new IllegalArgumentException("RuntimePermission instances should not be reused.");
        }

        // 1. check if already granted
        if (grantIfAllGranted(request)) {
            // Every item is already granted, so the listener is called at once and no activity or
            // notification is shown. Any earlier request notification is cancelled first.
            notifyAllGranted(request);
        } else {
            // 2. With a pending intent, show a notification; otherwise start the request activity directly.
            if (request.getPendingIntent() != null) {
                // A pending intent takes precedence over the listener. If both are null the
                // request does nothing.
                showNotification(request);
            } else if (request.getListener() != null) {
                if (!request.isPrefsInitialized()) {
                    // The has_been_run flag is set only on this listener path and only when
                    // prefsInitialized is false. showNotification posts nothing until this flag is
                    // true.
                    final SharedPreferences preferences = request.getContext().getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);
                    final boolean hasBeenRun = preferences.getBoolean("com.garrobex.runtimepermissions.shared_preferences.has_been_run", false);

                    if (hasBeenRun == false) {
                        // If this is the first time the permission has been accessed after a clean install,
                        // mark the permission as having been encountered.
                        final SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean("com.garrobex.runtimepermissions.shared_preferences.has_been_run", true);
                        edit.apply();
                    }
                }

                // The request must be registered before the activity starts, because the activity
                // is given only the ID.
                showRequestActivity(registerRequest(request));
            }
        }
    }

    /**
     * Starts the {@link BbciSkullAndCrossbonesActivity}, in a new task when not called from an activity.
     *
     * @param context the application context.
     */
    public static void openSettings(Context context) {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
        // otherwise Android rejects the start.
        final Intent settings = new Intent(context, BbciSkullAndCrossbonesActivity.class);
        if (!(context instanceof Activity)) {
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(settings);
    }

    /**
     * Returns true as soon as one item is not Unknown. An empty permission list returns false.
     */
    static boolean hasDecidedItems(RuntimePermission request) {
        for (PermissionItem i : request.getPermissions()) {
            if (i.getState() != PermissionItem.State.Unknown) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both keys are written asynchronously with apply(). The in-memory cache is updated right
     * away, so isItemGranted sees the value in this process before the write lands. A cache entry
     * also overrides verifyAgain.
     */
    public static void storeGrant(Context context, String permission, boolean granted, boolean verifyAgain) {
        SharedPreferences prefs = context.getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(permission + ".granted", granted)
                .putBoolean(permission + ".verify.again", verifyAgain)
                .apply();

        grantedCache.put(permission, granted);
    }

    /**
     * Precondition: requestId must already be registered, otherwise getRequest returns null.
     */
    private static void showRequestActivity(int requestId) {
        RuntimePermission request = PermissionManager.getRequest(requestId);

        Intent intent = new Intent(request.getContext(), PermissionRequestActivity.class);
        // Only the ID goes into the intent. The request, with its context and listener, stays in
        // pendingRequests.
        intent.putExtra("permissionRequestId", requestId);
        if (!(request.getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        request.getContext().startActivity(intent);
    }

    /**
     * Items found granted are marked Granted even when the overall result is false. The list is
     * copied, but the items are shared, so the states land on the request itself. An empty list
     * returns true and is treated as all granted.
     */
    private static boolean grantIfAllGranted(final RuntimePermission request) {
        boolean all = true;
        List<PermissionItem> permissions = new ArrayList<>(request.getPermissions());
        for (PermissionItem i : permissions) {
            if (isItemGranted(request.getContext(), i)) {
                i.setState(PermissionItem.State.Granted);
            } else {
                all = false;
            }
        }

        return all;
    }

    private static void showNotification(RuntimePermission request) {
        Context context = request.getContext();
        // Side effect: when the request's intent carries an earlier request, that earlier result
        // is delivered to the listener here. A null intent yields null.
        RuntimePermission existing = PermissionManager.extractRequest(request.getIntent(), request.getListener());

        boolean create = true;
        final SharedPreferences preferences = context.getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);

        // A notification is posted only after has_been_run is set and when the intent carried no
        // earlier request.
        if (preferences.getBoolean("com.garrobex.runtimepermissions.shared_preferences.has_been_run", false) == true) {
            // Only create the notification for this permission request if one doesn't already exist.
            if (existing != null) {
                create = false;
            }
        } else {
            create = false;
        }

        if (create) {
            Intent handler = new Intent(request.getContext(), PermissionRequestActivity.class);
            // The whole request is parcelled into the intent. Context and listener are not written
            // to the parcel, so the unparcelled copy has both as null.
            handler.putExtra("permissionRequest", request);
            // The request code is fixed and FLAG_UPDATE_CURRENT is used, so a later request
            // replaces the extras of an earlier pending intent. Only one request notification can
            // be outstanding.
            PendingIntent showInfo = PendingIntent.getActivity(request.getContext(),
                    919191, handler, PendingIntent.FLAG_UPDATE_CURRENT);

            // A resource ID of 0 falls back to the default title or text. The default text has the
            // application label formatted into it.
            Notification notification = new NotificationCompat.Builder(request.getContext())
                    .setContentIntent(showInfo)
                    .setSmallIcon(request.getIconRes())
                    .setContentTitle(request.getTitleRes() == 0 ? context.getString(R.string.apiconcierge_notification_default_title) : context.getString(request.getTitleRes()))
                    .setContentText(request.getTextRes() == 0 ? String.format(context.getString(R.string.apiconcierge_notification_default_text), context.getString(context.getApplicationInfo().labelRes)) : context.getString(request.getTextRes()))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(request.getTextRes() == 0 ?
                            String.format(context.getString(R.string.apiconcierge_notification_default_text), context.getString(context.getApplicationInfo().labelRes)) : context.getString(request.getTextRes())))
                    .build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The same ID is used by cancelNotification, so posting again replaces the earlier
            // notification.
            notificationManager.notify(919191, notification);
        }
    }

    /**
     * Adds the given request to the list of pending requests.
     *
     * @param request the request
     * @return the request's ID
     */
    static int registerRequest(RuntimePermission request) {
        // IDs start at 1 and increase for the life of the process. The map is static, so pending
        // requests do not survive process death.
        int id;
        synchronized (PermissionManager.class) {
            id = ++requestCounter;
            pendingRequests.put(id, request);
        }
        return id;
    }

    /**
     * Provides access to a pending permission request.
     *
     * @param requestId ID of the request
     * @return the request or {@code null} if not found
     */
    static RuntimePermission getRequest(int requestId) {
        // Returns null for an unknown or already finished ID.
        return pendingRequests.get(requestId);
    }

    /**
     * Marks a permission request as complete and delivers the results to the listener.
     *
     * @param requestId ID of the request
     */
    static void finishRequest(int requestId) {
        // The entry is removed before delivering, so a second finish for the same ID does nothing
        // and the listener fires at most once.
        RuntimePermission request = pendingRequests.get(requestId);
        if (request != null) {
            pendingRequests.remove(requestId);
            deliverResult(request);
        }
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isItemGranted(Context context, PermissionItem i) {
        String permissionName = i.getName();
        boolean granted = isPermissionGranted(context, permissionName);

        // A verifiable item needs both the system grant and an app-level grant. The cache is
        // checked first, then prefs, but prefs are used only when verify.again is explicitly
        // false. Example: CAMERA is granted by the system and verifiable, with nothing stored, so
        // the result is false.
        if (granted == true && i.isVerifiable() == true) {
            // Check the cache.
            SharedPreferences prefs = context.getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);

            if (grantedCache.containsKey(permissionName) == true) {
                granted = grantedCache.get(permissionName);
            } else if (prefs.getBoolean(i.getName() + ".verify.again", true) == false) {
                // Only get the stored value from prefs if prefs says we shouldn't verify the grant.
                granted = prefs.getBoolean(i.getName() + ".granted", false);
            } else {
                // The grant still has to be verified.
                granted = false;
            }
        }

        return granted;
    }

    /**
     * Unpacks a permission request from the given intent and delivers its result to the given listener.
     *
     * @param intent   the intent to unpack
     * @param listener the request listener that consumes all unsatisfied permission requests
     * @return the request, if found, {@code null} otherwise
     */
    static RuntimePermission extractRequest(Intent intent, PermissionRequestListener listener) {
        // A null intent returns before the listener check, so a null listener is rejected only
        // when an intent is present.
        if (intent == null) {
            return null;
        }

        if (listener == null) {
            throw new IllegalArgumentException("Expect non-null listener");
        }

        if (!intent.hasExtra("permissionRequest")) {
            return null;
        }

        RuntimePermission request = intent.getParcelableExtra("permissionRequest");

        if (request == null) {
            return null;
        }

        // The copy drops the pending intent so that deliverResult takes the listener branch
        // instead of sending the intent again. The items and their states are shared. The original
        // request, not the copy, is returned.
        RuntimePermission newRequest =
                new RuntimePermission.Builder(request).setListener(listener).setPendingIntent(null).build();
        deliverResult(newRequest);

        return request;
    }

    private static void notifyAllGranted(RuntimePermission request) {
        cancelNotification(request);
        // Unlike the all-granted path in deliverResult, no broadcast is sent here.
        if (request.getListener() != null) {
            request.getListener().onPermissionsGranted(request);
        } else if (request.getPendingIntent() != null) {
            deliverResult(request);
        }
    }

    private static void cancelNotification(RuntimePermission request) {
        NotificationManager manager = (NotificationManager) request.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(919191);
    }

    /**
     * Triggers the listener for the given permission request.
     *
     * @param request request to trigger listeners for
     */
    private static void deliverResult(RuntimePermission request) {
        // A missing required item outranks missing optional ones. The denied array holds every
        // non-granted item of both kinds. Example: required A and optional B are both denied, so
        // onRequiredPermissionsDenied receives [A, B].
        boolean partial = false;
        boolean missingRequired = false;

        // Collect the permissions that were not granted.
        List<PermissionItem> checked = new ArrayList<>();
        for (PermissionItem i : request.getPermissions()) {
            if (!i.isGranted()) {
                if (i.isRequired()) {
                    missingRequired = true;
                } else {
                    partial = true;
                }

                checked.add(i);
            }
        }

        // On the pending-intent path the notification is cancelled only when everything was
        // granted, so it stays up otherwise. A CanceledException is logged and not rethrown.
        if (request.getPendingIntent() != null) {
            Intent intent = new Intent();
            intent.putExtra("permissionRequest", request);

            try {
                request.getPendingIntent().send(request.getContext(), 919191, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e("PermissionManager", e.getMessage(), e);
            }

            if (!missingRequired && !partial) {
                cancelNotification(request);
            }
        } else {
            PermissionItem[] denied = checked.toArray(new PermissionItem[checked.size()]);

            if (missingRequired) {
                request.getListener().onRequiredPermissionsDenied(request, denied);
            } else if (partial) {
                request.getListener().onOptionalPermissionsDenied(request, denied);
            } else {
                cancelNotification(request);
                // Send a broadcast announcing success.
                Intent intent = new Intent("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED");
                intent.setData(Uri.parse("package://" + request.getContext().getPackageName()));
                request.getContext().sendBroadcast(intent);

                request.getListener().onPermissionsGranted(request);
            }
        }
    }
}
