package com.garrobex.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An opaque reference to a profile that has a corresponding OS user account. A
 * Profile Handle may be created in a different process and transmitted to the
 * current process through a Parcelable object.
 * 
 */
public final class ProfileHandle implements Parcelable
{
    /**
     * The handle's only identity. Changing it on a handle stored in a hash collection breaks
     * lookups.
     */
    public long serialNumber = 0;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal by serial number only. Null and other types are never equal.
        if (o instanceof ProfileHandle)
        {
            return (((ProfileHandle) o).serialNumber == serialNumber);
        }
        return false;
    }

    private ProfileHandle()
    {
    }

    public static ProfileHandle ofSerialNumber(long serialNumber)
    {
        ProfileHandle ph = new ProfileHandle();
        ph.serialNumber = serialNumber;
        return ph;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals. Serial 10 hashes to 10.
        return Long.valueOf(serialNumber).hashCode();
    }

    @Override
    public String toString()
    {
        return "SerialNumber: " + String.valueOf(serialNumber);
    }

    private ProfileHandle(Parcel in)
    {
        // Reads the single long that writeToParcel writes.
        serialNumber = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(serialNumber);
    }

    public static final Parcelable.Creator<ProfileHandle> CREATOR = new Parcelable.Creator<ProfileHandle>()
    {
        @Override
        public ProfileHandle createFromParcel(Parcel in)
        {
            return new ProfileHandle(in);
        }

        @Override
        public ProfileHandle[] newArray(int size)
        {
            return new ProfileHandle[size];
        }
    };
}
