/*
 * Extends the export settings JSON with four optional app values: a password change version, the
 * last export time, the last export name and the last drawer view. Each value is paired with a
 * has-flag that only its setter turns on, and each getter returns the caller's default while that
 * flag is off. writeJson appends the app keys after the superclass's own output. readField lets
 * the superclass try each name first and then matches the four app keys.
 */
package com.garrobex.passwordkeeper;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.garrobex.dataimport.ExportSettings;

import java.io.IOException;

public class AppMetadataJson extends ExportSettings {

    /**
     * Being null, this default makes writeJson leave out the export name key when no name has been
     * set.
     */
    static final String DEFAULT_EXPORT_NAME = null;

    /**
     * Each value below has a has-flag, so a stored 0 or null can be told apart from a value that
     * was never set.
     */
    int passwordChangeVersion;
    boolean hasPasswordChangeVersion = false;

    long lastExportTime;
    boolean hasLastExportTime = false;

    String lastExportName;
    boolean hasLastExportName = false;


    int lastDrawerView;
    boolean hasLastDrawerView = false;


    public int getPasswordChangeVersionOr(int defaultValue) {
        return hasPasswordChangeVersion ? passwordChangeVersion : defaultValue;
    }

    public AppMetadataJson setPasswordChangeVersion(int version) {
        this.passwordChangeVersion = version;
        hasPasswordChangeVersion = true;
        return this;
    }

    public long getLastExportTimeOr(long defaultValue) {
        return hasLastExportTime ? lastExportTime : defaultValue;
    }

    public AppMetadataJson setLastExportTime(long lastExportTime) {
        this.lastExportTime = lastExportTime;
        hasLastExportTime = true;
        return this;
    }

    public String getLastExportNameOr(String defaultValue) {
        return hasLastExportName ? lastExportName : defaultValue;
    }

    public AppMetadataJson setLastExportName(String lastExportName) {
        this.lastExportName = lastExportName;
        hasLastExportName = true;
        return this;
    }

    public int getLastDrawerViewOr(int defaultValue) {
        return hasLastDrawerView ? lastDrawerView : defaultValue;
    }

    /**
     * The return type is ExportSettings, so a chained call after this one only sees ExportSettings
     * members.
     */
    public ExportSettings setLastDrawerView(int lastDrawerView) {
        this.lastDrawerView = lastDrawerView;
        hasLastDrawerView = true;
        return this;
    }


    // Write json values here
    @Override
    public void writeJson(JsonWriter jsonWriter) throws IOException {
        // The superclass writes its fields into the same JSON object first, and the app keys
        // follow them.
        super.writeJson(jsonWriter);

        // Unset version and export time are written as -1, and an unset drawer view as 0; an unset
        // or null export name is left out. Reading sets the has-flags, so after a round trip an
        // unset value becomes -1 or 0.
        jsonWriter.name("app.pcv").value(getPasswordChangeVersionOr(-1));
        jsonWriter.name("app.let").value(getLastExportTimeOr(-1));

        String exportName = getLastExportNameOr(DEFAULT_EXPORT_NAME);
        if (exportName != null) {
            jsonWriter.name("app.len").value(exportName);
        }

        jsonWriter.name("app.ldv").value(getLastDrawerViewOr(0));
    }

    @Override
    public boolean readField(String name, JsonReader jsonReader) throws IOException {
        // Names the superclass consumes are never matched against the app keys. A name matching
        // neither returns false, and no value is read from the reader for it.
        boolean handled = super.readField(name, jsonReader);

        if (!handled) {
            handled = true;
            if (name.equals("app.pcv")) {
                setPasswordChangeVersion(jsonReader.nextInt());
            } else if (name.equals("app.let")) {
                setLastExportTime(jsonReader.nextLong());
            } else if (name.equals("app.len")) {
                setLastExportName(jsonReader.nextString());
            } else if (name.equals("app.ldv")) {
                setLastDrawerView(jsonReader.nextInt());
            } else {
                handled = false;
            }
        }

        return handled;
    }
}
