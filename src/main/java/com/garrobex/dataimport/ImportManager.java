package com.garrobex.dataimport;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.data.SubfieldLoadException;

import java.io.InputStream;

/**
 * Manages the lifecycle of a file import, including record processing and database persistence.
 * Records from the file are processed on a background thread and the status of each record is
 * reported back to the main / UI thread for saving to the database. In this way, the UI stays
 * responsive during import and the actual database saving occurs on the main thread where it
 * will be less lightly to interleave with other database activity happening in the main thread.
 */
public class ImportManager extends AsyncTask<RecordImporter, ImportManager.ImportProgress, ImportManager.ImportProgress>
        implements RecordManager.RecordManagerListener {
    /**
     * Guards the one-shot rule of AsyncTask.execute with a clearer message.
     */
    private boolean importStarted = false;
    private RecordImporter importer;
    private ProgressListener listener;

    /**
     * These stay -1 until the background loop starts. notifyListener compares saved + failed
     * against total.
     */
    private int total = -1;
    private int saved = -1;
    private int failed = -1;

    /**
     * Initialize the manager to report state through the specified listener instance.
     *
     * @param listener Notification recipient.
     */
    public ImportManager(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Release any resources held by the current importer, if one has been set.
     */
    public void closeImporter() {
        if (importer != null) {
            importer.close();
        }
    }

    /**
     * Opens a file with a specific password and then begins processing each of the
     * records contained in the file.
     *
     * @param filePath The full path to the file that will be imported.
     * @param password The password for the file.
     */
    public void importWithPassword(String filePath, char[] password) throws UnrecognizedTypeException {
        if (importStarted) {
            throw new IllegalStateException("Cannot reuse ImportManager instance for additional record importing.");
        }

        // The importer is kept in the field so that closeImporter, getImporterName, setPassword
        // and getSettings can see it.
        importer = ImportFactory.createFromFile(filePath, password);
        this.execute(importer);
        importStarted = true;
    }

    /**
     * Begin parsing the data file contents.
     */
    public void startImport() {
        if (importStarted) {
            throw new IllegalStateException("Cannot reuse ImportManager instance for additional record importing.");
        }

        if (importer == null) {
            throw new IllegalStateException("No RecordImporter to use for importing records.");
        }

        // Same one-shot rule as importWithPassword, because AsyncTask.execute may run only once.
        this.execute(importer);
        importStarted = true;
    }

    /**
     * Set the stream of data from a given input stream.
     *
     * @param stream Stream for reading the import data.
     * @throws UnrecognizedTypeException if the stream data type cannot be determined.
     */
    public void setInputStream(InputStream stream) throws UnrecognizedTypeException {
        importer = ImportFactory.createFromStream(stream);
    }

    /**
     * Set the source from which data will be imported.
     *
     * @param context  Context needed to access the source.
     * @param filePath The type of source; only "db", the app's own database, is supported.
     * @throws UnrecognizedTypeException for any other value.
     */
    public void setInputFile(Context context, String filePath) throws UnrecognizedTypeException {
        importer = ImportFactory.createFromContext(context, filePath);
    }

    /**
     * @return Import type name when a RecordImporter has been successfully set.
     */
    public String getImporterName() {
        return importer != null ? importer.getFormatName() : null;
    }

    /**
     * @return true if the importer requires a password to read records.
     */
    public boolean requiresPassword() {
        // Requires setInputStream or setInputFile first, since importer is null otherwise.
        // setPassword and getSettings share this precondition.
        return importer.requiresPassword();
    }

    /**
     * Select a new password to be supplied for validation when the background job is started.
     *
     * @param password The new password to be used.
     */
    public void setPassword(char[] password) {
        importer.setPassword(password);
    }

    /**
     * @return Settings reported by the importer.
     */
    public ExportSettings getSettings() {
        return importer.getSettings();
    }

    /**
     * Indicate that an in-progress import should be cancelled. No further progress or completion
     * callbacks will be received after this method is called.
     */
    public void cancelImport() {
        Log.i("ImportManager", "cancel: Import cancel requested.");
        // With no listener, saves already queued still complete and change the counts, but nothing
        // is reported.
        listener = null;
        cancel(false);
    }

    @Override
    protected ImportProgress doInBackground(RecordImporter... importers) {
        ImportProgress progress = null;
        final RecordImporter task = importers[0];

        if (isCancelled()) {
            Log.i("ImportManager", "doInBackground: Detected cancel.");
        } else {
            // prepare runs off the main thread. A non-OK result is returned so reportResult can
            // pass it to onError.
            OperationResult result = task.prepare();
            if (result != OperationResult.OK) {
                progress = new ImportProgress(result);
            } else {
                if (!isCancelled()) {
                    // total, saved and failed are set before the first publishProgress, so
                    // main-thread callbacks count from zero against the real total.
                    total = task.getRecordCount();
                    saved = 0;
                    failed = 0;

                    while (task.hasRecords()) {
                        if (!isCancelled()) {
                            Record nextRecord = task.nextRecord();
                            // The record is not saved here. publishProgress hands it to the main
                            // thread, where handleProgress queues the save.
                            publishProgress(new ImportProgress(nextRecord));
                        } else {
                            Log.i("ImportManager", "doInBackground: Detected cancel.");
                            break;
                        }
                    }
                } else {
                    Log.i("ImportManager", "doInBackground: Detected cancel.");
                }
            }
        }
        // Success returns null. Completion is signalled from notifyListener once all saves report
        // back, which can be after onPostExecute.
        return progress;
    }

    @Override
    protected void onProgressUpdate(ImportProgress... progress) {
        handleProgress(progress);
    }

    @Override
    protected void onPostExecute(ImportProgress result) {
        reportResult(result);
    }

    /**
     * Accept responsibility for saving a record upon receiving notice of a parsed record.
     * The save must be queued through the RecordManager to ensure that the synchronous method
     * is not called that would block the main thread.
     */
    protected void handleProgress(ImportProgress... progress) {
        ImportProgress info = progress[0];
        // A null record counts as a rejection immediately, since no save callback will arrive for
        // it.
        if (info.record != null) {
            RecordManager.getDefaultInstance().saveRecordAsync(info.record, true, true, this);
        } else {
            failed++;
            notifyListener();
        }
    }

    /**
     * Report any import failure to the listener.
     */
    protected void reportResult(ImportProgress result) {
        // Only failures are reported here; onComplete comes from notifyListener.
        if (listener != null && result != null && result.status != OperationResult.OK) {
            listener.onError(result.status);
        } else if (result == null && total == 0) {
            notifyListener();
        }
    }


    /**
     * RecordManager asynchronous callback. We're interested in knowing when the into-storage
     * transaction is complete so that we can update the count used for progress notification
     * callbacks.
     *
     * @param operation Completed operation.
     * @param args      Context arguments applied to the operation.
     * @return true if the operation was a record save, false otherwise
     */
    @Override
    public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation operation, Object args) {
        boolean isOperationHandled;

        switch (operation) {
            case SAVE_RECORD:
                // Counted only when a save finishes, so saved trails the records already parsed.
                saved++;
                notifyListener();
                isOperationHandled = true;
                break;

            default:
                // Returning false leaves other operations for other listeners.
                isOperationHandled = false;
                break;
        }

        return isOperationHandled;
    }

    /**
     * Count a failed asynchronous save and report progress.
     *
     * @param operation Operation that threw the exception
     * @param exception Exception thrown on the background thread
     * @return true to indicate that handling of the exception is complete
     */

    @Override
    public boolean onRecordManagerAsyncException(RecordManager.RecordManagerListener.RecordManagerOperation operation, Throwable exception) {
        // Any async exception counts as a failure, whatever the operation.
        if (exception instanceof SubfieldLoadException) {
            Log.e("ImportManager", "Failed to save record. RecordManager database is closed. - " + exception.toString());
        } else {
            Log.e("ImportManager", "Failed to save record. Unknown exception thrown! - " + exception.toString());
        }

        // No matter what happened, increment the failed count, notify the listener, and continue.
        failed++;
        notifyListener();

        return true;
    }

    /**
     * Send progress notification to the progress listener.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onProgress(total, saved, failed);
            // Example: total 5 with 4 saved and 1 failed sends onProgress(5, 4, 1) and then
            // onComplete(5, 4, 1). The check is exact equality, so each record must end in exactly
            // one save or failure callback.
            if (saved + failed == total) {
                // All records are imported, so the process is complete.
                listener.onComplete(total, saved, failed);
            }
        }
    }

    /**
     * Container for a stream of messages indicating records to be saved and errors that
     * prevented a record from being created.
     */
    protected final class ImportProgress {
        /**
         * status is OK exactly when built from a record; the error constructor leaves record null.
         */
        public final OperationResult status;
        public final Record record;

        public ImportProgress(Record record) {
            this.status = OperationResult.OK;
            this.record = record;
        }

        public ImportProgress(OperationResult error) {
            this.status = error;
            this.record = null;
        }
    }

}
