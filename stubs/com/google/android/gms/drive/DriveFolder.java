// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveFolder): a folder
// of the local app folder, as a directory.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Works on directories of the local app folder and hands each result back already complete in a
 * PendingResult; in the library, DriveFolder is an interface whose calls go to Drive.
 */
public class DriveFolder {

    public static class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFolder getDriveFolder() {
            return folder;
        }
    }

    public static class DriveFileResult implements Result {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        if (!Drive.isConnected(client)) {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(Drive.NOT_CONNECTED, null));
        }
        List<Metadata> found = new ArrayList<>();
        for (File child : children(driveId.getFile())) {
            found.add(new Metadata(child));
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(
                new Status(CommonStatusCodes.SUCCESS), new MetadataBuffer(found)));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changes) {
        if (!Drive.isConnected(client)) {
            return new PendingResult<>(new DriveFolderResult(Drive.NOT_CONNECTED, null));
        }
        File folder = newChild(changes);
        try {
            if (!folder.mkdir()) {
                throw new IOException("cannot create " + folder);
            }
            Metadata.write(folder, changes);
            return new PendingResult<>(new DriveFolderResult(
                    new Status(CommonStatusCodes.SUCCESS), new DriveFolder(new DriveId(folder))));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFolderResult(
                    new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage()), null));
        }
    }

    /**
     * Places new contents (from DriveApi.newDriveContents) in this folder as a file.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes,
                                                     DriveContents contents) {
        if (!Drive.isConnected(client)) {
            return new PendingResult<>(new DriveFileResult(Drive.NOT_CONNECTED, null));
        }
        File file = newChild(changes);
        try {
            move(contents.getFile(), file);
            Metadata.write(file, changes);
            return new PendingResult<>(new DriveFileResult(
                    new Status(CommonStatusCodes.SUCCESS), new DriveFile(new DriveId(file))));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(
                    new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage()), null));
        }
    }

    /**
     * Deletes this folder with everything in it.
     */
    public PendingResult<Status> delete(GoogleApiClient client) {
        if (!Drive.isConnected(client)) {
            return new PendingResult<>(Drive.NOT_CONNECTED);
        }
        File folder = driveId.getFile();
        boolean deleted = deleteTree(folder);
        Metadata.metadataFile(folder).delete();
        return new PendingResult<>(deleted ? new Status(CommonStatusCodes.SUCCESS)
                : new Status(CommonStatusCodes.INTERNAL_ERROR, "cannot delete " + folder));
    }

    /**
     * The files and folders in a directory, without the metadata files, by name.
     */
    static List<File> children(File folder) {
        List<File> children = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!Metadata.isMetadataFile(file)) {
                    children.add(file);
                }
            }
        }
        return children;
    }

    /**
     * A free path for a new item. Drive allows equal titles, so a taken name gets a number.
     */
    private File newChild(MetadataChangeSet changes) {
        String title = changes.title == null || changes.title.isEmpty() ? "Untitled" : changes.title;
        String name = title.replace('/', '_');
        if (name.startsWith(".")) {
            name = "_" + name;
        }
        File child = new File(driveId.getFile(), name);
        for (int n = 1; child.exists(); n++) {
            child = new File(driveId.getFile(), name + " (" + n + ")");
        }
        return child;
    }

    private static void move(File from, File to) throws IOException {
        if (from.renameTo(to)) {
            return;
        }
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        from.delete();
    }

    private static boolean deleteTree(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteTree(child);
            }
        }
        return file.delete();
    }
}
