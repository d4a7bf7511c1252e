/*
 * Drives an import as a small state machine over ImportState, swapping fragments in the container
 * tagged "top" as it goes. The file comes from the launching intent's URI, from the "db" input
 * when the cloud_restore extra is set, or from a document picker. A background task then opens the
 * stream and creates the importer, a password step is shown when the importer needs one, the
 * import is started, and the progress screen appears once the first progress report arrives. Each
 * step moves forward through onComplete, which calls advance for the current state. The importer
 * and URI are kept in an ImportFragment tagged "data", which onCreate looks up before making a new
 * one, so a recreated activity can reach the same importer; that fragment reports progress,
 * completion and errors back through the callbacks here.
 */
package com.garrobex.passwordkeeper.importexport;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.garrobex.analytics.tracking.AppSettings;
import com.garrobex.dataimport.ExportSettings;
import com.garrobex.dataimport.ImportManager;
import com.garrobex.dataimport.OperationResult;
import com.garrobex.dataimport.UnrecognizedTypeException;
import com.garrobex.passwordkeeper.GetPasswordFragment;
import com.garrobex.passwordkeeper.LockAwareActivity;
import com.garrobex.passwordkeeper.MainActivity;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.ProgressFragment;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.Refreshable;
import com.garrobex.passwordkeeper.SessionCallbacks;
import com.garrobex.passwordkeeper.settings.SettingsActivity;
import com.garrobex.passwordkeeper.upgrade.UpgradeDialogFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImportActivity extends LockAwareActivity
        implements UpgradeDialogFragment.UpgradeListener,
        GetPasswordFragment.PasswordCallbacks,
        RetainedImportExportFragment.ImportExportCallbacks,
        SessionCallbacks {
    private static String TAG = "ImportActivity";

    private enum ImportState {
        START, CONFIRM, CHOOSE_IMPORT_FILE, GET_PASSWORD, GET_PASSWORD_VERIFYING, IMPORT_PROGRESS
    }

    /**
     * Stays START only until the first step is chosen; onSaveInstanceState stores it and onCreate
     * restores it.
     */
    private ImportState currentState = ImportState.START;
    private ImportFragment dataFragment;
    private Menu menu;
    /**
     * Theme preference read at creation and compared at the end of the import to detect a change
     * made meanwhile.
     */
    boolean darkTheme;

    /**
     * Only hands the password to the current importer; moving on to the import happens through
     * onComplete.
     */
    @Override
    public void onPasswordEntered(String password) {
        dataFragment.getImporter().setPassword(password.toCharArray());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Request code 1 is the document picker started in showInitialStep; a cancelled or
            // failed pick closes the activity.
            case 1:
                switch(resultCode) {
                    case RESULT_OK:
                        // Store the picked URI, then advance from CHOOSE_IMPORT_FILE, which runs
                        // ImportTask because no importer exists yet.
                        dataFragment.setFileUri(data.getData());
                        onComplete();
                        break;

                    default:
                        finish();
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);

        FragmentManager fm = getFragmentManager();

        // Reuse the fragment from a previous instance if the fragment manager still has it, so its
        // importer and URI carry over.
        dataFragment = (ImportFragment)fm.findFragmentByTag("data");

        if(dataFragment == null) {
            dataFragment = new ImportFragment();
            fm.beginTransaction().add(dataFragment, "data").commit();
        }

        if(savedInstanceState != null) {
            // Re-attach this activity to the upgrade fragment, if it exists
            UpgradeDialogFragment fragment = (UpgradeDialogFragment)getFragmentManager().findFragmentByTag("update_required_fragment");

            if(fragment != null) {
                fragment.setListener(this);
            }
        }

        // A URI in the launching intent replaces any the fragment already held.
        Uri fileUri = getIntent().getData();

        if(fileUri != null) {
            dataFragment.setFileUri(fileUri);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        darkTheme = prefs.getBoolean("pref_dark_theme", false);

        if(savedInstanceState != null) {
            // On restore showInitialStep is skipped; only the states below, whose importer is
            // gone, need handling here.
            currentState = (ImportState)savedInstanceState.getSerializable("current_page");

            // The retained fragment lost its importer, so the saved step can't simply be resumed
            if(dataFragment.getImporter() == null) {
                // A running import cannot be reattached without its importer, so there is nothing
                // to show.
                if(currentState == ImportState.IMPORT_PROGRESS) {
                    Log.d(TAG, "Closing since the retained fragment was destroyed: " + currentState);
                    finish();
                }
                else if(currentState == ImportState.GET_PASSWORD) {
                    // If we have a URI that we're loading from, go back to the
                    // initial state and work from there.
                    if(fileUri != null) {
                        Log.d(TAG, "Retained fragment was destroyed, but we have a URI, re-starting import: " + currentState);

                        currentState = ImportState.START;
                        showInitialStep();
                    }
                    else {
                        Log.d(TAG, "Closing since the retained fragment was destroyed and we have no URI: " + currentState);
                        finish();

                        Toast toast = Toast.makeText(this, R.string.record_import_failure, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }
        else {
            showInitialStep();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Read permission granted");
                    onComplete();
                } else {
                    Log.d(TAG, "Read permission denied");
                    Toast toast = Toast.makeText(this, getString(R.string.import_no_permission), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Returns a name to show for the URI: the provider's DISPLAY_NAME for content URIs, otherwise
     * the last path segment.
     */
    public String getDisplayName(Uri uri) {
        String displayName = null;

        // Only content URIs are queried for a display name; other schemes, such as file, go
        // straight to the fallback.
        if(uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                    if(index != -1) {
                        displayName = cursor.getString(index);
                    }
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        // Fall back to the last path segment
        if(displayName == null) {
            // For example a path of /backups/pk_backup.pkb2 yields pk_backup.pkb2, and a path with
            // no slash is used whole.
            displayName = uri.getPath();
            int index = displayName.lastIndexOf('/');

            if(index != -1) {
                displayName = displayName.substring(index + 1);
            }
        }



        return displayName;
    }

    /**
     * Chooses the first step: confirm a known file, start a cloud restore directly, or open the
     * picker.
     */
    private void showInitialStep() {
        Uri fileUri = dataFragment.getFileUri();

        if(fileUri != null) {
            currentState = ImportState.CONFIRM;

            // When this screen completes, advance runs from CONFIRM and, with no importer yet,
            // starts ImportTask on the URI.
            ImportConfirmationFragment fragment = new ImportConfirmationFragment();

            String importFile = getDisplayName(fileUri);

            Bundle args = new Bundle();
            args.putString("file_name", importFile);
            fragment.setArguments(args);

            getFragmentManager().beginTransaction().replace(R.id.container, fragment, "top").commit();
        }
        else {
            // A cloud restore skips confirmation: the importer is created here on the "db" input,
            // so advance finds it and goes straight to the password check.
            if (getIntent().getBooleanExtra("cloud_restore", false)) {
                currentState = ImportState.CONFIRM;

                // Create an importer and point it at the "db" input
                ImportManager importer = dataFragment.createImporter();

                try {
                    importer.setInputFile(this, "db");
                } catch (UnrecognizedTypeException ex) {
                    Log.e(TAG, "No importer found");
                    finish();
                    return;
                }

                onComplete();
            } else {
                currentState = ImportState.CHOOSE_IMPORT_FILE;

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");

                Intent pickIntent = Intent.createChooser(intent, getString(R.string.import_choose_a_file));

                // Without an app that handles the picker the import cannot proceed, so close with
                // an error toast.
                if (pickIntent.resolveActivity(getPackageManager()) != null) {
                    ((PKApplication)getApplicationContext()).skipNextPauseLock();
                    startActivityForResult(pickIntent, 1);
                } else {
                    finish();

                    Toast toast = Toast.makeText(this, R.string.error_no_file_document_intent_import, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // When the fragment holds a recorded operation state, replay it through the matching
        // callback so the screen catches up with the importer.
        if(dataFragment.getImporter() != null) {
            RetainedImportExportFragment.OperationState state = dataFragment.takeState();

            if(state != null) {
                switch(state) {
                    case PROGRESS:
                        Log.d(TAG, "Restoring progress state");

                        onProgress(dataFragment.getTotal(), dataFragment.getProcessed(), dataFragment.getFailures());
                        break;

                    case FINISHED:
                        Log.d(TAG, "Restoring finished state");

                        // Setting IMPORT_PROGRESS first makes the onComplete call inside
                        // onFinished take the final branch of advance and close, instead of
                        // repeating an earlier step.
                        currentState = ImportState.IMPORT_PROGRESS;
                        onFinished(dataFragment.getTotal(), dataFragment.getProcessed(), dataFragment.getFailures());
                        break;

                    case ERROR:
                        Log.d(TAG, "Restoring error state");

                        onError(dataFragment.getError());

                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saved so onCreate can decide how to resume after recreation.
        state.putSerializable("current_page", currentState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_import_export, menu);
        // Kept so advance can show or hide the Next item later; it is null until the menu is
        // created, hence the null checks there.
        this.menu = menu;
        MenuItem next = this.menu.findItem(R.id.action_next);
        next.getIcon().setAutoMirrored(true);

        // No Next button during the import itself, including after recreation.
        if(currentState == ImportState.IMPORT_PROGRESS) {
            next.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_next) {
            // Next delegates to the fragment on top; fragments that are not Refreshable ignore it.
            Fragment fragment = (Fragment)getFragmentManager().findFragmentByTag("top");

            if (fragment instanceof Refreshable) {
                ((Refreshable) fragment).refresh();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTimeout() {
        // Timeouts are ignored during import.
    }

    @Override
    public void onComplete() {
        advance(false);
    }

    /**
     * Moves to the next step for the current state; wasWrongPassword is carried through ImportTask
     * so the password screen can show an error after a rejected password.
     */
    public void advance(boolean wasWrongPassword) {
        switch(currentState) {
            case CONFIRM: // Intentionally fall through here, showing the file picker and confirm dialogue should be the same
            case CHOOSE_IMPORT_FILE:
                ImportManager importer = dataFragment.getImporter();

                // No importer yet means the file has not been opened; ImportTask opens it off the
                // main thread and calls advance again with the same flag when it succeeds.
                if(importer == null) {
                    ImportTask importTask = new ImportTask(wasWrongPassword);
                    importTask.execute();
                    break;
                }

                // Encrypted input: show the password screen with Next visible; the state becomes
                // GET_PASSWORD so the next onComplete starts the import.
                if(importer.requiresPassword()) {
                    GetPasswordFragment fragment = new GetPasswordFragment();

                    currentState = ImportState.GET_PASSWORD;

                    if(menu != null) {
                        MenuItem next = menu.findItem(R.id.action_next);
                        next.setVisible(true);
                    }

                    Bundle args = new Bundle();
                    args.putInt("label", R.string.import_label);

                    if(wasWrongPassword) {
                        args.putInt("error", R.string.import_wrong_password);
                    }

                    fragment.setArguments(args);

                    getFragmentManager().beginTransaction().replace(R.id.container, fragment, "top").commit();

                    break;
                }

                // No password to ask for, continue straight to the import
            case GET_PASSWORD:
                // The state changes before startImport so that the first onProgress report, which
                // means the password was accepted, advances to the progress screen.
                currentState = ImportState.GET_PASSWORD_VERIFYING;
                if(menu != null) {
                    MenuItem next = menu.findItem(R.id.action_next);
                    next.setVisible(false);
                }

                PKApplication app = (PKApplication)getApplicationContext();

                // Do not start an import while the app is locked; close instead.
                if(app.isLocked()) {
                    Toast toast = Toast.makeText(this, R.string.interrupted_import, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    finish();
                }
                else {
                    dataFragment.getImporter().startImport();
                }
                break;

            case GET_PASSWORD_VERIFYING:
                // Reached from onProgress while verifying, or from onFinished if no progress
                // report came first.
                currentState = ImportState.IMPORT_PROGRESS;

                ProgressFragment progressFragment = new ProgressFragment();

                Bundle args = new Bundle();
                args.putInt("label", R.string.importing_records);
                progressFragment.setArguments(args);

                getFragmentManager().beginTransaction().replace(R.id.container, progressFragment, "top").commit();
                break;

            case IMPORT_PROGRESS:
                // The theme preference is re-read here and compared with the value captured in
                // onCreate.
                boolean isDarkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_dark_theme", false);

                if(darkTheme != isDarkTheme) {
                    // The theme changed during the import; re-launch the settings page
                    // in a fresh task so it uses the new theme, then clear out this activity.
                    Intent intent = new Intent(this, MainActivity.class);

                    intent.setAction(getString(R.string.actionSettings));
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.ImportExportPreferenceFragment.class.getName());

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    finishAndRemoveTask();
                }
                else {
                    finish();
                }

                break;
        }
    }

    @Override
    public void onProgress(int total, int processed, int failed) {
        // Logs the records handled so far, e.g. 8 processed and 2 failed of 20 gives "10/20 (2
        // failures)".
        Log.d(TAG, "onImportExportProgress: " + (processed + failed) + "/" + total + " (" + failed + " failures)");

        // The first report after startImport means the import is under way, so advance to the
        // progress screen.
        if(currentState == ImportState.GET_PASSWORD_VERIFYING) {
            onComplete();
        }

        Fragment fragment = getFragmentManager().findFragmentByTag("top");

        // Only the progress screen shows counts; any other fragment on top is left alone.
        if(fragment instanceof ProgressFragment) {
            ((ProgressFragment)fragment).updateProgress(total, processed, failed);
        }
    }

    @Override
    public void onFinished(int total, int processed, int failed) {
        Log.d(TAG, "onImportExportFinished: Finished importing records!");

        String format = getString(R.string.record_import_success);
        // The success string is formatted with processed then total, so 18 of 20 records fill its
        // two placeholders with 18 and 20.
        Toast toast = Toast.makeText(this, String.format(format, processed, total), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // If the import provided ExportSettings to use as defaults when exporting, then use them
        ExportSettings exportSettings = dataFragment.getImporter().getSettings();

        if (exportSettings != null) {
            ((PKApplication)getApplicationContext()).saveSettings(exportSettings);
        }

        // Reports the importer's name and the success and total counts as a pkImport analytics
        // event.
        String importerName = dataFragment.getImporter().getImporterName();
        PKApplication app = (PKApplication)getApplicationContext();
        AppSettings event = app.createEvent("pkImport");

        event.addAttribute("pkType", importerName);
        event.addAttribute("numSuccess", processed);
        event.addAttribute("numTotal", total);
        app.sendEvent(event);

        // Advances from the current state; from IMPORT_PROGRESS this closes the activity.
        onComplete();
    }

    @Override
    public void onError(OperationResult result) {
        Log.d(TAG, "onImportExportError: Failed to import records: " + result.toString());
        int message = R.string.record_import_failure;

        // BAD_PASSWORD restarts with a new importer and flags the password screen with an error;
        // the other results end the import.
        switch(result) {
            case BAD_PASSWORD:
                // A cloud restore retries with a fresh importer on the "db" input.
                if (getIntent().getBooleanExtra("cloud_restore", false)) {
                    currentState = ImportState.CONFIRM;

                    // Create an importer and point it at the "db" input
                    ImportManager importer = dataFragment.createImporter();

                    try {
                        importer.setInputFile(this, "db");
                    } catch (UnrecognizedTypeException ex) {
                        Log.e(TAG, "No importer found");
                        finish();
                        return;
                    }
                    advance(true);
                }
                else {
                    // Reset to the file step and drop the importer so advance reruns ImportTask,
                    // which reopens the URI and creates a fresh importer before showing the
                    // password screen again.
                    currentState = ImportState.CHOOSE_IMPORT_FILE;
                    dataFragment.releaseImporter();
                    advance(true);
                }
                break;

            // The upgrade dialog's listener callbacks, onUpgrade and onCancel, both close the
            // activity.
            case VERSION_UPGRADE:
                UpgradeDialogFragment upgrade = new UpgradeDialogFragment();
                upgrade.setListener(this);
                upgrade.show(getFragmentManager(), "update_required_fragment");
                break;

            case FILE_NOT_FOUND:
                // Falls through to the default case with a more specific message.
                message = R.string.import_file_not_found;

            default:
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed, canceling import");
        // Cancel a running import before closing; finish then closes the importer.
        ImportManager importer = dataFragment.getImporter();

        if(importer != null) {
            importer.cancelImport();
        }

        finish();
    }

    @Override
    public void finish() {
        // Close any importer before leaving, since every exit here goes through this method.
        ImportManager importer = dataFragment.getImporter();

        if(importer != null) {
            importer.closeImporter();
        }

        if(isTaskRoot()) {
            // This activity is the root of a task: lock the app, then remove the task.
            lockEnabled = false;
            ((PKApplication)getApplicationContext()).lockApp(this, "import_task_closing");

            finishAndRemoveTask();
        }
        else {
            super.finish();
        }
    }

    /**
     * Opens the chosen URI on a background thread, hands the stream to a new importer, then
     * reports back on the main thread.
     */
    private class ImportTask extends AsyncTask<Void, Void, Integer> {
        private boolean wrongPassword;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Void... dontCare) {
            return doImport(dontCare);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        public ImportTask(boolean wrongPass) {
            wrongPassword = wrongPass;
        }

        // Returns a string resource describing the failure, or -1 on success
        protected Integer doImport(Void... dontCare) {
            try {
                // On success the stream stays open, handed to the importer created below.
                InputStream stream = getContentResolver().openInputStream(dataFragment.getFileUri());

                try {
                    // createImporter cancels and replaces any previous importer before the
                    // stream's type is checked.
                    dataFragment.createImporter().setInputStream(stream);
                }
                catch(UnrecognizedTypeException ex) {
                    Log.e(TAG, "Failed to import records: " + ex.toString());

                    // The stream is closed here on rejection; a failure to close is only logged.
                    try {
                        stream.close();
                    } catch(IOException closeEx) {
                        Log.e(TAG, "Failed to close stream: " + closeEx.toString());
                    }

                    return R.string.import_file_invalid;
                }
            }
            catch(FileNotFoundException e) {
                Throwable cause = e.getCause();
                // A permission denial arrives as a FileNotFoundException caused by ErrnoException
                // with EACCES; it gets its own result so showResult can ask for read permission.
                if(cause instanceof ErrnoException) {
                    int errnum = ((ErrnoException) cause).errno;

                    if(errnum == OsConstants.EACCES) {
                        Log.e(TAG, "No permissions for import");
                        return (R.string.import_no_permission);
                    }
                }

                Log.e(TAG, "File not found");
                return R.string.import_file_not_found;
            }

            return -1;
        }

        protected void showResult(Integer errorMsg) {
            // Ask for storage permission only when it is missing; if it is already granted, asking
            // again cannot help, so close with a toast.
            if(errorMsg == R.string.import_no_permission) {
                if (ContextCompat.checkSelfPermission(ImportActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    Log.e(TAG, "Failed to open file, no read permissions, requesting permissions");

                    // The answer comes back through onRequestPermissionsResult with request code
                    // 1.
                    ActivityCompat.requestPermissions(ImportActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
                else {
                    Log.e(TAG, "Failed to open file, read permissions granted, aborting import");

                    Toast toast = Toast.makeText(ImportActivity.this, R.string.import_no_permission, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                }
            }
            else if(errorMsg != -1) {
                Toast toast = Toast.makeText(ImportActivity.this, errorMsg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            }
            else {
                // Success: continue from the same state, now with an importer in place.
                advance(wrongPassword);
            }
        }
    }

    /**
     * Both dialog outcomes close the import.
     */
    @Override
    public void onUpgrade(DialogFragment dialog) {
        finish();
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        finish();
    }
}
