/*
 * Holds the state of one export across the export screens: the chosen options, a pending password,
 * the output file name and the ExportManager that does the work. The exporter is built by
 * createExporter, given an output stream through writeTo, then run by exportRecords, which reads
 * the password and options set earlier. setOptions also derives the default file name and the
 * format that writeTo, getFormat and getMimeType read, so it must be called before any of them.
 */
package com.garrobex.passwordkeeper.importexport;

import com.garrobex.data.Record;
import com.garrobex.dataimport.ExportManager;
import com.garrobex.dataimport.ExportSettings;
import com.garrobex.dataimport.UnrecognizedTypeException;
import com.garrobex.passwordkeeper.list.RecordDataStore;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExportFragment extends RetainedImportExportFragment {
    private ExportOptions options;
    private ExportManager exporter;
    private String password;
    private String fileName;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel any running export so it does not keep working after the fragment is gone;
        // clearing the field makes later getExporter calls return null.
        if(exporter != null) {
            exporter.cancelExport();
            exporter = null;
        }
    }

    @Override
    protected String getActionName() {
        return "export";
    }

    /**
     * Each call replaces the exporter; the previous one, if any, is cancelled first rather than
     * left running alongside the new one.
     */
    public ExportManager createExporter() {
        if(exporter != null) {
            exporter.cancelExport();
        }

        exporter = new ExportManager(this);

        return exporter;
    }

    public ExportManager getExporter() {
        return exporter;
    }

    public void setPassword(String pw) {
        this.password = pw;
    }

    public void setOptions(ExportOptions options) {
        this.options = options;

        // The default name is pk_backup_ plus the current year, month and day, then the format as
        // the extension, so a CSV export ends in ".csv"; Locale.US keeps the digits ASCII in any
        // device locale.
        fileName = "pk_backup_" + new SimpleDateFormat("yyy-MM-dd", Locale.US).format(new Date()) + '.' + this.options.format;
    }

    /**
     * Requires createExporter and setOptions first; the output encoding follows options.format,
     * and a format the exporter does not know throws UnrecognizedTypeException.
     */
    public void writeTo(OutputStream stream) throws UnrecognizedTypeException {
        exporter.setOutput(stream, options.format);
    }

    /**
     * Because the password is cleared below, setPassword must be called again before any further
     * call here.
     */
    public void exportRecords(RecordDataStore store, ExportSettings settings) {
        // Configure the exporter, set the password, select the records for export, then start the export.
        exporter.setPassword(password.toCharArray());
        exporter.setOptions(settings);

        // Drop the reference to the password
        password = null;

        // The four include flags from ExportOptions choose which record kinds the store returns.
        List<Record> records = store.getRecordsOfTypes(options.includePasswords, options.includeNotes, options.includeLists, options.includeClipboard);

        exporter.startExport(records);
    }

    public void setFileName(String name) {
        this.fileName = name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFormat() {
        return options.format;
    }

    public String getMimeType() {
        // Any format other than csv, compared case-insensitively, gets the pkb2 MIME type.
        return options.format.equalsIgnoreCase("csv") ? "application/x-pk-export-csv" : "application/x-pk-export-pkb2";
    }
}
