// Stand-in for Google Play services (com.google.android.gms.common.Scopes).
package com.google.android.gms.common;

public final class Scopes {
    public static final String DRIVE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";

    private Scopes() {
    }
}
