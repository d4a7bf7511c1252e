/*
 * Carries a license query result between components as a Parcelable, and holds a list of Android
 * permission names. A ConciergeLicenseQueryResult is filled through its public fields and
 * flattened by writeToParcel. CREATOR rebuilds it through the private Parcel constructor, which
 * must read the same five values in the same order they were written. fromBundle pulls an instance
 * back out of a Bundle extra.
 */
package com.garrobex.concierge;

import android.Manifest;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.runtimepermissions.LearnMoreActivity;

public final class ConciergeContract {

    public static final class ConciergeLicenseQueryResult implements Parcelable {
        /**
         * Extract the ConciergeLicenseQueryResult from a bundle.
         *
         * @param bundle Incoming bundle. Must not be {@code null}.
         * @return ConciergeLicenseQueryResult or {@code null} if extra not found.
         */
        public static ConciergeLicenseQueryResult fromBundle(Bundle bundle) {
            // The cast works only if the object stored under this key is a
            // ConciergeLicenseQueryResult; any other Parcelable stored there throws
            // ClassCastException.
            return ((ConciergeLicenseQueryResult) bundle.getParcelable("com.garrobex.extra.EXTRA_RESULT"));
        }
        /**
         * Product name.
         */
        public String productName;

        /**
         * License status: See {@link LicenseStatus} enumeration.
         */
        public LicenseStatus licenseStatus;

        /**
         * Number of days remaining until feature expiration.
         */
        public int daysRemaining;

        /**
         * Is this a trial license?
         */
        public boolean trial;

        /**
         * License version.
         */
        public int version = 0;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order productName, licenseStatus, daysRemaining, trial, version is the
            // wire format; the Parcel constructor reads in the same sequence, so adding or
            // reordering a field means changing both.
            dest.writeString(productName);
            // The status is written as text and read back with LicenseStatus.valueOf, so the
            // string must be the exact constant name, and the field must be set before parcelling.
            dest.writeString(licenseStatus.toString());
            dest.writeInt(daysRemaining);
            // Written with writeInt, so the boolean travels as 1 for true and 0 for false.
            dest.writeInt(trial ? 1 : 0);
            dest.writeInt(version);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android looks up this static field to rebuild instances from a Parcel.
         */
        public static final Creator<ConciergeLicenseQueryResult> CREATOR =
                new Creator<ConciergeLicenseQueryResult>() {
                    @Override
                    public ConciergeLicenseQueryResult createFromParcel(Parcel in) {
                        return new ConciergeLicenseQueryResult(in);
                    }

                    @Override
                    public ConciergeLicenseQueryResult[] newArray(int size) {
                        return new ConciergeLicenseQueryResult[size];
                    }
                };

        public ConciergeLicenseQueryResult() {
        }

        private ConciergeLicenseQueryResult(Parcel parcel) {
            productName = parcel.readString();
            licenseStatus = LicenseStatus.valueOf(parcel.readString());
            daysRemaining = parcel.readInt();
            // Any nonzero int reads as true, so the 1 written for true round-trips.
            trial = (parcel.readInt() == 0) ? false : true;
            version = parcel.readInt();
        }
    }

    /**
     * Entries are Manifest.permission names, grouped by the comments into calendar, contacts,
     * phone, SMS and storage.
     */
    public static final String[] PERMISSIONS = {
        // Calendar
        Manifest.permission.READ_CALENDAR,
        // Contacts
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        //Accounts (for contacts)
        Manifest.permission.GET_ACCOUNTS,
        // Phone
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG,
        // SMS
        Manifest.permission.READ_SMS,
        // Storage
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    static {
        LearnMoreActivity.PermissionGroup calendarGroup = LearnMoreActivity.PermissionGroup.CALENDAR;     // Calendar
        LearnMoreActivity.PermissionGroup contactsGroup = LearnMoreActivity.PermissionGroup.CONTACTS;     // Contacts
        LearnMoreActivity.PermissionGroup phoneGroup = LearnMoreActivity.PermissionGroup.PHONE;           // Phone call
        LearnMoreActivity.PermissionGroup smsGroup = LearnMoreActivity.PermissionGroup.SMS;               // SMS
        LearnMoreActivity.PermissionGroup storageGroup = LearnMoreActivity.PermissionGroup.STORAGE;       // Storage
        LearnMoreActivity.PermissionGroup extraPhoneGroup = LearnMoreActivity.PermissionGroup.PHONE;      // Phone
        LearnMoreActivity.PermissionGroup locationGroup = LearnMoreActivity.PermissionGroup.LOCATION;     // Location services
    }

}
