package com.garrobex.runtimepermissions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a permission request by your application to the user including a list of the permissions
 * that the application would like. These are of the form {@link android.Manifest.permission}.
 * <p>
 * You need to pass a request to {@link PermissionManager#request(RuntimePermission)}.
 * <p>
 * If the user has already approved the permissions, {@link PermissionRequestListener#onPermissionsGranted(RuntimePermission)}
 * is invoked for all of the requested permissions.
 * <p>
 * If the user rejects any of the permissions, {@link PermissionRequestListener#onRequiredPermissionsDenied(RuntimePermission, PermissionItem[])}
 * is invoked with a list of required permissions that were denied.
 * <p>
 * If the use rejects any of the <i>optional</i> permissions only, {@link PermissionRequestListener#onOptionalPermissionsDenied(RuntimePermission, PermissionItem[])}
 * is called and given an array of the permissions that were denied.
 */
public class RuntimePermission implements Parcelable {
    /**
     * Context and listener are neither final nor parcelled. A request rebuilt from a parcel has
     * both as null.
     */
    private final boolean persistent;
    private final boolean ongoing;
    private final boolean autoDismiss;
    private final boolean prefsInitialized;
    private final int iconRes;
    private final int titleRes;
    private final int textRes;
    private final String tag;
    private final PendingIntent pendingIntent;
    private final Intent intent;
    private final List<PermissionItem> permissions;
    private Context context = null;
    private PermissionRequestListener listener = null;

    private RuntimePermission(Builder builder) {
        tag = builder.tag;
        context = builder.context;
        persistent = builder.persistent;
        prefsInitialized = builder.prefsInitialized;
        permissions = builder.permissions;
        listener = builder.listener;
        pendingIntent = builder.pendingIntent;
        intent = builder.intent;
        iconRes = builder.iconRes;
        titleRes = builder.titleRes;
        textRes = builder.textRes;
        ongoing = builder.ongoing;
        autoDismiss = builder.autoDismiss;
    }

    /**
     * The read order must mirror writeToParcel field for field.
     */
    private RuntimePermission(Parcel source) {
        // Booleans are stored as ints, and any value other than 1 reads as false.
        persistent = source.readInt() == 1;
        tag = source.readString();
        pendingIntent = source.readParcelable(RuntimePermission.class.getClassLoader());
        intent = source.readParcelable(RuntimePermission.class.getClassLoader());
        permissions = new ArrayList<>();
        source.readTypedList(permissions, PermissionItem.CREATOR);
        iconRes = source.readInt();
        titleRes = source.readInt();
        textRes = source.readInt();
        ongoing = source.readInt() == 1;
        autoDismiss = source.readInt() == 1;
        boolean init;
        try {
            // prefsInitialized is the last field and is written as a byte, not an int. Any failure
            // reading it is treated as false.
            init = source.readByte() != 0;
        } catch (Exception e) {
            init = false;
        }
        prefsInitialized = init;
    }

    Context getContext() {
        return context;
    }

    public boolean isPersistent() {
        return persistent;
    }

    /**
     * Retrieves the list of permissions to request.
     *
     * @return list of permissions to request
     */
    public List<PermissionItem> getPermissions() {
        // Returns the live list, not a copy. PermissionManager changes item states through it.
        return permissions;
    }

    /**
     * Retrieves the listener to be invoked when the permission request is complete.
     *
     * @return request completion listener
     */
    public PermissionRequestListener getListener() {
        return listener;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * Retrieves the resource ID of the icon to use in the permission request notification.
     *
     * @return resource ID of the icon
     */
    public int getIconRes() {
        return iconRes;
    }

    /**
     * Retrieves the title to use in the permission request notification.
     *
     * @return title resource ID
     */
    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Retrieves the text to use in the permission request notification.
     *
     * @return text ID
     */
    public int getTextRes() {
        return textRes;
    }

    public boolean isAutoDismiss() { return autoDismiss; }

    boolean isPrefsInitialized() { return prefsInitialized; }

    public boolean isOngoing() {
        return ongoing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order requires the same change in the Parcel constructor.
        dest.writeInt(persistent ? 1 : 0);
        dest.writeString(tag);
        dest.writeParcelable(pendingIntent, 0);
        dest.writeParcelable(intent, 0);
        dest.writeTypedList(permissions);
        dest.writeInt(iconRes);
        dest.writeInt(titleRes);
        dest.writeInt(textRes);
        dest.writeInt(ongoing ? 1 : 0);
        dest.writeInt(autoDismiss ? 1 : 0);
        dest.writeByte((byte) (prefsInitialized ? 1 : 0));
    }

    public static final Parcelable.Creator<RuntimePermission> CREATOR = new Parcelable.Creator<RuntimePermission>() {
        @Override
        public RuntimePermission createFromParcel(Parcel source) {
            return new RuntimePermission(source);
        }

        @Override
        public RuntimePermission[] newArray(int size) {
            return new RuntimePermission[size];
        }
    };

    public static class Builder {
        private Context context;
        private PermissionRequestListener listener;
        private boolean persistent;
        /**
         * ongoing defaults to true, and the copy builder leaves it at this default.
         */
        private boolean ongoing = true;
        private String tag;
        private List<PermissionItem> permissions;
        private int textRes;
        private int titleRes;
        private int iconRes;
        private boolean autoDismiss;
        private boolean prefsInitialized;
        private PendingIntent pendingIntent;
        private Intent intent;

        /**
         * Context and listener must be non-null. The list is copied, so later changes to the
         * caller's list do not affect the request, but the items themselves are shared. A null
         * list throws from the ArrayList constructor.
         */
        public Builder(Context context, List<PermissionItem> permissions, PermissionRequestListener listener) {
            if (context == null) {
                throw new IllegalArgumentException("Expect non-null context");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Expect a valid listener");
            }

            this.context = context;
            this.listener = listener;
            persistent = false;
            prefsInitialized = false;
            tag = "";
            this.permissions = new ArrayList<>(permissions);

            iconRes = 0;
            textRes = 0;
            titleRes = 0;
        }

        /**
         * The copy shares the permission list and items with the source. intent and
         * prefsInitialized are not copied, so they are null and false in the result, and ongoing
         * is true.
         */
        public Builder(RuntimePermission request) {
            context = request.context;
            listener = request.listener;
            persistent = request.persistent;
            tag = request.tag;
            permissions = request.permissions;
            pendingIntent = request.pendingIntent;

            iconRes = request.iconRes;
            titleRes = request.titleRes;
            textRes = request.textRes;
            autoDismiss = request.autoDismiss;
        }

        Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * No null check here, unlike the public constructor.
         */
        Builder setListener(PermissionRequestListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder setPendingIntent(PendingIntent intent) {
            pendingIntent = intent;
            return this;
        }

        public RuntimePermission build() {
            return new RuntimePermission(this);
        }
    }
}
