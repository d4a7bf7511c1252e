/*
 * Runs the cloud backup settings screen. It signs the user in to a Google account with the Drive
 * app-folder scope, keeps a GoogleApiClient connected while the screen is visible, and lets the
 * user turn backup on or off, force a backup, delete backup folders or restore one. Each flow
 * starts from a preference click. Restore and manage both go through requestSync and then
 * listBackupFiles, whose callbacks open a dialog; that dialog's listener methods in this class
 * carry the work on. Deleting, removing the account and download-and-restore run in AsyncTasks.
 * The shared apiClient and appFolder fields must be set up by onConnected before folders can be
 * listed, and backup status arrives by local broadcast only between onResume and onPause.
 */
package com.garrobex.passwordkeeper.backup;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.garrobex.data.RecordManager;
import com.garrobex.data.SettingsBackup;
import com.garrobex.passwordkeeper.AppMetadataJson;
import com.garrobex.passwordkeeper.CallbackPreferenceFragment;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.backup.BackupManager.BackupStatus;
import com.garrobex.passwordkeeper.upgrade.ManageBackupDialog;
import com.garrobex.passwordkeeper.upgrade.RemoveAccountDialog;
import com.garrobex.passwordkeeper.upgrade.RestoreFolderDialog;
import com.garrobex.passwordkeeper.upgrade.UpgradeDialogFragment;
import com.garrobex.passwordkeeper.importexport.ImportActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * <p>A preference fragment showing cloud backup preferences</p>
 */
