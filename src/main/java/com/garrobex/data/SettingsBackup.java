/*
 * Saves export settings to a small file and reads them back: four magic bytes, a four-byte format
 * revision converted through ByteUtils, then a UTF-8 JSON object whose "settings" member holds
 * what ExportSettings writes and reads. backupSettings writes to the path from getSettingsPath,
 * but restoreSettings reads the path from getBackupPath under RecordManager.RESTORE_FOLDER_NAME,
 * so a restore only sees a file that has been placed in that folder. Both methods log failures and
 * return false instead of throwing.
 */
package com.garrobex.data;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.garrobex.codec.ByteUtils;
import com.garrobex.dataimport.ExportSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class SettingsBackup {

    private static String FILE_NAME = "settings_backup";
    private static String TAG = "SettingsBackup";

    static String getBackupPath(Context context) {
        // Unlike getSettingsPath, this path runs through RESTORE_FOLDER_NAME inside the files
        // directory.
        return context.getFilesDir().getAbsolutePath() + RecordManager.RESTORE_FOLDER_NAME + File.separator + FILE_NAME;
    }

    /**
     *
     * @param exportSettings to update with read values
     *
     * @return true if the settings were restored
     */
    static public boolean restoreSettings(Context context, ExportSettings exportSettings) {
        InputStream settingsStream;
        String filePath = getBackupPath(context);
        // A missing file is logged and reported as false, meaning there is nothing to restore.
        try {
            settingsStream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "backup not found: " + e.toString());
            return false;
        }

        // Early returns give false before the finally block closes the stream, so a close failure
        // can only turn a true result into false at the final return.
        boolean success = true;

        try {
            // Read an magic bytes [4]
            byte[] magic = new byte[4];
            try {
                // A short read raises no exception and leaves the unfilled bytes at zero, and
                // "PKSB" has no zero bytes, so a truncated header fails the magic check below.
                settingsStream.read(magic);
            } catch (IOException e) {
                Log.e(TAG, "read magic: " + e.toString());
                success = false;
                return success;
            }

            // Check for magic in header
            if (!Arrays.equals("PKSB".getBytes(Charset.forName("UTF-8")), magic)) {
                Log.e(TAG, "magic number not recognized");
                success = false;
                return success;
            }

            // Read 4 byte revision number (version file format)
            byte[] versionBytes = new byte[4];
            try {
                settingsStream.read(versionBytes);
            } catch (IOException e) {
                Log.e(TAG, "read version: " + e.toString());
                success = false;
                return success;
            }

            // Convert back to integer
            int revision = ByteUtils.fromBytes(versionBytes);

            // Check we have a valid revision
            if (revision < 1) {
                Log.e(TAG, "Data version number is invalid");
                success = false;
                return success;
            }
            exportSettings.setRevision(revision);

            // Create a json reader for the data read.
            // This is in its own try catch in case of error.
            JsonReader reader;
            try {
                // The reader picks up from the stream position after the eight header bytes, so
                // the JSON text starts at byte offset 8.
                reader = new JsonReader(new InputStreamReader(settingsStream, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "create reader: " + e.toString());
                success = false;
                return success;
            }

            boolean encounteredSettings = false;
            // Parsing our object
            try {
                reader.beginObject();
                // Top-level names other than "settings" are skipped, so extra members do not break
                // a restore; exportSettings.readJson must consume the whole inner object before
                // endObject is called.
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("settings")) {
                        reader.beginObject();
                        exportSettings.readJson(reader);
                        reader.endObject();
                        encounteredSettings = true;
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (IOException e) {
                Log.e(TAG, "reading settings: " + e.toString());
                success = false;
                return success;
            }

            //Perform caution here to set to false if the settings object doesn't exist.
            if (!encounteredSettings) {
                success = false;
            }
        } finally {
            try {
                settingsStream.close();
            } catch (IOException e) {
                // A stream that cannot be closed counts as a failed restore.
                success = false;
            }
        }
        return success;
    }

    static String getSettingsPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + FILE_NAME;
    }

    static File getSettingsFile(Context context) {
        return new File(getSettingsPath(context));
    }

    private static long MIN_FILE_LENGTH = 1000; // length reported if the file is empty or not written yet

    /**
     * For example, a missing file makes File.length return 0, and 1000 is reported instead.
     */
    public static long getSettingsFileLength(Context context) {
        long bytes = getSettingsFile(context).length();
        if (bytes == 0) {
            bytes = MIN_FILE_LENGTH;
        } else {
            Log.e(TAG, "settings file length:" + bytes);
        }
        return bytes;
    }

    static public boolean backupSettings(Context context, ExportSettings exportSettings) {
        // The JSON is built in memory and copied to the file only after the writer is closed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        String filePath = getSettingsPath(context);
        FileOutputStream settingsFos;
        try {
            // Opening the stream truncates any earlier file, so a false return after this point
            // leaves a partial file, for example the eight header bytes alone.
            settingsFos = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "writeSettingsBackupFile: unable to open settings file" + e.toString());
            return false;
        }

        JsonWriter writer;

        try {
            // Write out the magic and the format version.
            try {
                settingsFos.write("PKSB".getBytes(Charset.forName("UTF-8")));
                // Writes format revision 1, which restoreSettings accepts because it takes any
                // revision of at least 1.
                settingsFos.write(ByteUtils.toBytes(1));
            } catch (IOException e) {
                Log.e(TAG, "writeSettingsBackupFile - write magic " + e.toString());
                return false;
            }

            // The JSON is written to a buffer first.
            try {
                writer = new JsonWriter(new OutputStreamWriter(buffer, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "writeSettingsBackupFile - create" + e.toString());
                return false;
            }

            // Write the settings
            try {
                writer.beginObject();
                // With null settings the file holds an empty object, which restoreSettings then
                // rejects for lacking a "settings" member.
                if (exportSettings != null) {
                    writer.name("settings");
                    writer.beginObject();
                    exportSettings.writeJson(writer);
                    writer.endObject();
                }
            } catch (IOException e) {
                Log.e(TAG, "writeSettingsBackupFile - write" + e.toString());
                return false;
            }

            // Close the object
            try {
                writer.endObject();
                // Closing the writer flushes the characters held by the OutputStreamWriter into
                // buffer; without that, toByteArray could miss the end of the JSON.
                writer.close();

                byte[] cleartext = buffer.toByteArray();
                settingsFos.write(cleartext);

            } catch (IOException e) {
                Log.e(TAG, "writeSettingsBackupFile - close " + e.toString());
                return false;
            }
        } finally {
            try {
                settingsFos.close();
            } catch (IOException e) {
                // Unlike restoreSettings, a close failure here is only logged and the method still
                // returns true.
                Log.e(TAG, "Failed to close out: " + e.toString());
            }
        }
        return true;
    }

}
