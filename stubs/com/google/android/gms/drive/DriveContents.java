// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveContents): the
// contents of a file in the local app folder, or of a new file not yet placed in a folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {
    private final File file;

    DriveContents(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    /**
     * Drops new contents that will not be placed in a folder.
     */
    public void discard(GoogleApiClient client) {
        file.delete();
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("contents are gone: " + file, e);
        }
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("contents are gone: " + file, e);
        }
    }
}