public class CloudSetupFragment extends CallbackPreferenceFragment
        implements Preference.OnPreferenceClickListener,
        ManageBackupDialog.ManageBackupListener, RestoreFolderDialog.RestoreFolderListener,
        RemoveAccountDialog.RemoveAccountListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Log tag, also handed to BackupManager calls so their log lines carry this screen's label.
     */
    private final static String TAG = "CloudSetupFragment";

    // Activity request codes
    private static final int REQUEST_CODE_SIGN_IN = 1;
    /**
     * Request code for ImportActivity. When that activity returns, onActivityResult clears the
     * restore folder whatever result code it reports.
     */
    private static final int REQUEST_CODE_IMPORT = 2;
    private static final int REQUEST_CODE_RESOLUTION = 1;

    /**
     * Application context rather than the activity, so it stays valid across activity recreation.
     * startSignIn and onActivityResult cast it to PKApplication.
     */
    private Context context;
    private SharedPreferences prefs;
    /**
     * The filter and receiver are registered in onResume and unregistered in onPause, so status
     * broadcasts only update the screen while it is in the foreground.
     */
    private IntentFilter statusFilter;
    private BackupStatusReceiver statusReceiver;
    /**
     * Backup on/off checkbox. It is only set to checked after a successful sign-in, or put back
     * when turning off is cancelled or fails.
     */
    private CheckBoxPreference backupPref;
    /**
     * Stays null in wizard mode because pref_backup_settings is not loaded there. Code shared with
     * the restore flow therefore checks it before use, while manage-only paths can only be reached
     * after this preference was clicked.
     */
    private Preference manageBackupsPref;
    /**
     * Disabled together with manageBackupsPref while a Drive request is outstanding, so a second
     * sync or list cannot start. Every outcome path of those requests enables both again.
     */
    private Preference restorePref;
    /**
     * May be null when the loaded XML has no pref_backup_status entry; refreshBackupStatus and
     * onCreate check for that.
     */
    private Preference backupStatusPref;
    /**
     * Built by startSignIn or connectApiClient. It is set to null after a failed sign-in or a
     * completed revoke, so the next connect builds a new one.
     */
    private GoogleApiClient apiClient;
    /**
     * Drive app folder. It is assigned only when onConnected finds every needed API, and stays
     * null before that or after a wrecked connection.
     */
    private DriveFolder appFolder;
    /**
     * Shared by deleteBackups and downloadAndRestore. It is created and dismissed only on the UI
     * thread, through showProgress and hideProgress.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only by the presence of setupWizardArg in the arguments. It picks the shorter layout and
     * the wizard variants of the backup summary strings.
     */
    private boolean wizardMode = false;
    /**
     * Last known status. It is read from BackupManager in onCreate and onResume and replaced by
     * each status broadcast before refreshBackupStatus draws it.
     */
    private BackupStatus backupStatus = BackupStatus.BACKUP_OFF;

    /**
     * Argument key whose presence alone turns on wizard mode; its value is never read.
     */
    static public String setupWizardArg = "setup_wizard";

    /**
     * Outcome of restoreInBackground. onRestoreResult switches on it to choose a toast, the
     * upgrade dialog or the import screen.
     */
    enum RestoreResult { SUCCESS, FAILURE, VERSION_UPGRADE, IMPORT }


    // EditTextPreference listener to update its summary when the value changes.
    private SummaryChangeListener summaryListener = new SummaryChangeListener();



    /**
     * Returns true so the preference stores the new value. The cast to String suits only text
     * preferences such as the friendly-name EditTextPreference it is attached to.
     */
    private static class SummaryChangeListener implements Preference.OnPreferenceChangeListener
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            preference.setSummary((String) value);
            return true;
        }
    }

    /**
     * Loads the base preferences, appends the settings entries outside wizard mode and wires the
     * click listeners. It then reads the current backup status, prepares the broadcast receiver
     * and reattaches listeners to dialogs the system recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_backup);

        Bundle arguments = getArguments();

        if (arguments != null)
        {
            // Only the key is checked, so an argument bundle carrying setupWizardArg with any
            // value, even false, selects wizard mode.
            if (arguments.containsKey(setupWizardArg))
            {
                wizardMode = true;
            }
        }

        if  (!wizardMode)
        {
            // Appended after pref_backup, so pref_manage_backups and pref_backup_friendly_name
            // exist only in this branch; findPreference for them would return null in wizard mode.
            addPreferencesFromResource(R.xml.pref_backup_settings);
            manageBackupsPref = findPreference("pref_manage_backups");
            manageBackupsPref.setOnPreferenceClickListener(this);
        }

        context = getActivity().getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        backupPref = (CheckBoxPreference) findPreference("pref_backup");
        BackupManager.getFriendlyName(getActivity());
        restorePref = findPreference("pref_restore");

        // Dark theme defaults to off when the key has never been written.
        boolean darkTheme = prefs.getBoolean("pref_dark_theme", false);

        if (darkTheme)
        {
            Drawable icon = context.getDrawable(R.drawable.ic_pk_cloud_restore_white_24dp);
            // Drawable alpha runs from 0 to 255, so 127 draws the white restore icon at about half
            // opacity.
            icon.setAlpha(127);
            restorePref.setIcon(icon);
        }
        else
        {
            Drawable icon = context.getDrawable(R.drawable.ic_pk_cloud_restore_grey_24dp);
            restorePref.setIcon(icon);
        }

        restorePref.setOnPreferenceClickListener(this);

        if (wizardMode)
        {
            backupPref.setSummary(R.string.pref_backup_summary_wizard);
        }
        else
        {
            EditTextPreference friendlyNamePref =
                    (EditTextPreference) findPreference("pref_backup_friendly_name");
            // Shows the stored name at start; summaryListener keeps the summary in step with later
            // edits.
            friendlyNamePref.setSummary(friendlyNamePref.getText());
            friendlyNamePref.setOnPreferenceChangeListener(summaryListener);
        }

        backupPref.setOnPreferenceClickListener(this);

        backupStatusPref = findPreference("pref_backup_status");

        if (backupStatusPref != null)
        {
            backupStatusPref.setOnPreferenceClickListener(this);
        }

        // Initial status so refreshBackupStatus has a value before the first broadcast; onResume
        // reads it again.
        backupStatus = BackupManager.getBackupStatus(context);

        // register to listen for backup status broadcast
        statusReceiver = new BackupStatusReceiver();
        // Only local broadcasts with exactly this action reach BackupStatusReceiver.
        statusFilter = new IntentFilter("com.garrobex.passwordkeeper.BROADCAST");

        Intent intent = getActivity().getIntent();

        // Only the extra's presence is tested, not its value.
        if (intent != null &&
                intent.hasExtra("com.garrobex.passwordkeeper.EXTRA_RESOLVE_ERROR_NOTIFICATION"))
        {
            // Opened from the backup error notification, so cancel that notification
            BackupManager.cancelNotification(getActivity());
        }

        // Reattach listeners to dialogs recreated after a configuration change
        if (savedInstanceState != null)
        {
            // The tags looked up here must stay equal to those used in showTurnOffDialog,
            // ManageFilesCallback and RestoreFilesCallback, or a recreated dialog keeps no
            // listener.
            RemoveAccountDialog removeAccountDialog = (RemoveAccountDialog)
                    getFragmentManager().findFragmentByTag("turn_off_fragment");

            if (removeAccountDialog != null)
            {
                removeAccountDialog.setListener(this);
            }

            ManageBackupDialog manageBackupDialog = (ManageBackupDialog)
                    getFragmentManager().findFragmentByTag("manage_fragment");

            if (manageBackupDialog != null)
            {
                manageBackupDialog.setListener(this);
            }

            RestoreFolderDialog restoreFolderDialog = (RestoreFolderDialog)
                    getFragmentManager().findFragmentByTag("restore_fragment");

            if (restoreFolderDialog != null)
            {
                restoreFolderDialog.setListener(this);
            }
        }

    }


    /**
     * With keepFiles set or no known app folder, it only revokes access, without the removal
     * toast. Otherwise removeAccount deletes the remote backup first and revokes afterwards with
     * the toast.
     */
    @Override
    public void onTurnOff(DialogFragment dialog, boolean keepFiles)
    {
        if (keepFiles || (appFolder == null))
        {
            // Without a Drive folder the files can't be removed; they are also
            // kept when the user asked for that.
            revokeDriveAccess(false);
        }
        else
        {
            removeAccount();
        }
    }


    /**
     * The user's tap had already unchecked the box before the turn-off dialog appeared, so
     * cancelling puts it back to checked.
     */
    @Override
    public void onCancelled(DialogFragment dialog)
    {
        backupPref.setChecked(true);
    }


    /**
     * Called from the turn-off dialog. startSignIn disconnects the existing client before building
     * a new one.
     */
    @Override
    public void onFix(DialogFragment dialog)
    {
        startSignIn();
    }


    /**
     * Undoes the disabling done by requestSync, since no delete will run.
     */
    @Override
    public void onManageCancelled(DialogFragment dialog)
    {
        manageBackupsPref.setEnabled(true);
        restorePref.setEnabled(true);
    }


    /**
     * An empty selection starts no task, so the preferences are enabled again here. A non-empty
     * one leaves them disabled until deleteBackups reports its result.
     */
    @Override
    public void onDeleteConfirmed(DialogFragment dialog, ArrayList<String> selectedFolders)
    {
        if (selectedFolders.size() > 0)
        {
            deleteBackups(selectedFolders);
        }
        else
        {
            manageBackupsPref.setEnabled(true);
            restorePref.setEnabled(true);
        }
    }


    /**
     * The restore flow also runs in wizard mode, where manageBackupsPref is null, hence the check.
     */
    @Override
    public void onRestoreCancelled(DialogFragment dialog)
    {
        if (manageBackupsPref != null)
        {
            manageBackupsPref.setEnabled(true);
        }

        restorePref.setEnabled(true);
    }


    /**
     * The preferences stay disabled here; restoreBackup's failure path or downloadAndRestore's
     * result enables them again.
     */
    @Override
    public void onFolderChosen(DialogFragment dialog, DriveId driveId, String friendlyName)
    {
        restoreBackup(driveId, friendlyName);
    }


    /**
     * A CheckBoxPreference toggles itself before this listener runs, so isChecked already shows
     * the state the tap produced. Returning true marks every click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        String key = preference.getKey();

        if (key.equals("pref_backup"))
        {
            // The backup preference has been clicked.
            CheckBoxPreference backupCheckbox = (CheckBoxPreference) preference;

            // The associated preference is actually a CheckBoxPreference
            if (backupCheckbox.isChecked())
            {
                // This would be the intent of a user tap, but we want to
                // interpose a login before enabling the checkbox.
                backupCheckbox.setChecked(false);
                // The box becomes checked only in onActivityResult after a successful sign-in, so
                // a cancelled sign-in leaves backup off.
                startSignIn();
            }
            else
            {
                // The turn-off dialog needs a live connection; without one the box just stays
                // unchecked.
                if (apiClient!= null && apiClient.isConnected())
                {
                    // false means the connection is fine and the user asked to turn backup off.
                    showTurnOffDialog(false);
                }
            }
        }
        else if (key.equals("pref_backup_status"))
        {
            // Tapping the backup status forces a backup.
            BackupManager.scheduleBackup(getActivity(), true);
        }
        else if (key.equals("pref_restore"))
        {
            // false selects the restore flow, which ends in RestoreFilesCallback.
            requestSync(false);
        }
        else if (key.equals("pref_manage_backups"))
        {
            // true selects the manage flow, which ends in ManageFilesCallback.
            requestSync(true);
        }

        return true;
    }


    /**
     * wrecked tells the dialog whether this is a broken connection found by onConnected or a user
     * request. The tag is the one onCreate searches for after recreation.
     */
    private void showTurnOffDialog(boolean wrecked)
    {
        DialogFragment f = new RemoveAccountDialog();
        ((RemoveAccountDialog) f).setListener(this);
        ((RemoveAccountDialog) f).setState(wrecked, appFolder);
        f.show(getFragmentManager(), "turn_off_fragment");
    }


    /**
     * Returns without showing anything once the fragment is detached, since Drive and AsyncTask
     * callbacks can arrive after the user has left the screen.
     */
    public void showToast(String message)
    {
        Activity a = getActivity();

        if (a != null)
        {
            Toast t = Toast.makeText(a, message, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    /**
     * Deletes the remote backup on a worker thread and, only if that succeeds, clears the last
     * backup time and revokes Drive access. A failed deletion leaves backup enabled.
     */
    private void removeAccount()
    {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... args)
            {
                return removeAccountInBackground(args);
            }

            // Do any UI work after the result of the task
            @Override
            protected void onPostExecute(Boolean result)
            {
                reportResult(result);
            }

            protected void reportResult(Boolean result)
            {
                super.onPostExecute(result);

                // Success needs no UI here because revokeDriveAccess's callback updates the
                // screen; only failure is reported and the box rechecked.
                if (result == false)
                {
                    showToast(getString(R.string.account_removed_failed));
                    backupPref.setChecked(true);
                }
            }

            // Runs on the AsyncTask worker thread, so the BackupManager delete may block without
            // freezing the UI.
            protected Boolean removeAccountInBackground(Void... args)
            {
                Boolean result = false;

                if (BackupManager.deleteRemoteBackup(getActivity(),
                        apiClient, TAG))
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    // -1 is the value refreshBackupStatus treats as "never backed up", so the
                    // status summary drops the date.
                    editor.putLong("last_backup_time_long", -1L);
                    editor.apply();
                    result = true;
                    // Started only after the remote delete succeeded. true makes the revoke
                    // callback show the account_removed toast.
                    revokeDriveAccess(true);
                }

                return result;
            }
        };


        task.execute();
    }


    /**
     * Asks Google to revoke this app's access. On success, or assumed success, it stops scheduled
     * backups, resets the summary, drops the client and clears the stored account. report only
     * controls the confirmation toast.
     */
    private void revokeDriveAccess(boolean report)
    {

        Auth.GoogleSignInApi.revokeAccess(apiClient).setResultCallback(
                new ResultCallback<Status>()
                {
                    @Override
                    public void onResult(Status status)
                    {
                        boolean assumeSuccess = false;

                        // A failed revoke counts as done when the client lacks either the Drive or
                        // the sign-in API, since the disconnect and cleanup below are then still
                        // wanted.
                        if (status.isSuccess() == false && apiClient != null)
                        {
                            // Revoking failed.  If the client has lost its Drive or
                            // sign-in API anyway, treat the revoke as done.
                            if (apiClient.hasConnectedApi(Drive.API) == false ||
                                    apiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API) == false)
                            {
                                Log.e(TAG, "Treating revokeAccess as success");
                                assumeSuccess = true;
                            }
                        }

                        // A real failure leaves everything in place and rechecks the box, so the
                        // screen keeps showing backup as on.
                        if (status.isSuccess() == false && assumeSuccess == false)
                        {
                            Log.e(TAG, status.toString());
                            showToast(getString(R.string.account_removed_failed));
                            backupPref.setChecked(true);
                            return;
                        }

                        // Notify the user of deleted folders (unless the caller just
                        // cleared a wreck).
                        if (report)
                        {
                            showToast(getString(R.string.account_removed));
                        }

                        // Turning off scheduling first means no further backup is queued for the
                        // account being removed.
                        BackupManager.setBackupScheduled(context, false);

                        if (wizardMode)
                        {
                            backupPref.setSummary(R.string.pref_backup_summary_wizard);
                        }
                        else
                        {
                            backupPref.setSummary(R.string.pref_backup_summary);
                        }

                        // Disconnect and null together, so onResume will not reconnect, since
                        // has_google_account is also cleared below.
                        if (apiClient != null)
                        {
                            apiClient.disconnect();
                            apiClient = null;
                        }

                        // This local editor is named prefs and hides the field of the same name
                        // inside this callback.
                        SharedPreferences.Editor prefs =
                                PreferenceManager.getDefaultSharedPreferences(context).edit();
                        prefs.putBoolean("has_google_account", false);
                        prefs.putString("account_name", "");
                        prefs.apply();
                        backupPref.setChecked(false);
                    }
                });
    }


    /**
     * Reconnects only when an account is stored, registers for status broadcasts, redraws the
     * status and reloads the unmetered-only checkbox from storage, using the resource default when
     * the key is missing.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Make sure our API client is ready to go once focus returns to this view.
        boolean hasGoogleAccount = prefs.getBoolean("has_google_account", false);

        if (hasGoogleAccount)
        {
            // After a successful sign-in, onActivityResult has already stored has_google_account,
            // so this call connects the client startSignIn built. onConnected then sets appFolder.
            connectApiClient();
        }

        // Listen for backup status broadcasts
        LocalBroadcastManager.
                getInstance(context).
                registerReceiver(statusReceiver, statusFilter);

        // Re-read because broadcasts sent while paused were not received.
        backupStatus = BackupManager.getBackupStatus(context);
        refreshBackupStatus();

        // The entry can be absent from the loaded XML, hence the null check.
        CheckBoxPreference prefRequireNOMET =
                (CheckBoxPreference) findPreference("unmetered_only");

        if (prefRequireNOMET != null)
        {
            prefRequireNOMET.setChecked(prefs.getBoolean("unmetered_only",
                    getResources().getBoolean(R.bool.prefUnmeteredOnlyDefault)));
        }
    }

    /**
     * Mirrors onResume: disconnects a connected or connecting client and stops receiving status
     * broadcasts.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Disconnect the client while this screen is not visible
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting()))
        {
            apiClient.disconnect();
        }

        // Don't listen for backup broadcasts when we're not in the foreground
        LocalBroadcastManager
                .getInstance(context)
                .unregisterReceiver(statusReceiver);
    }


    /**
     * Builds a new client with the Drive and sign-in APIs and launches the Google sign-in
     * activity. The client is not connected here; onActivityResult records the account and
     * onResume connects.
     */
    private void startSignIn()
    {
        // In the case that we're mid-way through a different sign-in sequence,
        // reset the client now before trying again.
        if (apiClient != null)
        {
            apiClient.disconnect();
        }

        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                        requestEmail().
                        requestScopes(new Scope(Scopes.DRIVE_APPFOLDER)).
                        build();
        // Builds a new client even when one exists. The old one is only disconnected, so any
        // reference to it elsewhere is stale.
        apiClient = new GoogleApiClient.Builder(context).
                addApi(Drive.API).
                addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).
                addApi(Auth.GOOGLE_SIGN_IN_API,
                        signInOptions).
                build();

        ((PKApplication) context).setSuppressLockOnPause(true);

        // The lock-suppression flag set just above is cleared in onActivityResult when this
        // request code returns.
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);

        startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
    }


    /**
     * Reuses an existing client, such as the one from startSignIn, and builds one only when none
     * exists. SIGN_IN_MODE_OPTIONAL connects without forcing a sign-in screen. The outcome arrives
     * in onConnected or onConnectionFailed.
     */
    private void connectApiClient()
    {
        if (apiClient == null)
        {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                            requestEmail().
                            requestScopes(new Scope(Scopes.DRIVE_APPFOLDER)).
                            build();
            apiClient = new GoogleApiClient.Builder(context).
                    addApi(Drive.API).
                    addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions).
                    addScope(Drive.SCOPE_APPFOLDER).
                    addConnectionCallbacks(this).
                    addOnConnectionFailedListener(this).
                    build();
        }

        apiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }


    /**
     * Handles the sign-in result by storing or clearing the account. For the import request code
     * it clears the restore folder left by an IMPORT restore outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_SIGN_IN)
        {
            ((PKApplication) context).setSuppressLockOnPause(false);

            // The sign-in result is parsed from the returned intent whatever resultCode says.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

            if (result.isSuccess())
            {
                GoogleSignInAccount account = result.getSignInAccount();
                // The email is available because the sign-in options requested it; it becomes the
                // account name shown in the summary.
                String accountName = account.getEmail();

                SharedPreferences.Editor prefs =
                        PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefs.putBoolean("has_google_account", true);
                prefs.putString("account_name", accountName);
                prefs.apply();

                Log.i(TAG, "API client signed in.");

                backupPref.setChecked(true);

                // Only schedule a backup if we actually have some records
                if (RecordManager.getDefaultInstance().databaseExists())
                {
                    BackupManager.setBackupScheduled(context, true);
                }
            }
            else
            {
                Log.e(TAG, "API client signed in failed");
                // Nulling the client makes the next connectApiClient or startSignIn build a new
                // one.
                apiClient = null;
                Status status = result.getStatus();
                int statusCode = status.getStatusCode();
                Log.e(TAG, "getSignInIntent failed: " + status.getStatusMessage() + "(" + statusCode + ")");

                // Cancellation shows nothing; three known codes get their own message. Any other
                // code appears in the general message, so a status code of 7 shows the general
                // text with 7 in it.
                switch (statusCode)
                {
                    case CommonStatusCodes.CANCELED:
                    case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                    {
                        // No toast when the sign-in was cancelled
                        break;
                    }

                    case CommonStatusCodes.NETWORK_ERROR:
                    {
                        showToast(getString(R.string.cloud_backup_sign_in_network_failure));
                        break;
                    }

                    case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                    {
                        showToast(getString(R.string.cloud_backup_sign_in_failed));
                        break;
                    }

                    case CommonStatusCodes.INVALID_ACCOUNT:
                    {
                        showToast(getString(R.string.cloud_backup_sign_in_invalid_account));
                        break;
                    }

                    default:
                    {
                        showToast(String.format(
                                getString(R.string.cloud_backup_sign_in_failed_general),
                                statusCode));
                        break;
                    }
                }

                // A failed sign-in clears any stored account, so onResume will not try to
                // reconnect.
                SharedPreferences.Editor prefs =
                        PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefs.putBoolean("has_google_account", false);
                prefs.putString("account_name", "");
                prefs.apply();
                backupPref.setChecked(false);
            }
        }
        else if (requestCode == REQUEST_CODE_IMPORT)
        {
            // Delete restore folder if user bailed on import
            RecordManager.cleanupRestoreFolder(context);
        }
    }


    /**
     * Without a resolution, Play services shows its own error dialog for the code. Otherwise the
     * resolution screen is started from the activity, not this fragment.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        BackupManager.logConnectionResult(TAG, "onConnectionFailed", connectionResult);

        if (!connectionResult.hasResolution())
        {
            // If connection failed, and is not resolvable, show error dialog.
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionResult.getErrorCode(), 0).show();
        }
        else
        {
            // Start the resolution flow.
            try
            {
                connectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLUTION);
            }
            catch (IntentSender.SendIntentException e)
            {
                Log.e(TAG, "Exception while starting resolution activity", e);
            }
        }
    }


    /**
     * Checks the connection and both APIs. Any missing one shows the turn-off dialog in its
     * wrecked state with appFolder as it stands; otherwise it sets appFolder and shows the
     * signed-in account in the summary.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
        Log.i(TAG, "onConnected Called");

        boolean error = false;

        // The flags are collected rather than returned early, so every missing piece gets logged.
        if (apiClient.isConnected() == false)
        {
            Log.e(TAG, "onConnected - not connected");
            error = true;
        }

        if (apiClient.hasConnectedApi(Drive.API) == false)
        {
            // Drive access should have been granted.  Something odd happened.
            Log.e(TAG, "onConnected - no Drive API access");
            error = true;
        }

        if (apiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API) == false)
        {
            Log.e(TAG, "onConnected:NO Sign In API access");
            error = true;
        }

        // The wrecked flag and the current, possibly null, appFolder go to the dialog.
        if (error)
        {
            // Connected without the needed APIs; offer to turn off backup.
            showTurnOffDialog(true);
        }
        else
        {
            // This is the only place where appFolder is assigned, and listBackupFiles
            // uses it.
            appFolder = Drive.DriveApi.getAppFolder(apiClient);

            // If the connection was successful.
            String accountName = prefs.getString("account_name", "");
            // Filled from a wizard or normal format string, each with the stored account name as
            // its argument.
            String summary;

            if (wizardMode)
            {
                summary = String.format(
                        context.getString(R.string.pref_backup_summary_with_account_wizard),
                        accountName);
            }
            else
            {
                summary = String.format(
                        context.getString(R.string.pref_backup_summary_with_account),
                        accountName);
            }

            // The summary is set only on a full connection; revokeDriveAccess puts the
            // account-free text back.
            backupPref.setSummary(summary);
        }
    }


    /**
     * A suspension is only logged; appFolder and the summary stay as they were.
     */
    @Override
    public void onConnectionSuspended(int cause)
    {
        Log.i(TAG, "GoogleApiClient connection suspended");
    }


    // Update backup status preference to give a visual (and status message) on the current
    // health of the PK backup system.
    private void refreshBackupStatus()
    {
        // Does nothing when the layout has no status entry. Otherwise it sets the icon and a
        // summary that joins the status message with the last backup time when one is stored.
        if (backupStatusPref != null)
        {
            // Starting value for the switch, used if the status matches none of the cases.
            int statusMessage = R.string.backup_status_message_off;

            backupStatusPref.setIcon(BackupManager.getStatusIcon(context, backupStatus, true));

            switch (backupStatus )
            {
                case BACKUP_OFF:
                {
                    statusMessage = R.string.backup_status_message_off;
                    break;
                }
                case BACKUP_COMPLETE:
                {
                    statusMessage = R.string.backup_status_message_complete;
                    break;
                }
                case BACKUP_PENDING:
                {
                    statusMessage = R.string.backup_status_message_pending;
                    break;
                }
                case BACKUP_PROGRESS:
                {
                    statusMessage = R.string.backup_status_message_progress;
                    break;
                }
                case BACKUP_ERROR:
                {
                    statusMessage = R.string.backup_status_message_error;
                    break;
                }
            }

            // -1 is written by removeAccount and is also the default, so an unset key and a
            // removed account both show the message alone.
            Long lastBackupMillis = prefs.getLong("last_backup_time_long",
                    -1L);

            if (lastBackupMillis != -1L)
            {
                // The default pattern of the default locale. DateFormat.format accepts a Number,
                // so the Long is read as epoch milliseconds.
                SimpleDateFormat sdf = new SimpleDateFormat();
                String lastBackupDate = sdf.format(lastBackupMillis);

                String summary = String.format(
                        context.getString(R.string.pref_backup_status_summary),
                        getString(statusMessage),
                        lastBackupDate);

                backupStatusPref.setSummary(summary);
            }
            else
            {
                // Just show status message
                backupStatusPref.setSummary(statusMessage);
            }
        }
    }


    // Callback from the BackupManager when backup status has changed
    private class BackupStatusReceiver extends BroadcastReceiver
    {
        /**
         * LocalBroadcastManager delivers on the main thread, so the preference can be updated
         * directly here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            BackupStatus status = (BackupStatus) intent.getSerializableExtra(
                    "com.garrobex.passwordkeeper.STATUS");
            backupStatus = status;
            refreshBackupStatus();
        }
    }


    /**
     * Disables restore and manage while Drive syncs, then lists the app folder. Without a
     * connected client it does nothing, and the preferences stay enabled.
     */
    private void requestSync(boolean manage)
    {
        if (apiClient != null && apiClient.isConnected())
        {
            if (manageBackupsPref != null)
            {
                manageBackupsPref.setEnabled(false);
            }

            restorePref.setEnabled(false);

            Drive.DriveApi.requestSync(apiClient).
                    setResultCallback(
                    new ResultCallback<Status>()
                    {
                        @Override
                        public void onResult(Status status)
                        {
                            // Status code 1507 is the only non-success code that still goes on to
                            // list backups.
                            Status theStatus = status.getStatus();

                            if (theStatus.isSuccess())
                            {
                                listBackupFiles(manage);
                            }
                            else if (theStatus.getStatusCode() == 1507)
                            {
                                // Rate-limited by Drive; list the backups anyway.
                                listBackupFiles(manage);
                            }
                            else
                            {
                                // Every other failure is reported and both preferences are enabled
                                // again, since no list request follows.
                                reportStatusError(theStatus, "requestSync");
                                if (manageBackupsPref != null)
                                {
                                    manageBackupsPref.setEnabled(true);
                                }
                                restorePref.setEnabled(true);
                            }
                        }
                    }
            );
        }
    }


    /**
     * Turns the app folder listing into parallel lists of labels and titles for the delete dialog.
     * When there are no folders or the request failed, it enables the preferences again.
     */
    private class ManageFilesCallback implements ResultCallback<DriveApi.MetadataBufferResult>
    {
        @Override
        public void onResult(DriveApi.MetadataBufferResult result)
        {
            try
            {
                Status status = result.getStatus();

                if (status.isSuccess())
                {
                    // With a detached fragment, getFragmentManager and getString are not usable,
                    // so the listing is dropped; finally still releases the buffer.
                    Activity activity = getActivity();

                    if (activity == null)
                    {
                        // The user may have left the screen before Drive returned.
                        return;
                    }

                    // Remember all the backups so we can select the ones to delete.
                    ArrayList<DriveId> backupFolders = new ArrayList<>(  );
                    ArrayList<String> backupFriendlyNames = new ArrayList<>();
                    ArrayList<String> backupDescriptions = new ArrayList<>( );

                    MetadataBuffer metadatas = result.getMetadataBuffer();

                    // The buffer stays valid only until result.release in the finally block, so
                    // every needed value is copied into the lists inside this loop.
                    for (Metadata metadata : metadatas)
                    {
                        if (metadata.isTrashed() == false && metadata.isFolder())
                        {
                            // Keep all active, non-trashed, folders
                            backupFolders.add(metadata.getDriveId());
                            // The manage flow hands the dialog folder titles as names, while the
                            // restore flow uses descriptions.
                            backupFriendlyNames.add(metadata.getTitle());
                            String label = formatBackupLabel(activity, metadata);
                            backupDescriptions.add(label);
                        }
                    }

                    // The dialog is shown only when at least one non-trashed folder was found;
                    // this callback does not re-enable the preferences on that path, and the
                    // dialog listener does.
                    if (backupFolders.size() != 0)
                    {
                        ManageBackupDialog f = new ManageBackupDialog();
                        f.setListener(CloudSetupFragment.this);
                        f.setBackups(backupDescriptions, backupFriendlyNames);
                        f.show(
                                getFragmentManager(),
                                "manage_fragment");
                    }
                    else
                    {
                        // Let the user know there aren't any folders to delete
                        showToast(getString(R.string.manage_no_backup_folders));
                        // Both preferences are enabled again because no dialog will call back.
                        manageBackupsPref.setEnabled(true);
                        restorePref.setEnabled(true);
                    }
                }
                else
                {
                    reportStatusError(status, "getting backup files");
                    manageBackupsPref.setEnabled(true);
                    restorePref.setEnabled(true);
                }
            }
            finally
            {
                // In finally so the buffer is released on every path, including the early return
                // for a detached fragment.
                result.release();
            }
        }
    }


    /**
     * Lists the app folder's children and sends the result to the manage or restore callback.
     * appFolder must already be set by onConnected.
     */
    private void listBackupFiles(boolean manage)
    {
        // Request the existing backup folder list; the callbacks below handle the results.
        if (manage)
        {
            appFolder
                    .listChildren(apiClient)
                    .setResultCallback(new ManageFilesCallback());
        }
        else
        {
            appFolder
                    .listChildren(apiClient)
                    .setResultCallback(new RestoreFilesCallback());
        }
    }


    /**
     * Like ManageFilesCallback, but it also keeps each folder's DriveId so the chosen folder can
     * be opened, and uses descriptions as friendly names.
     */
    private class RestoreFilesCallback implements ResultCallback<DriveApi.MetadataBufferResult>
    {
        @Override
        public void onResult(DriveApi.MetadataBufferResult result)
        {
            try
            {
                Status status = result.getStatus();

                if (status.isSuccess())
                {
                    Activity activity = getActivity();

                    if (activity == null)
                    {
                        // The user may have left the screen before Drive returned.
                        return;
                    }

                    // Remember all the backups so the user can pick one to restore.
                    ArrayList<DriveId> backupFolders = new ArrayList<>();
                    ArrayList<String> backupDescriptions    = new ArrayList<>();
                    ArrayList<String> backupFriendlyNames = new ArrayList<>();

                    MetadataBuffer metadatas = result.getMetadataBuffer();

                    for (Metadata metadata : metadatas)
                    {
                        if (metadata.isTrashed() == false && metadata.isFolder())
                        {
                            // Keep all active, non-trashed, folders
                            backupFolders.add(metadata.getDriveId());
                            String label = formatBackupLabel(activity, metadata);
                            backupDescriptions.add(label);
                            // The description travels through the dialog to onFolderChosen, and
                            // restoreInBackground then adopts it as this device's friendly name.
                            backupFriendlyNames.add(metadata.getDescription());
                        }
                    }

                    if (backupFolders.size() != 0)
                    {
                        RestoreFolderDialog f = new RestoreFolderDialog();
                        f.setListener(CloudSetupFragment.this);
                        // The three lists share one order, so index i in each describes the same
                        // folder.
                        f.setFolders(backupDescriptions, backupFolders, backupFriendlyNames);
                        f.show(
                                getFragmentManager(),
                                "restore_fragment");
                    }
                    else
                    {
                        // Let the user know there aren't any folders to restore
                        showToast(getString(R.string.restore_no_backup_folders));

                        if (manageBackupsPref != null)
                        {
                            manageBackupsPref.setEnabled(true);
                        }

                        restorePref.setEnabled(true);
                    }
                }
                else
                {
                    reportStatusError(status, "getting backup files");
                    if (manageBackupsPref != null)
                    {
                        manageBackupsPref.setEnabled(true);
                    }
                    restorePref.setEnabled(true);
                }
            }
            finally
            {
                result.release();
            }
        }
    }


    /**
     * Shows a non-cancelable progress dialog and deletes each selected folder on a worker thread.
     * One toast reports overall success or failure, and both preferences are enabled again.
     */
    private void deleteBackups(final ArrayList<String> selectedFolders)
    {
        showProgress(R.string.cloud_backup_manage_progress);

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... args)
            {
                return deleteInBackground(args);
            }

            // Do any UI work after the result of the task
            @Override
            protected void onPostExecute(Boolean result)
            {
                reportResult(result);
            }

            protected void reportResult(Boolean result)
            {
                super.onPostExecute(result);

                // Dismissed before the toast so the message is not hidden behind the dialog.
                hideProgress();

                if (result)
                {
                    showToast(getString(R.string.cloud_backup_manage_progress_success));
                }
                else
                {
                    showToast(getString(R.string.cloud_backup_manage_progress_failure));
                }

                if (manageBackupsPref != null)
                {
                    manageBackupsPref.setEnabled(true);
                }

                restorePref.setEnabled(true);
            }

            // result starts true and is ANDed with each deletion. With three folders where the
            // second fails, true & false & true gives false, and all three deletions are still
            // attempted.
            protected Boolean deleteInBackground(Void... args)
            {
                boolean result = true;
                int folderCount = selectedFolders.size();

                if (folderCount > 0)
                {
                    for (int index = 0; index < folderCount; index++)
                    {
                        Log.e(TAG, "deleting: " + selectedFolders.get(index));
                        // Every folder is attempted, even after a failure
                        result &=
                            BackupManager.deleteBackupFolder(
                                    apiClient, TAG, selectedFolders.get(index));
                    }
                }

                return result;
            }
        };


        task.execute();
    }


    // Create restore string with folder description (friendly name), and timestamp.
    private String formatBackupLabel(Context context, Metadata metadata)
    {
        // Builds a two-line label: the folder description, with " *" when the folder title equals
        // this device's GUID, then the modified date in the default locale format.
        StringBuilder label = new StringBuilder();
        String deviceId = BackupManager.getDeviceGuid(context);
        String backupId = metadata.getTitle();
        label.append(metadata.getDescription());

        // The title holds the device GUID, so a folder named after this device shows as, for
        // example, "Phone *" on the first line.
        if (deviceId.equals(backupId))
        {
            // Flag current backup with asterisk
            label.append(" *");
        }

        label.append('\n');
        SimpleDateFormat sdf = new SimpleDateFormat();
        Date lastChanged = metadata.getModifiedDate();
        String backupDate = sdf.format(lastChanged);
        label.append(backupDate);

        return label.toString();
    }


    /**
     * Lists the files in the chosen backup folder. On success the buffer is handed to
     * downloadAndRestore, which releases it; on failure it is released here and the preferences
     * are enabled again.
     */
    private void restoreBackup(DriveId driveId, final String friendlyName)
    {
        // The activity is captured as context because the listing callback and the restore task
        // both use it after this method returns.
        final Context context = getActivity();

        if (context == null)
        {
            // If we're not in the resumed state, the Activity will be destroyed
            showToast(getString(R.string.cloud_backup_drive_restore_failure));
        }
        else
        {
            // Query the backup folder for all files that have been uploaded.
            DriveFolder f = driveId.asDriveFolder();
            f.listChildren(apiClient).setResultCallback(
                    new ResultCallback<DriveApi.MetadataBufferResult>()
                    {
                        @Override
                        public void onResult(DriveApi.MetadataBufferResult result)
                        {
                            Status status = result.getStatus();

                            if (!status.isSuccess())
                            {
                                reportStatusError(status, "list files in backup folder");
                                result.release();
                                if (manageBackupsPref != null)
                                {
                                    manageBackupsPref.setEnabled(true);
                                }
                                restorePref.setEnabled(true);
                                return;
                            }

                            // Ownership of result passes here; restoreInBackground releases it in
                            // its finally block.
                            downloadAndRestore(context, result, friendlyName);
                        }
                    });
        }
    }


    /**
     * Downloads every file of the chosen folder into the restore folder on a worker thread, checks
     * and applies the saved settings, then restores the records. onRestoreResult acts on the
     * outcome on the UI thread.
     */
    private void downloadAndRestore(
            final Context context,
            final DriveApi.MetadataBufferResult result,
            final String friendlyName)
    {
        showProgress(R.string.cloud_backup_drive_restore);

        AsyncTask<Void, Void, RestoreResult> task = new AsyncTask<Void, Void, RestoreResult>()
        {
            // Set only when opening a Drive file fails. Other failures leave it null, so
            // reportStatusError shows the no-resolution message instead.
            private com.google.android.gms.common.api.Status failureStatus;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected RestoreResult doInBackground(Void... args)
            {
                return restoreInBackground(args);
            }

            // Do any UI work after the result of the task
            @Override
            protected void onPostExecute(RestoreResult result)
            {
                onRestoreResult(result);
            }

            // Hides progress and enables the preferences again first, so every outcome leaves the
            // screen usable.
            protected void onRestoreResult(RestoreResult result)
            {
                super.onPostExecute(result);

                hideProgress();

                if (manageBackupsPref != null)
                {
                    manageBackupsPref.setEnabled(true);
                }

                restorePref.setEnabled(true);

                switch (result)
                {
                    case SUCCESS:
                    {
                        // The restore folder is removed after success, failure and version
                        // upgrade. Only IMPORT keeps it for ImportActivity, and onActivityResult
                        // clears it when that activity returns.
                        RecordManager.cleanupRestoreFolder(context);

                        showToast(getString(R.string.cloud_backup_drive_restore_success));

                        // The same base-class notification that triggerCallback sends.
                        notifyCallback();

                        break;
                    }

                    case FAILURE:
                    {
                        RecordManager.cleanupRestoreFolder(context);

                        reportStatusError(failureStatus, "folder download");

                        break;
                    }

                    case VERSION_UPGRADE:
                    {
                        // Version we are restoring is from the future, let the user know
                        // about upgrading
                        RecordManager.cleanupRestoreFolder(context);

                        DialogFragment f = new UpgradeDialogFragment();
                        f.show(
                                getFragmentManager(),
                                "update_required_fragment");
                        break;
                    }

                    // The downloaded files remain in the restore folder for ImportActivity to
                    // read; the cloud_restore extra marks where they came from.
                    case IMPORT:
                    {
                        // Go to the import activity
                        Activity activity = getActivity();

                        if (activity != null)
                        {
                            Intent intent = new Intent(activity, ImportActivity.class);
                            intent.putExtra("cloud_restore", true);

                            startActivityForResult(intent, REQUEST_CODE_IMPORT);
                        }

                        break;
                    }
                }
            }


            // Returns FAILURE on any failed download, IMPORT when a local database already exists,
            // FAILURE when the folder fails validation, and VERSION_UPGRADE for an unknown
            // settings revision. Otherwise it applies the settings and returns the result of the
            // record restore.
            protected RestoreResult restoreInBackground(Void ... args)
            {
                RestoreResult restoreResult = RestoreResult.FAILURE;

                try
                {
                    // Files are downloaded one after another with blocking calls, which is allowed
                    // because this runs on the worker thread.
                    MetadataBuffer metadatas = result.getMetadataBuffer();

                    for (Metadata metadata : metadatas)
                    {
                        // Download every non-trashed file in the backup folder
                        if (metadata.isTrashed() == false)
                        {
                            if (downloadFile(metadata) == false)
                            {
                                Log.e(TAG, "Restore failed, cleaning up files");
                                // Returning from inside the try still runs finally, so the buffer
                                // is released. The partial files are deleted later by the FAILURE
                                // branch of onRestoreResult.
                                return RestoreResult.FAILURE;
                            }
                        }
                    }
                }
                finally
                {
                    result.release();
                }

                // Don't trash an existing database
                RecordManager recordManager = RecordManager.getDefaultInstance();

                // Checked before validation and settings, so an existing database is never
                // overwritten and the user is sent to import instead.
                if (recordManager.databaseExists())
                {
                    return RestoreResult.IMPORT;
                }

                // Make sure the restore folder has valid PK content
                if (!RecordManager.verifyRestoreFolder(context))
                {
                    // Restore folder content didn't pass validation, return failure
                    return RestoreResult.FAILURE;
                }

                // Take over the friendly name of the restored backup
                BackupManager.setFriendlyName(context, friendlyName);

                // Must place the preferences on disk first
                AppMetadataJson metadataJson = new AppMetadataJson();
                Log.d(TAG, "Restoring preferences file");
                // -1: no version recorded
                metadataJson.setRevision(-1);

                // A failed settings read is only logged. If it leaves the revision at -1, the
                // check below treats the data as unversioned and the restore continues.
                if ( !SettingsBackup.restoreSettings(context, metadataJson) )
                {
                    Log.e(TAG, "settings attemptRestore failed - error reading settings");
                }

                // Only version 1 data, or data without a version, can be restored
                if ((!(metadataJson.getRevision() == 1)) &&
                        (!(metadataJson.getRevision() == -1)) )
                {
                    // Any revision other than 1 or -1 ends here, so data saved with revision 2
                    // yields VERSION_UPGRADE and the upgrade dialog.
                    Log.e(TAG, "attemptRestore failed - data from newer PK version");
                    restoreResult = RestoreResult.VERSION_UPGRADE;
                }
                else
                {
                    // Good data in restore dir, apply the restored settings
                    ((PKApplication)context.getApplicationContext()).
                            saveSettingsState(metadataJson);

                    // Do the restore now that settings are in place
                    restoreResult = RecordManager.restoreBackup(context) ? RestoreResult.SUCCESS : RestoreResult.FAILURE;
                }

                // FAILURE unless the record restore succeeded or the version check chose
                // VERSION_UPGRADE.
                return restoreResult;
            }


            // Must not be called on the UI thread.
            private boolean downloadFile(Metadata metadata)
            {
                // Stays false unless the whole file was copied. A failed open also records
                // failureStatus for the error toast.
                boolean result = false;
                Log.d(TAG, "downloading file: " + metadata.getTitle() +
                        ", description" + metadata.getDescription());

                // await blocks until Drive opens the file, so this must run off the UI thread.
                DriveApi.DriveContentsResult contentsResult = metadata.getDriveId().asDriveFile().
                        open(apiClient, DriveFile.MODE_READ_ONLY, null).
                        await();

                com.google.android.gms.common.api.Status status = contentsResult.getStatus();

                if (status.isSuccess())
                {
                    InputStream inputStream = contentsResult.getDriveContents().getInputStream();

                    try
                    {
                        // A null restore file means there is nowhere to write; the method returns
                        // false and the restore stops.
                        File restoreFile = RecordManager.getRestoreFile(context, metadata.getTitle());

                        if (restoreFile != null)
                        {
                            FileOutputStream fileOutputStream =
                                    new FileOutputStream(restoreFile);
                            // A one-byte buffer is always filled completely by a read that doesn't
                            // return -1, so writing the whole buffer never writes stale bytes; a
                            // larger buffer would need write(buffer, 0, n).
                            byte[] buffer = new byte[1];

                            try
                            {
                                while (inputStream.read(buffer) != -1)
                                {
                                    fileOutputStream.write(buffer);
                                }
                            }
                            finally
                            {
                                // Closed in finally so a failed read still releases the file
                                // handle before the IOException reaches the outer catch.
                                fileOutputStream.close();
                            }

                            result = true;
                        }
                    }
                    catch (IOException e)
                    {
                        // An IOException leaves result false, so restoreInBackground stops with
                        // FAILURE.
                        e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            // The Drive input stream is closed on every path once the open
                            // succeeded.
                            inputStream.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    failureStatus = status;
                    BackupManager.logStatusResult(TAG, "openFile", status);
                }

                return result;
            }
        };


        task.execute();
    }


    /**
     * Shows no toast when cancelled, a specific message for three known codes, and a general
     * message with the code otherwise. A null status, as from a restore failure with no recorded
     * Drive error, gets the no-resolution message.
     */
    private void reportStatusError(Status status, String invokerstring)
    {
        if (status != null)
        {
            int statusCode = status.getStatusCode();
            BackupManager.logStatusResult(TAG, invokerstring, status);

            switch (statusCode)
            {
                case CommonStatusCodes.CANCELED:
                case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                {
                    // No toast when the operation was cancelled
                    break;
                }

                case CommonStatusCodes.NETWORK_ERROR:
                {
                    showToast(getString(R.string.cloud_restore_sign_in_network_failure));
                    break;
                }

                case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                {
                    showToast(getString(R.string.cloud_restore_sign_in_failed));
                    break;
                }

                case CommonStatusCodes.INVALID_ACCOUNT:
                {
                    showToast(getString(R.string.cloud_restore_sign_in_invalid_account));
                    break;
                }

                default:
                {
                    showToast(String.format(
                            getString(R.string.cloud_restore_sign_in_failed_general),
                            statusCode));
                    break;
                }
            }
        }
        else
        {
            showToast(String.format(
                    getString(R.string.cloud_restore_failed_no_resolution)));
        }
    }


    /**
     * Posted to the UI thread because it may be called from any thread. It does nothing when the
     * fragment is detached or no dialog is showing.
     */
    private void hideProgress()
    {
        // Post to the UI thread this must be hidden on
        Activity activity = getActivity();

        if (activity != null)
        {
            activity.runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Checks isShowing so a second call, or a dialog already gone with its
                            // activity, is ignored.
                            if (progressDialog != null && progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }
                        }
                    });
        }
    }


    /**
     * Posts creation to the UI thread. The dialog is indeterminate and cannot be cancelled, so the
     * user cannot dismiss it while the task runs; hideProgress closes it.
     */
    private void showProgress(
            final int progressStringId)
    {
        // Post to the UI thread this must be shown on
        getActivity().runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Activity activity = getActivity();

                        if (activity != null)
                        {
                            progressDialog =
                                    ProgressDialog.show(
                                            activity,
                                            null,
                                            getString(progressStringId),
                                            true);
                            progressDialog.setCancelable(false);
                        }
                    }
                });
    }


    /**
     * Lets the hosting code ask for the same base-class notification that a successful restore
     * sends.
     */
    @Override
    public void triggerCallback()
    {
        notifyCallback();
    }

}
