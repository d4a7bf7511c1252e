package com.garrobex.dataimport;

import android.os.AsyncTask;
import android.util.Log;

import com.garrobex.data.Record;

import java.io.OutputStream;
import java.util.List;

/**
 * Runs one export on an AsyncTask. Records are written in doInBackground, and the outcome reaches
 * the listener in onPostExecute.
 */
public class ExportManager extends AsyncTask<RecordExporter, Void, OperationResult> {

    /**
     * Set only after execute returns, so a call that throws leaves the flag false.
     */
    private boolean exportStarted = false;
    private RecordExporter exporter;
    private ProgressListener listener;

    /**
     * The counts stay -1 until doInBackground reaches the export loop.
     */
    private int total = -1;
    private int exported = -1;
    private int failed = -1;

    /**
     * Initialize the manager to report state through the specified listener instance.
     *
     * @param listener Notification recipient.
     */
    public ExportManager(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Begin background process of exporting specified records.
     *
     * @param records Records to be exported
     */
    public void startExport(List<Record> records) {
        if (exportStarted) {
            throw new IllegalStateException("Cannot reuse ExportManager instance for additional record exporting.");
        }

        // setOutput must have succeeded first, since it is the only place exporter is assigned.
        if (exporter == null) {
            throw new IllegalStateException("No RecordExporter to use for exporting records.");
        }

        exporter.setRecords(records);
        // AsyncTask.execute may run only once per instance; exportStarted gives a clearer error
        // for repeat calls.
        this.execute(exporter);
        exportStarted = true;
    }

    /**
     * Set the output stream to be used for generating the exported records. The stream must be writeable.
     * Receiving end will finalize the export and close the stream.
     *
     * @param stream    Output stream to be used for writing export data.
     * @param exportTag Key that indicates the format of the export data file.
     */
    public void setOutput(OutputStream stream, String exportTag) throws UnrecognizedTypeException {
        exporter = ExporterFactory.createExporter(stream, exportTag);
    }

    /**
     * Sets the specified password on the export.
     *
     * @param password The password to be applied to exported data.
     */
    public void setPassword(char[] password) {
        // Requires setOutput first. With no exporter, this throws NullPointerException.
        exporter.setPassword(password);
    }

    /**
     * Apply the given settings to the export.
     */
    public void setOptions(ExportSettings settings) {
        // Same precondition as setPassword.
        exporter.setSettings(settings);
    }

    /**
     * Indicate that an in-progress export should be cancelled. No further progress or completion
     * callbacks will be received after this method is called. It is suggested that the output
     * stream be closed (or at least filtered) before this method is called to ensure no unwanted
     * data is written.
     */
    public void cancelExport() {
        Log.i("ExportManager", "cancel: Export cancel requested.");
        // Dropping the listener turns reportResult into a no-op, even if a result is already on
        // its way.
        listener = null;
        // Passing false leaves the worker thread uninterrupted; doInBackground notices the cancel
        // at its isCancelled checks.
        cancel(false);
    }

    @Override
    protected OperationResult doInBackground(RecordExporter... exporters) {
        OperationResult result = null;
        final RecordExporter task = exporters[0];

        // Every exit path closes the stream. A cancel returns null, which reportResult ignores.
        if (isCancelled()) {
            Log.i("ExportManager", "doInBackground: Detected cancel.");
            task.closeStream();
        } else {
            OperationResult prepareResult = task.finish();
            if (prepareResult != OperationResult.OK) {
                task.closeStream();
                result = prepareResult;
            } else {
                if (!isCancelled()) {
                    total = task.getRecordCount();
                    exported = 0;
                    failed = 0;

                    while (task.export()) {
                        if (!isCancelled()) {
                            // One incomplete export stops the whole job with OTHER, and no later
                            // records are written.
                            if (!task.isComplete()) {
                                failed++;
                                task.closeStream();
                                return OperationResult.OTHER;
                            }
                            exported++;
                        } else {
                            Log.i("ExportManager", "doInBackground: Detected cancel.");
                            task.closeStream();
                            return result;
                        }
                    }

                    // A failure while closing turns the result into OTHER even when every record
                    // was exported.
                    result = task.closeStream() ? OperationResult.OK : OperationResult.OTHER;
                } else {
                    Log.i("ExportManager", "doInBackground: Detected cancel.");
                    task.closeStream();
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(OperationResult result) {
        reportResult(result);
    }

    protected void reportResult(OperationResult result) {
        // A null result means the run was cancelled, so nothing is reported.
        if (listener != null && result != null) {
            if (result != OperationResult.OK) {
                listener.onError(result);
            } else {
                listener.onComplete(total, exported, failed);
            }
        }
    }

}
