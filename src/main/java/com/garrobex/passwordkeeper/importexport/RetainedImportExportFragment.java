package com.garrobex.passwordkeeper.importexport;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.dataimport.OperationResult;
import com.garrobex.dataimport.ProgressListener;

/**
 * Retained fragment that forwards import/export progress to its owner activity
 * and records it while no activity is attached.
 */
public abstract class RetainedImportExportFragment extends Fragment implements ProgressListener {

    public enum OperationState {
        PROGRESS, FINISHED, ERROR
    }

    public interface ImportExportCallbacks {
        void onProgress(int total, int processed, int failures);
        void onFinished(int total, int processed, int failures);
        void onError(OperationResult error);
    }

    private int total;
    private int processed;
    private int failures;
    private OperationResult error;

    private OperationState state;

    /**
     * This returns the state recorded while no activity was attached to this fragment
     * and clears it, so that a restarted activity can find out what has changed.
     *
     * @return an OperationState instance or null if nothing was recorded since the last call
     */
    public OperationState takeState() {
        // Read-and-clear. A second call returns null until the internal callbacks record something
        // again, so each recorded state reaches only one activity.
        OperationState state = this.state;
        this.state = null;
        return state;
    }

    public int getTotal() {
        return total;
    }

    public int getProcessed() {
        return processed;
    }

    public int getFailures() {
        return failures;
    }

    public OperationResult getError() {
        return error;
    }

    /**
     * Attach to the provided activity and forward progress/completion notifications.
     */
    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();

        // Fails here in onResume rather than on the first notification. Any activity hosting this
        // fragment must implement ImportExportCallbacks.
        if (!(activity instanceof ImportExportCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (ImportExportCallbacks)activity;
    }

    /**
     * Detach from the activity; notifications are recorded until an activity resumes.
     */
    @Override
    public void onPause() {
        super.onPause();
        // From now until the next onResume, notifications go to internalCallbacks. Those record
        // the values instead of calling into the paused activity.
        callbacks = internalCallbacks;
    }

    /**
     * On create, retain this instance across activity creation.
     *
     * @param savedInstanceState Bundle containing activity state information
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its recorded fields when the activity is re-created, so a
        // running operation still has a listener.
        setRetainInstance(true);
    }

    /**
     * Report progress to the owner activity, if it is still attached.
     */
    @Override
    public void onProgress(int total, int processed, int failures) {
        // Logs the handled count as processed plus failures. For example, 7 processed and 3
        // failures out of 12 logs "10/12 (3 failures)".
        Log.d("RetainedFragment", "onImportExportProgress: " + (processed + failures) + "/" + total + " (" + failures + " failures)");
        callbacks.onProgress(total, processed, failures);
    }

    /**
     * Notify activity on completion.
     */
    @Override
    public void onComplete(int total, int processed, int failures) {
        Log.d("RetainedFragment", String.format("onImportExportFinished: Finished %s records!", this.getActionName()));
        callbacks.onFinished(total, processed, failures);
    }

    /**
     * Notify owner of failure.
     */
    @Override
    public void onError(OperationResult error) {
        Log.e("RetainedFragment", String.format("onImportExportError: Failed to %s records!", this.getActionName()));
        callbacks.onError(error);
    }

    private ImportExportCallbacks internalCallbacks = new ImportExportCallbacks() {

        @Override
        public void onProgress(int total, int processed, int failures) {
            Log.d("RetainedFragment", "DUMMY - onImportExportProgress: " + (processed + failures) + "/" + total + " (" + failures + " failures)");
            state = OperationState.PROGRESS;
            RetainedImportExportFragment.this.total = total;
            RetainedImportExportFragment.this.processed = processed;
            RetainedImportExportFragment.this.failures = failures;
        }

        @Override
        public void onFinished(int total, int processed, int failures) {
            Log.d("RetainedFragment", String.format("DUMMY - onImportExportFinished: Finished %s records!", getActionName()));
            state = OperationState.FINISHED;
            RetainedImportExportFragment.this.total = total;
            RetainedImportExportFragment.this.processed = processed;
            RetainedImportExportFragment.this.failures = failures;
        }

        @Override
        public void onError(OperationResult error) {
            Log.e("RetainedFragment", String.format("DUMMY - onImportExportError: Failed to %s records!", getActionName()));
            state = OperationState.ERROR;
            RetainedImportExportFragment.this.error = error;
        }
    };

    /**
     * Starts on internalCallbacks, so notifications that arrive before the first onResume are
     * recorded rather than lost.
     */
    private ImportExportCallbacks callbacks = internalCallbacks;

    protected abstract String getActionName();
}
