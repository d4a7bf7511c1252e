/*
 * Performs one debug command, named by the launching intent's action, and then closes without
 * showing a screen of its own. The commands are importing dummy records, wiping all records, and
 * flagging a forced refresh of the holiday theme config. Actions are matched against strings from
 * resources, and a missing or unknown action does nothing. Results arrive later through the
 * RecordManager and import listener callbacks, which log them and show centered toasts.
 */
package com.garrobex.passwordkeeper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.garrobex.data.RecordManager;
import com.garrobex.dataimport.ImportManager;
import com.garrobex.dataimport.OperationResult;
import com.garrobex.dataimport.ProgressListener;
import com.garrobex.dataimport.UnrecognizedTypeException;

public class DebugActivity extends LockAwareActivity implements ProgressListener, RecordManager.RecordManagerListener {

    private RecordManager recordManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecordManager oldRecordManager = recordManager;

        recordManager = RecordManager.getInstance(this);

        // finish sits in the finally block, so the activity closes even when a command throws.
        try {
            Intent startIntent = getIntent();
            if (startIntent != null) {
                String command = startIntent.getAction();
                if (command != null) {
                    if (command.equals(getString(R.string.debugImportDummyRecordsAction))) {
                        importDummyRecords();
                    } else if (command.equals(getString(R.string.debugWipeRecordsAction))) {
                        // The activity passes itself as listener, so the outcome returns through
                        // onRecordManagerResponse as WIPE_RECORDS.
                        recordManager.wipeRecords(this);
                    } else if (command.equals(getString(R.string.debugResetFirebaseRefreshTimeAction))) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        // Only sets a flag in the default shared preferences, then confirms with a
                        // toast. apply writes asynchronously, so nothing blocks before finish.
                        editor.putBoolean("force_firebase_refresh_holiday_theme", true);
                        editor.apply();
                        Toast toast = Toast.makeText(this, R.string.firebase_config_reset, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }
        finally
        {
            finish();
        }
    }

    /**
     * The ImportManager gets this activity, which implements ProgressListener. The file name and
     * null password are passed through as they are.
     */
    private void importDummyRecords() {
        try {
            ImportManager importManager = new ImportManager(this);
            importManager.importWithPassword("records.dummy", null);
        } catch (UnrecognizedTypeException e) {
            // An unrecognized type is only logged; no toast is shown for this path.
            Log.e("DebugActivity", "importDummyRecords: Failed to import records: " + e.toString());
        }
    }


    @Override
    public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation operation, Object response) {
        boolean handledRecordManagerRequest;
        switch (operation) {
            case WIPE_RECORDS:
                handledRecordManagerRequest = true;
                Toast toast = Toast.makeText(this, R.string.records_wiped, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            default:
                handledRecordManagerRequest = false;
        }
        return handledRecordManagerRequest;
    }

    @Override
    public boolean onRecordManagerAsyncException(RecordManager.RecordManagerListener.RecordManagerOperation operation, Throwable throwable) {
        // Every async exception is logged and reported as handled by returning true.
        Log.e("DebugActivity", "Async Exception: " + throwable.toString());
        return true;
    }

    @Override
    public void onProgress(int total, int completed, int failed) {
        // Failures are counted as processed. For example, total 10, completed 6, failed 1 logs
        // "7/10 (1 failures)".
        Log.d("DebugActivity", "onImportExportProgress: " + (completed + failed) + "/" + total + " (" + failed + " failures)");
    }

    @Override
    public void onComplete(int total, int completed, int failed) {
        Log.d("DebugActivity", "onImportExportFinished: Finished importing records!");
        // The success string is filled with completed then total, so 9 of 10 imported shows those
        // two numbers in that order.
        Toast toast = Toast.makeText(this, String.format(getString(R.string.record_import_success), completed, total), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onError(OperationResult result) {
        // The OperationResult is not inspected; every error produces the same log line and failure
        // toast.
        Log.e("DebugActivity", "onImportExportError: Failed to import records!");
        Toast toast = Toast.makeText(this, R.string.record_import_failure, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
