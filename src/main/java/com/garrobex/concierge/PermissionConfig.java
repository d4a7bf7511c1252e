/*
 * Static tables describe the permissions the app asks for, together with a parcelable result
 * record. ALL_PERMISSIONS, PERMISSION_MESSAGES and LEARN_MORE_CATEGORIES are parallel arrays of 13
 * entries, so index i of each describes the same permission. The PHONE_ arrays form a one-entry
 * set with the same shape. PermissionResult writes its five fields to a Parcel and reads them back
 * in one fixed order.
 */
package com.garrobex.concierge;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.runtimepermissions.LearnMoreActivity;

public final class PermissionConfig {
    /**
     * Adding or removing a permission here needs a matching entry at the same index in
     * PERMISSION_MESSAGES and LEARN_MORE_CATEGORIES. For example, index 6, READ_PHONE_STATE, maps
     * to apiconcierge_needs_phone and Category.PHONE.
     */
    public static final String[] ALL_PERMISSIONS = {
            "android.permission.READ_CALENDAR",
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.GET_ACCOUNTS",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG",
            "android.permission.READ_SMS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    public static final String[] PHONE_PERMISSIONS = {
            "android.permission.READ_PHONE_STATE"};

    /**
     * GET_ACCOUNTS shares the contacts message, and the four phone permissions from
     * READ_PHONE_STATE to WRITE_CALL_LOG share one phone message.
     */
    public static final int[] PERMISSION_MESSAGES = {
            R.string.apiconcierge_needs_calendar,
            R.string.apiconcierge_needs_contacts,
            R.string.apiconcierge_needs_contacts,
            R.string.apiconcierge_needs_contacts,
            R.string.apiconcierge_needs_location,
            R.string.apiconcierge_needs_location,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_sms,
            R.string.apiconcierge_needs_storage,
            R.string.apiconcierge_needs_storage};

    /**
     * Pairs at index 0 with PHONE_PERMISSIONS and PHONE_CATEGORY, using a separate phone message
     * rather than the one in PERMISSION_MESSAGES.
     */
    public static final int[] PHONE_MESSAGE = {
            R.string.apiconcierge_needs_phone_ccl};

    public static final LearnMoreActivity.Category[] LEARN_MORE_CATEGORIES = {
            LearnMoreActivity.Category.CALENDAR,
            LearnMoreActivity.Category.CONTACTS,
            LearnMoreActivity.Category.CONTACTS,
            LearnMoreActivity.Category.CONTACTS,
            LearnMoreActivity.Category.LOCATION,
            LearnMoreActivity.Category.LOCATION,
            LearnMoreActivity.Category.PHONE,
            LearnMoreActivity.Category.PHONE,
            LearnMoreActivity.Category.PHONE,
            LearnMoreActivity.Category.PHONE,
            LearnMoreActivity.Category.SMS,
            LearnMoreActivity.Category.STORAGE,
            LearnMoreActivity.Category.STORAGE};

    public static final LearnMoreActivity.Category[] PHONE_CATEGORY = {
            LearnMoreActivity.Category.PHONE};

    public final static class PermissionResult implements Parcelable {
        /**
         * Creates an empty result; every field keeps its default value until it is set.
         */
        public PermissionResult() {
        }

        /**
         * Bundle.getParcelable returns null when nothing is stored under that key.
         */
        public static PermissionResult fromBundle(Bundle b) {
            // Reads the parcelable under "com.garrobex.extra.EXTRA_RESULT".
            return (PermissionResult) b.getParcelable("com.garrobex.extra.EXTRA_RESULT");
        }

        //======PARCELABLE IMPLEMENTATION=============================================
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match the private Parcel constructor exactly. The status
            // enum travels as its name, and skipped travels as 1 or 0.
            dest.writeString(permission);
            dest.writeString(status.toString());
            dest.writeInt(retryCount);
            dest.writeInt(skipped ? 1 : 0);
            dest.writeInt(resultCode);
        }

        /**
         * Android looks up this static CREATOR field to rebuild instances from a Parcel; both
         * methods delegate to the helper methods below.
         */
        public static final Parcelable.Creator<PermissionResult> CREATOR = new Parcelable.Creator<PermissionResult>() {
            @Override
            public PermissionResult createFromParcel(Parcel source) {
                return (readResult(source));
            }

            @Override
            public PermissionResult[] newArray(int size) {
                return (newResultArray(size));
            }

            public PermissionResult readResult(Parcel source) {
                return (new PermissionResult(source));
            }

            public PermissionResult[] newResultArray(int size) {
                return (new PermissionResult[size]);
            }
        };

        private PermissionResult(Parcel source) {
            permission = source.readString();
            // valueOf throws IllegalArgumentException for any name that is not a LicenseStatus
            // constant.
            status = LicenseStatus.valueOf(source.readString());
            retryCount = source.readInt();
            skipped = source.readInt() != 0;
            resultCode = source.readInt();
        }

        public String permission;
        public LicenseStatus status;
        public int retryCount;
        public boolean skipped;
        public int resultCode;
    }
}
