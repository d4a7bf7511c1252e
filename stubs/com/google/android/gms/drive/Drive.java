// Stand-in for the Google Drive Android API (com.google.android.gms.drive.Drive): the app folder
// is a local directory of the app's storage, so uploads, listings, downloads and deletes happen
// there. No network.
package com.google.android.gms.drive;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.io.File;

public final class Drive {
    public static final Api<Void> API = new Api<>("Drive.API", true);
    public static final Scope SCOPE_APPFOLDER = new Scope(Scopes.DRIVE_APPFOLDER);
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }

    /** The status of a call made without the Drive API connected (no signed-in account). */
    static final Status NOT_CONNECTED = new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Drive API not connected");

    static boolean isConnected(GoogleApiClient client) {
        return client.hasConnectedApi(API);
    }

    /**
     * The app folder's directory.
     */
    static File appFolder(GoogleApiClient client) {
        File folder = new File(client.getContext().getFilesDir(), "drive_appfolder");
        folder.mkdirs();
        return folder;
    }
}
