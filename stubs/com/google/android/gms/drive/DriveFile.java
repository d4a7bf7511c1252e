// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveFile): a file of
// the local app folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;

    /** Hears the progress of a download; local files need none. */
    public interface DownloadProgressListener {
    }

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /**
     * The mode and listener are ignored: writes go straight to the file, whereas Drive keeps them
     * until the contents are committed.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        if (!Drive.isConnected(client)) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(Drive.NOT_CONNECTED, null));
        }
        if (!driveId.getFile().isFile()) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(
                    new Status(CommonStatusCodes.INTERNAL_ERROR, "no such file: " + driveId), null));
        }
        return new PendingResult<>(new DriveApi.DriveContentsResult(
                new Status(CommonStatusCodes.SUCCESS), new DriveContents(driveId.getFile())));
    }
}
