package com.garrobex.menu;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.profile.ProfileHandle;

/**
 * URI-based item holding the mandatory URI and MIME type, the state and the
 * profile of a selected object.
 */
public class MenuUriItem implements Parcelable {
    public static final Parcelable.Creator<MenuUriItem> CREATOR = new Parcelable.Creator<MenuUriItem>() {
        @Override
        public MenuUriItem createFromParcel(Parcel in) {
            return new MenuUriItem(in);
        }

        @Override
        public MenuUriItem[] newArray(int size) {
            return new MenuUriItem[size];
        }
    };

    private Uri uri;
    private long state;
    private long accountId = -1;
    private String mimeType;
    private ProfileHandle profile;
    private Bundle extras;

    /**
     * CTOR that stores the passed arguments.
     *
     * @param uri    Non-null URI for selected item.
     * @param mime   Non-null, non-empty mime-type for the selected item
     * @param stat   state of the selected item
     * @param handle profile handle of the selected item
     */
    public MenuUriItem(Uri uri, String mime, long stat, ProfileHandle handle) {
        // The URI must be non-null and the MIME type non-null and non-empty; state and profile are
        // stored as given, and a null profile is allowed.
        if (uri == null || TextUtils.isEmpty(mime)) {
            throw new IllegalArgumentException("Item and MIME must not be " +
                    "null or empty.");
        }
        this.uri = uri;
        this.mimeType = mime;
        this.state = stat;
        this.profile = handle;
    }

    /**
     * @return the current mime-type value for this item.
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return the current profile handle of the selected item
     */
    public ProfileHandle getProfile() {
        // Hands out a handle rebuilt from the stored serial number, or null when no profile is
        // set.
        return (profile == null) ? null : ProfileHandle.ofSerialNumber(profile.serialNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected MenuUriItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bun = new Bundle();
        bun.putString("ITEM", uri.toString());
        bun.putString("MIME", mimeType);
        bun.putLong("STATE", state);
        bun.putLong("ACCOUNT_ID", accountId);
        if (profile == null) {
            // The reader keys off HAS_PROFILE, so it is written in both branches; PROFILE appears
            // only when it is true.
            bun.putBoolean("HAS_PROFILE", false);
        } else {
            bun.putBoolean("HAS_PROFILE", true);
            bun.putLong("PROFILE", profile.serialNumber);
        }
        // Extras may be null; the reader then gets null back from the EXTRA key.
        bun.putBundle("EXTRA", extras);
        dest.writeBundle(bun);
    }

    public void readFromParcel(Parcel in) {
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        uri = Uri.parse(bundle.getString("ITEM"));
        mimeType = bundle.getString("MIME");
        state = bundle.getLong("STATE");
        // An absent key reads back as -1, the same as the field's default.
        accountId = bundle.getLong("ACCOUNT_ID", -1L);
        if (bundle.getBoolean("HAS_PROFILE", false)) {
            profile = ProfileHandle.ofSerialNumber(bundle.getLong("PROFILE", 0L));
        } else {
            profile = null;
        }
        extras = bundle.getBundle("EXTRA");
    }

}
