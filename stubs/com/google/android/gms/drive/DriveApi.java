// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveApi): works on the
// local app folder (see Drive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DriveApi {

    public static class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        public void release() {
            if (buffer != null) {
                buffer.release();
            }
        }
    }

    public static class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    DriveApi() {
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(Drive.appFolder(client)));
    }

    /** The app folder is local, so it is always in sync. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        // Gives SUCCESS whenever the Drive API is connected, whereas Google Drive may refuse a
        // sync that is asked for too often.
        return new PendingResult<>(Drive.isConnected(client) ? new Status(CommonStatusCodes.SUCCESS) : Drive.NOT_CONNECTED);
    }

    /**
     * Finds the files and folders anywhere in the app folder that match the query.
     */
    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        if (!Drive.isConnected(client)) {
            return new PendingResult<>(new MetadataBufferResult(Drive.NOT_CONNECTED, null));
        }
        List<Metadata> found = new ArrayList<>();
        collect(Drive.appFolder(client), query, found);
        return new PendingResult<>(new MetadataBufferResult(
                new Status(CommonStatusCodes.SUCCESS), new MetadataBuffer(found)));
    }

    private static void collect(File folder, Query query, List<Metadata> found) {
        for (File child : DriveFolder.children(folder)) {
            Metadata metadata = new Metadata(child);
            if (query.matches(metadata)) {
                found.add(metadata);
            }
            if (child.isDirectory()) {
                collect(child, query, found);
            }
        }
    }

    /**
     * Contents for a new file, kept in the cache until DriveFolder.createFile places them.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        if (!Drive.isConnected(client)) {
            return new PendingResult<>(new DriveContentsResult(Drive.NOT_CONNECTED, null));
        }
        try {
            File file = File.createTempFile("drive", ".contents", client.getContext().getCacheDir());
            return new PendingResult<>(new DriveContentsResult(
                    new Status(CommonStatusCodes.SUCCESS), new DriveContents(file)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveContentsResult(
                    new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage()), null));
        }
    }
}
