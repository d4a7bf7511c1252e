/*
 * Runs a step-by-step export wizard: pick options, enter the master password, choose a target
 * document through the system picker, then show progress while the records are written. The
 * activity keeps only the current step in page and a reference to a retained, headless
 * ExportFragment. That fragment holds the exporter, options, password, file name and the latest
 * operation state, so they outlive activity recreation. Each call to onComplete moves page forward
 * one step and shows that step's screen. Both the picker result and the finished callback route
 * back into onComplete, and a back press cancels any running export and closes the screen.
 */
package com.garrobex.passwordkeeper.importexport;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.content.ContextCompat;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.garrobex.analytics.tracking.AppSettings;
import com.garrobex.dataimport.ExportManager;
import com.garrobex.dataimport.OperationResult;
import com.garrobex.dataimport.UnrecognizedTypeException;
import com.garrobex.passwordkeeper.GetMasterPasswordFragment;
import com.garrobex.passwordkeeper.IndeterminateProgressFragment;
import com.garrobex.passwordkeeper.LockAwareActivity;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.Refreshable;
import com.garrobex.passwordkeeper.SessionCallbacks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class ExportActivity extends LockAwareActivity
        implements GetMasterPasswordFragment.MasterPasswordCallbacks,
        ExportOptionsFragment.ExportOptionsListener,
        RetainedImportExportFragment.ImportExportCallbacks, SessionCallbacks {
    /**
     * Retained fragment looked up under the tag "data"; onStart reads back from it the progress,
     * finish or error the export recorded.
     */
    private ExportFragment task;
    private Menu menu;
    /**
     * Steps in the order onComplete walks them. START is only the value before onCreate picks a
     * real step. The constant is stored as a Serializable in the saved bundle, so renaming
     * constants would break restoring an older saved state.
     */
    private enum Page {
        START,
        OPTIONS,
        GET_PASSWORD,
        GET_DIR,
        EXPORT_PROGRESS
    }
    private Page page = Page.START;

    @Override
    public void onPasswordReady(final String password) {
        // The entered password goes to the retained task rather than staying in the activity;
        // advancing past this step happens only through onComplete.
        task.setPassword(password);
    }

    @Override
    public void onPasswordWiped() {
        // A wiped session password ends the wizard at whatever step it is on.
        finish();
    }

    /**
     * Left empty, so a fingerprint request has no effect on this screen.
     */
    @Override
    public void onFingerprintRequested() {
    }

    @Override
    public void onOptionsSelected(ExportOptions options) {
        // Options are handed to the task here; the step itself advances only through onComplete.
        task.setOptions(options);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.activity_with_fragment);

        FragmentManager fm = getFragmentManager();
        task = (ExportFragment) fm.findFragmentByTag("data");
        // If the Fragment is non-null, then it is currently being retained
        // across a configuration change.
        if (task == null) {
            task = new ExportFragment();
            // The exporter is created once per new retained fragment; recreations that find the
            // fragment by tag reuse it.
            task.createExporter();
            fm.beginTransaction().add(task, "data").commit();
        }

        // A fresh start shows the options screen under the tag "top". A recreation instead
        // restores the step saved in onSaveInstanceState and keeps whatever fragments the system
        // restored.
        if (savedState == null) {
            Fragment f = new ExportOptionsFragment();
            getFragmentManager().beginTransaction().add(R.id.container, f, "top").commit();
            page = Page.OPTIONS;
        } else {
            page = (Page) savedState.getSerializable("current_page");
            // A missing exporter can only be replaced on the options step, because every later
            // step relies on options and a password already given to it. Past that step the screen
            // closes with the failure message.
            if (task.getExporter() == null) {
                if (page != Page.OPTIONS) {
                    // The retained exporter is gone past the options page, so the export can't go on
                    Log.d("ExportActivity", "Closing since the retained fragment was destroyed");
                    finish();
                    Toast toast = Toast.makeText(this, R.string.record_export_failure, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    task.createExporter();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Replays the latest state the task recorded while no activity was attached, so a finish
        // or error that happened during recreation still reaches the UI. A null from takeState
        // means there is nothing to replay.
        if (task.getExporter() != null) {
            RetainedImportExportFragment.OperationState mostRecentState = task.takeState();
            if (mostRecentState != null) {
                switch (mostRecentState) {
                    case PROGRESS:
                        Log.d("ExportActivity", "Restoring progress state");
                        onProgress(task.getTotal(), task.getProcessed(), task.getFailures());
                        break;
                    case FINISHED:
                        Log.d("ExportActivity", "Restoring finished state");
                        onFinished(task.getTotal(), task.getProcessed(), task.getFailures());
                        break;
                    case ERROR:
                        Log.d("ExportActivity", "Restoring error state");
                        onError(task.getError());
                        break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Pairs with the getSerializable read in onCreate; without it a recreated activity would
        // not know its step.
        savedState.putSerializable("current_page", page);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_import_export, menu);
        this.menu = menu;
        // Lets the Next arrow flip in right-to-left layouts.
        this.menu.findItem(R.id.action_next).getIcon().setAutoMirrored(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_next) {
            // Next is forwarded to whichever fragment is tagged "top". If that fragment is not
            // Refreshable, the press is still consumed and nothing happens.
            Fragment f = getFragmentManager().findFragmentByTag("top");
            if (f instanceof Refreshable) {
                ((Refreshable) f).refresh();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onTimeout() {
    }

    @Override
    public void onComplete() {
        // Each call advances exactly one step: OPTIONS to GET_PASSWORD to GET_DIR to
        // EXPORT_PROGRESS. The call made in EXPORT_PROGRESS closes the activity.
        switch (page) {
            case OPTIONS:
                page = Page.GET_PASSWORD;
                final GetMasterPasswordFragment f = new GetMasterPasswordFragment();
                Bundle args = new Bundle();
                // Arguments read by the password fragment: a reduced UI and the export-specific
                // label.
                args.putBoolean("min_ui", true);
                args.putInt("label", R.string.export_password_label);
                f.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.container, f, "top").commit();
                break;

            case GET_PASSWORD: {
                page = Page.GET_DIR;
                // The task supplies the suggested file name and MIME type, which prefill the
                // system create-document picker.
                String label = task.getFileName();
                String type = task.getMimeType();
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.setType(type);
                intent.putExtra(Intent.EXTRA_TITLE, label);

                if (intent.resolveActivity(getPackageManager()) != null) {
                    ((PKApplication)getApplicationContext()).skipNextPauseLock();
                    // Request code 1 is the only code onActivityResult handles.
                    startActivityForResult(intent, 1);
                } else {
                    // With no app able to create a document there is nowhere to write, so the
                    // wizard closes with an explanatory message.
                    finish();
                    Toast toast = Toast.makeText(this, R.string.error_no_file_document_intent_export, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } break;

            case GET_DIR: {
                page = Page.EXPORT_PROGRESS;
                Fragment progressFragment = new IndeterminateProgressFragment();
                Bundle progressArgs = new Bundle();
                progressArgs.putInt("label", R.string.exporting_records);
                progressFragment.setArguments(progressArgs);
                getFragmentManager().beginTransaction().replace(R.id.container, progressFragment,
                        "top").commit();
                PKApplication app = (PKApplication)getApplicationContext();
                // Starts the export. Results arrive later through onProgress, onFinished or
                // onError, or through onStart's replay if the activity was recreated meanwhile.
                task.exportRecords(app.getDataStore(), app.createSettings());
            } break;

            case EXPORT_PROGRESS:
                // Reached from onFinished once the export has succeeded.
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Any other request code falls through and is ignored.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        ContentResolver r = getContentResolver();
                        OutputStream out = null;
                        boolean failed = false;
                        int errorId = R.string.record_export_failure;
                        Uri uri = resultData.getData();
                        try {
                            out = r.openOutputStream(uri);
                            // The opened stream is given to the task. It is closed in this method
                            // only on the failure path further below.
                            task.writeTo(out);

                            // Looks up the name the user actually picked, which may differ from
                            // the suggestion; onFinished saves this name as the last export file.
                            Cursor cursor = r.query(uri, null, null, null, null, null);
                            try {
                                if (cursor != null && cursor.moveToFirst()) {
                                    int position = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    // getColumnIndex returns -1 when the provider has no
                                    // DISPLAY_NAME column, and then the suggested name is kept.
                                    if (position != -1) {
                                        String name = cursor.getString(position);
                                        task.setFileName(name);
                                    }
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        } catch (UnrecognizedTypeException e) {
                            Log.e("ExportActivity", "Export failed: " + e.toString());
                            failed = true;
                        }catch (FileNotFoundException fnf) {
                            // An access-denied errno (EACCES) wrapped in the FileNotFoundException
                            // switches the message to export_no_permission. The
                            // WRITE_EXTERNAL_STORAGE check below only logs which case applies and
                            // changes nothing else.
                            Throwable cause = fnf.getCause();
                            if (cause instanceof ErrnoException) {
                                final ErrnoException ee = (ErrnoException) cause;
                                if (ee.errno == OsConstants.EACCES) {
                                    Log.e("ExportActivity", "No permissions for import: " + ee.getMessage());
                                    errorId = R.string.export_no_permission;
                                    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                                            != PackageManager.PERMISSION_GRANTED) {
                                        Log.e("ExportActivity", "Don't have WRITE_EXTERNAL_STORAGE permission for export");
                                    } else {
                                        Log.e("ExportActivity", "Have WRITE_EXTERNAL_STORAGE permission for export");
                                    }
                                }else {
                                    Log.e("ExportActivity", "FileNotFoundException: " + ee.getMessage());
                                }
                            }
                            Log.e("ExportActivity", "Unable to find export file:" + fnf.toString());
                            failed = true;
                        }
                        // On failure the user sees errorId and the wizard closes. On success
                        // onComplete moves from GET_DIR to the progress step and starts the
                        // export.
                        if (failed) {
                            Toast toast = Toast.makeText(this, errorId, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            if(out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    Log.e("ExportActivity", "failed to close stream: " + e.toString());
                                }
                            }
                            finish();
                        } else {
                            onComplete();
                        }
                        break;
                    // A cancelled picker, or any result other than RESULT_OK, ends the wizard.
                    default:
                        finish();
                }
        }
    }

    @Override
    public void onProgress(int total, int processed, int failures) {
        // Logs attempted records against the total; for example total 10, processed 6 and failures
        // 1 log "7/10 (1 failures)".
        Log.d("ExportActivity", "onImportExportProgress: " +
                (processed + failures) + "/" + total +
                " (" + failures + " failures)");
    }

    @Override
    public void onFinished(int total, int processed, int failures) {
        Log.d("ExportActivity", "onImportExportFinished: Finished export records!");
        // The success message is filled with processed and total in that order, e.g. 8 and 10 when
        // two records did not export.
        Toast toast = Toast.makeText(ExportActivity.this, String.format(getString(R.string.record_export_success), processed, total), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        // Records the file name and the wall-clock time of this export in the default preferences.
        editor.putString("pref_last_export_file_name", task.getFileName());
        editor.putLong("pref_last_export_time_long", System.currentTimeMillis());
        editor.apply();

        String format = task.getFormat();
        PKApplication app = (PKApplication)getApplicationContext();
        // Sends one analytics event carrying the export format and the success and total counts.
        AppSettings appSettings = app.createEvent("pkExport");
        appSettings.addAttribute("pkType", format);
        appSettings.addAttribute("numSuccess", Integer.valueOf(processed));
        appSettings.addAttribute("numTotal", Integer.valueOf(total));
        app.sendEvent(appSettings);

        // Called while page is EXPORT_PROGRESS, so this closes the activity.
        onComplete();
    }

    @Override
    public void onError(OperationResult result) {
        Log.d("ExportActivity", "onImportExportError: Failed to export records: " +
                result.toString());
        Toast toast = Toast.makeText(this, R.string.record_export_failure, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // Any error ends the wizard; the user has to start the export over.
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.d("ExportActivity", "onBackPressed, canceling export");
        // The exporter can be null after a failed restore, so cancelling is skipped then. Whether
        // or not an exporter exists, back always closes the screen.
        ExportManager exporter = task.getExporter();
        if (exporter != null) {
            exporter.cancelExport();
        }
        finish();
    }
}
