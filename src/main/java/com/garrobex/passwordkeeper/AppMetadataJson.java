package com.garrobex.passwordkeeper;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.garrobex.dataimport.ExportSettings;

import java.io.IOException;

/**
 * Adds app fields to the export settings. Each value has a has-flag, so "never set" is kept apart
 * from any real value.
 */
public class AppMetadataJson extends ExportSettings {

    static final String DEFAULT_EDIT_NAME = null;

    int passwordChangeVersion;
    boolean hasPasswordChangeVersion = false;

    long lastEditTime;
    boolean hasLastEditTime = false;

    String lastEditName;
    boolean hasLastEditName = false;


    int lastDataVersion;
    boolean hasLastDataVersion = false;


    public int getPasswordChangeVersionOr(int defaultValue) {
        return hasPasswordChangeVersion ? passwordChangeVersion : defaultValue;
    }

    public AppMetadataJson setPasswordChangeVersion(int version) {
        this.passwordChangeVersion = version;
        hasPasswordChangeVersion = true;
        return this;
    }

    public long getLastEditTimeOr(long defaultValue) {
        return hasLastEditTime ? lastEditTime : defaultValue;
    }

    public AppMetadataJson setLastEditTime(long lastEditTime) {
        this.lastEditTime = lastEditTime;
        hasLastEditTime = true;
        return this;
    }

    public String getLastEditNameOr(String defaultValue) {
        return hasLastEditName ? lastEditName : defaultValue;
    }

    public AppMetadataJson setLastEditName(String lastEditedName) {
        this.lastEditName = lastEditedName;
        hasLastEditName = true;
        return this;
    }

    public int getLastDataVersionOr(int defaultValue) {
        return hasLastDataVersion ? lastDataVersion : defaultValue;
    }

    /**
     * Returns ExportSettings rather than AppMetadataJson, so a chain after this call only reaches
     * ExportSettings methods.
     */
    public ExportSettings setLastDataVersion(int lastDataVersion) {
        this.lastDataVersion = lastDataVersion;
        hasLastDataVersion = true;
        return this;
    }


    // Write json values here
    @Override
    public void writeJson(JsonWriter jsonWriter) throws IOException {
        super.writeJson(jsonWriter);

        // Unset version and edit time are written as -1, and an unset data version as 0; an unset
        // or null edit name is left out. Reading sets the has-flags, so after a round trip an
        // unset value becomes -1 or 0.
        jsonWriter.name("app.pcv").value(getPasswordChangeVersionOr(-1));
        jsonWriter.name("app.let").value(getLastEditTimeOr(-1));

        String editName = getLastEditNameOr(DEFAULT_EDIT_NAME);
        if (editName != null) {
            jsonWriter.name("app.len").value(editName);
        }

        jsonWriter.name("app.ldv").value(getLastDataVersionOr(0));
    }

    @Override
    public boolean readField(String name, JsonReader jsonReader) throws IOException {
        boolean handled = super.readField(name, jsonReader);

        // Only names the superclass did not consume are tried. A false result means the value is
        // still unread in the reader.
        if (!handled) {
            handled = true;
            if (name.equals("app.pcv")) {
                setPasswordChangeVersion(jsonReader.nextInt());
            } else if (name.equals("app.let")) {
                setLastEditTime(jsonReader.nextLong());
            } else if (name.equals("app.len")) {
                setLastEditName(jsonReader.nextString());
            } else if (name.equals("app.ldv")) {
                setLastDataVersion(jsonReader.nextInt());
            } else {
                handled = false;
            }
        }

        return handled;
    }
}
