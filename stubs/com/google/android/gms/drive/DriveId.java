// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveId): names a file
// or folder of the local app folder by its path.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public final class DriveId implements Parcelable {
    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DriveId && file.equals(((DriveId) other).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        // Only the file name follows "DriveId:", so items of equal name in different folders print
        // alike; Drive's string encodes the whole id.
        return "DriveId:" + file.getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(file.getPath());
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(new File(in.readString()));
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
