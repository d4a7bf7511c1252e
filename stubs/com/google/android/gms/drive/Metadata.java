// Stand-in for the Google Drive Android API (com.google.android.gms.drive.Metadata): the metadata
// of a file or folder in the local app folder. A file's title, description, MIME type and star
// are kept beside it in a hidden ".<name>.meta" file.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

public final class Metadata {
    private final DriveId driveId;
    private final String title;
    private final String description;
    private final boolean folder;
    private final Date modifiedDate;

    /**
     * A snapshot of the metadata of the given file or folder.
     */
    Metadata(File file) {
        Properties properties = read(file);
        driveId = new DriveId(file);
        title = properties.getProperty("title", file.getName());
        description = properties.getProperty("description");
        folder = file.isDirectory();
        modifiedDate = new Date(file.lastModified());
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFolder() {
        return folder;
    }

    /** The local app folder has no trash: a delete removes the item. */
    public boolean isTrashed() {
        return false;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    static File metadataFile(File file) {
        return new File(file.getParentFile(), "." + file.getName() + ".meta");
    }

    static boolean isMetadataFile(File file) {
        return file.getName().startsWith(".");
    }

    static void write(File file, MetadataChangeSet changes) throws IOException {
        Properties properties = new Properties();
        put(properties, "title", changes.title);
        put(properties, "description", changes.description);
        put(properties, "mimeType", changes.mimeType);
        put(properties, "starred", changes.starred == null ? null : changes.starred.toString());
        OutputStream out = new FileOutputStream(metadataFile(file));
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
    }

    private static void put(Properties properties, String key, String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    private static Properties read(File file) {
        Properties properties = new Properties();
        File metadataFile = metadataFile(file);
        if (metadataFile.exists()) {
            try {
                InputStream in = new FileInputStream(metadataFile);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // The item then shows under its file name with no description.
            }
        }
        return properties;
    }
}
