package com.garrobex.runtimepermissions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents one of the permissions to request, such as {@link Manifest.permission#WRITE_CALENDAR}.
 * <p>
 * Permissions can be <i>required</i> or <i>optional</i>.
 * You can control the requested permissions according to the application's needs and use the {@link PermissionRequestListener}
 * result to determine whether to continue, to retry, or to present a disclaimer.
 * <p>
 * Programmatically, <i>optional</i> denied permissions will only trigger
 * {@link PermissionRequestListener#onOptionalPermissionsDenied(RuntimePermission, PermissionItem[])}, but <i>required</i> permissions
 * will trigger {@link PermissionRequestListener#onRequiredPermissionsDenied(RuntimePermission, PermissionItem[])}.
 * <p>
 * Use {@link com.garrobex.runtimepermissions.PermissionItem.Builder} to create prebuilt permissions.
 */
public class PermissionItem implements android.os.Parcelable {
    /**
     * Only state and checked are mutable. equals and hashCode ignore both, so an item stays equal
     * to itself whatever was decided.
     */
    private final String name;
    private final boolean required;
    private final int minSdk;
    private final String group;
    private State state;
    private final LearnMoreActivity.Type learnMore;
    private final boolean verifiable;
    private boolean checked;

    private PermissionItem(Builder builder) {
        this.name = builder.name;
        this.required = builder.required;
        this.minSdk = builder.minSdk;
        this.group = builder.group;
        this.learnMore = builder.learnMore;
        this.verifiable = builder.verifiable;

        // New items start Unknown, which PermissionManager.request requires of every item.
        setState(State.Unknown);
    }

    private PermissionItem(Parcel source) {
        name = source.readString();
        required = source.readByte() != 0;
        minSdk = source.readInt();
        group = source.readString();
        // State is parcelled by ordinal. Reordering or inserting State constants changes what
        // existing parcels mean.
        state = State.values()[source.readInt()];
        checked = source.readByte() != 0;

        String learnMoreName = source.readString();
        if (learnMoreName != null) {
            // The name must match a Type constant, otherwise valueOf throws. A null name means no
            // learn-more type was set.
            learnMore = LearnMoreActivity.Type.valueOf(learnMoreName);
        } else {
            learnMore = null;
        }
        verifiable = source.readByte() != 0;
    }

    /**
     * Retrieves the name of the permission. These are defined at {@link Manifest.permission}.
     *
     * @return permission namer string
     */
    public String getName() {
        return name;
    }

    /**
     * Assesses the status of the permission in the request.
     *
     * @return {@code true} if the permission is required for proper functioning of the feature
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Retrieves the minimum SDK version on which this permission should be applied.
     *
     * @return minimum SDK version
     */
    public int getMinSdk() {
        return minSdk;
    }

    /**
     * Returns the group this permission belongs to.
     *
     * @return the name of the group
     */
    public String getGroup() {
        return group;
    }

    /**
     * Returns the {@link com.garrobex.runtimepermissions.LearnMoreActivity.Type} of this permission.
     *
     * @return {@link com.garrobex.runtimepermissions.LearnMoreActivity.Type} for this permission, {@code null} if none is set
     */
    public LearnMoreActivity.Type getLearnMore() {
        return learnMore;
    }

    public boolean isGranted() {
        return getState() == State.Granted;
    }

    State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    boolean isChecked() {
        return checked;
    }

    void setChecked(boolean checked) {
        this.checked = checked;
    }

    boolean isVerifiable() { return verifiable; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PermissionItem that = (PermissionItem) o;

        // group may be null on both sides. name is never null, because the builder rejects null
        // and empty names.
        return required == that.required && minSdk == that.minSdk &&
                !(group == null && that.group != null) &&
                !(group != null && !group.equals(that.group)) &&
                learnMore == that.learnMore && verifiable == that.verifiable && name.equals(that.name);

    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + (required ? 1 : 0);
        result = 31 * result + minSdk;
        // A null group or learnMore adds no term, which keeps the hash consistent with equals.
        if (group != null) {
            result = 31 * result + group.hashCode();
        }
        if (learnMore != null) {
            result = 31 * result + learnMore.hashCode();
        }
        result = 31 * result + (verifiable ? 1 : 0);

        return result;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeInt(minSdk);
        dest.writeString(group);
        // state is never null here: builder items start Unknown, and parcelled items read a value.
        dest.writeInt(state.ordinal());
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeString(learnMore != null ? learnMore.toString() : null);
        dest.writeByte((byte) (verifiable ? 1 : 0));
    }

    public static final Parcelable.Creator<PermissionItem> CREATOR = new Parcelable.Creator<PermissionItem>() {
        @Override
        public PermissionItem createFromParcel(Parcel source) {
            return new PermissionItem(source);
        }

        @Override
        public PermissionItem[] newArray(int size) {
            return new PermissionItem[size];
        }
    };

    /**
     * Simplifies the creation of permission items with default values. Use {@link PermissionItem.Builder#build()} () to construct a new object
     * when finished.
     * <p>
     * By default, all permissions are optional. You can adjust this with the appropriate methods.
     */
    public static class Builder {
        private final String name;
        private boolean required;
        private int minSdk;
        private String group;
        private LearnMoreActivity.Type learnMore;
        private boolean verifiable;

        /**
         * Creates a new permission builder with default values. Only the permission name is required. Use {@link PermissionItem.Builder#build()} to
         * construct a new object with the default values when finished.
         *
         * @param name name of the permission, see {@link Manifest.permission#CALL_PHONE}, {@link Manifest.permission#CAMERA} and more
         */
        public Builder(String name) {
            // Null and empty names are both rejected.
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("Invalid permission name");
            }

            this.name = name;
        }

        /**
         * Indicates whether the current permission is required by the application. This is used to appropriately react to the user's
         * decision on the request. Default is {@code false}.
         *
         * @param required {@code true} if the permission is required, {@code false} otherwise
         * @return the instance to support easy chaining
         */
        public Builder setRequired(boolean required) {
            this.required = required;
            return this;
        }

        /**
         * A verifiable item counts as granted only when an app-level grant is also recorded. See
         * PermissionManager.isItemGranted.
         */
        public Builder setVerifiable(boolean verifiable) {
            this.verifiable = verifiable;
            return this;
        }

        /**
         * Constructs the {@link PermissionItem} with the given default values.
         * <p>
         * Note that new objects will have to be created for each permission here, because they track their states internally.
         *
         * @return an instance with the default values
         */
        public PermissionItem build() {
            // Defaults: optional, minSdk 0, no group, no learn-more type, not verifiable.
            return new PermissionItem(this);
        }
    }

    /**
     * Constant order matters, because parcels store the ordinal.
     */
    enum State {
        Unknown,
        Granted,
        Denied,
        Blocked,
    }
}
