/*
 * Runs the cloud backup settings screen: turning backup on or off, showing backup status,
 * restoring a backup and deleting backups. Checking the backup box starts a sign-in flow (request
 * 2), and a successful result attaches the backup document provider on a single-thread executor
 * before the UI is updated on the main thread. Unchecking it shows a turn-off dialog that runs the
 * disable task. The restore and manage choosers (requests 3 and 4) open restore dialogs whose
 * callbacks end in confirming a restore, deleting backups or re-enabling the two preferences.
 * backupStatus is read in onCreate and onResume and updated by a local broadcast receiver
 * registered only while the fragment is resumed. After rotation, dialog fragments found by tag are
 * reconnected to this fragment.
 */
package com.garrobex.passwordkeeper.backupv2;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.arch.backup.BackupDocuments;
import com.garrobex.passwordkeeper.MainActivity;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.util.PKUtil;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackupSettingsFragment extends BaseBackupFragment implements Preference.OnPreferenceClickListener,
        TurnOffFragment.Listener, RestoreOptionsFragment.Callback, RestoreBaseFragment.Listener,
        RestoreSourceFragment.Callback, ConfirmRestoreFragment.Listener {
    /**
     * A single thread runs the attach step, DisableDriveTask and DeleteBackupsTask one after
     * another in the order they are submitted.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private ProgressDialog progressDialog;
    private CheckBoxPreference backupV2Pref;
    private BackupPreferenceListener preferenceListener = new BackupPreferenceListener();
    private VaultStatusReceiver statusReceiver;
    private IntentFilter statusFilter;
    /**
     * Replaced in onCreate by the stored status; onResume keeps the previous value so it can spot
     * a change into the error state.
     */
    private BackupHelper.BackupStatus backupStatus = BackupHelper.BackupStatus.BACKUP_OFF;
    private SharedPreferences prefs;
    private Preference backupStatusPref;
    /**
     * The application context, set in onCreate; background work and receivers use it, so they do
     * not depend on the activity still being attached.
     */
    private Context context;
    private Preference restorePref;
    private Preference manageBackupsPref;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 2 is the sign-in started by the backup checkbox or by onEnableDriveConfirmed; on
        // success the progress dialog stays up until the posted runnable below dismisses it.
        if (requestCode == 2) {
            if (resultCode != Activity.RESULT_OK) {
                dismissProgress();
            }
            // Say we're done with the backup flow
            ((PKApplication)context.getApplicationContext()).setSuppressLockOnPause(false);

            if (resultCode != Activity.RESULT_OK) {
                // Sign-in failure result codes
                switch (resultCode) {
                    case 3400:
                        showMessage(R.string.cloud_backup_sign_in_network_failure);
                        break;
                    case 3401:
                        showMessage(R.string.cloud_backup_sign_in_invalid_account);
                        break;
                    case 3402:
                        showMessage(R.string.cloud_backup_sign_in_failed);
                        break;
                    default:
                        break;
                }
            } else {
                // BackupDocuments.attach runs on the executor thread, and its result is posted to
                // the main looper because the dismiss, checkbox and message updates change the UI.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContentResolver resolver = context.getContentResolver();
                        // The extra is added to the sign-in result intent before that intent is
                        // handed to attach.
                        data.putExtra("com.garrobex.arch.backup.storage.drive.extra.EXTRA_SIGN_OUT_ON_DEACTIVATE", true);
                        final boolean attached = BackupDocuments.attach(resolver, "com.garrobex.passwordkeeper.backup", data);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                // The backup state is cleared before syncBackupCheckbox reads the
                                // provider type; a failed attach shows a message, and a successful
                                // one notifies the change.
                                BackupHelper.clearBackupState(context);
                                syncBackupCheckbox();
                                if (!attached) {
                                    showMessage(R.string.backup_setup_failed_snack);
                                } else {
                                    BackupHelper.notifyBackupChanged(context);
                                }
                            }
                        });
                    }
                });
            }
        } else if (requestCode == 3) {
            // Requests 3 and 4 come from the restore and manage choosers started in
            // onPreferenceClick; only an OK result opens the matching restore dialog.
            if (resultCode == Activity.RESULT_OK) {
                showRestoreDialog(false);
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                showRestoreDialog(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context appContext = getActivity();
        // BackupHelper.initBackup runs with the activity before super.onCreate and before any
        // preference is looked up.
        BackupHelper.initBackup(appContext);
        super.onCreate(savedInstanceState);

        // Add 'general' preferences, defined in the XML file
        addPreferencesFromResource(R.xml.pref_backup);
        manageBackupsPref = findPreference("pref_manage_backups");
        manageBackupsPref.setOnPreferenceClickListener(this);

        setTitle(R.string.pref_header_backup);
        context = appContext.getApplicationContext();

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        backupV2Pref = (CheckBoxPreference)findPreference("pref_backup_v2");

        restorePref = findPreference("pref_restore");
        restorePref.setOnPreferenceClickListener(this);

        EditTextPreference friendlyPref = (EditTextPreference)findPreference("pref_backup_friendly_name");
        // The summary shows the stored name from the start; BackupPreferenceListener keeps it
        // current after edits.
        friendlyPref.setSummary(friendlyPref.getText());
        friendlyPref.setOnPreferenceChangeListener(preferenceListener);
        backupV2Pref.setOnPreferenceChangeListener(preferenceListener);

        backupStatusPref = findPreference("pref_backup_status");
        backupStatusPref.setOnPreferenceClickListener(this);
        Preference unmeteredPref = findPreference("unmetered_only");
        unmeteredPref.setOnPreferenceClickListener(this);
        // This first status read lets onCreate show the error dialog at once, and it becomes
        // oldStatus at the first onResume.
        backupStatus = BackupHelper.getBackupStatus(context);

        statusReceiver = new VaultStatusReceiver();
        statusFilter = new IntentFilter("com.garrobex.security.vault.BROADCAST");

        Intent intent = getActivity().getIntent();
        // The extra marks a launch from the error notification, and BackupHelper.resolveError is
        // then called with the activity.
        if (intent != null && intent.hasExtra("com.garrobex.security.vault.EXTRA_RESOLVE_ERROR_NOTIFICATION")) {
            // We were launched from the error notification, so try to resolve the error.
            BackupHelper.resolveError(getActivity());
        }

        // See if we want to show the 'turn off' dialog because there is a backup error.
        if (backupStatus == BackupHelper.BackupStatus.BACKUP_ERROR) {
            // In error mode the turn-off dialog appears when the screen opens; showTurnOffDialog
            // drops the request if the dialog is already showing, as after a rotation.
            showTurnOffDialog(true);
        }
        // Maintain connections on rotate
        if (savedInstanceState != null) {
            // Dialog fragments rebuilt by the framework after rotation are new instances without
            // their listeners, so each one found by tag is reconnected to this fragment.
            TurnOffFragment turnOffFrag = (TurnOffFragment)getFragmentManager().findFragmentByTag("turn_off_fragment");
            if (turnOffFrag != null) {
                turnOffFrag.setListener(this);
            }
            // Both restore dialogs share one tag, so check which one was restored
            Fragment restoreFrag = getFragmentManager().findFragmentByTag("restore_fragment");
            if (restoreFrag instanceof RestoreOptionsFragment) {
                RestoreOptionsFragment restoreOptionsFrag = (RestoreOptionsFragment)restoreFrag;
                restoreOptionsFrag.setListener(this);
                restoreOptionsFrag.setCallback(this);
            }

            if (restoreFrag instanceof RestoreSourceFragment) {
                RestoreSourceFragment restoreSourceFrag = (RestoreSourceFragment)restoreFrag;
                restoreSourceFrag.setListener(this);
                restoreSourceFrag.setCallback(this);
            }

            ConfirmRestoreFragment confirmRestoreFragment = (ConfirmRestoreFragment)getFragmentManager().findFragmentByTag("confirm_restore_fragment");
            if (confirmRestoreFragment != null) {
                confirmRestoreFragment.setListener(BackupSettingsFragment.this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause; a status change missed
        // while paused is read again by getBackupStatus in onResume.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String prefKey = preference.getKey();
        // Every click is reported as handled by returning true; choosers use request codes 3 and
        // 4, and toggling unmetered_only only notifies BackupHelper of the change.
        if (prefKey.equals("pref_backup_status")) {
            BackupHelper.openBackupStatus(context);
        } else if (prefKey.equals("pref_restore")) {
            BackupHelper.startChooser(getActivity(), this, 3);
        } else if (prefKey.equals("pref_manage_backups")) {
            BackupHelper.startChooser(getActivity(), this, 4);
        } else if (prefKey.equals("unmetered_only")) {
            BackupHelper.notifyBackupChanged(context);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, statusFilter);
        BackupHelper.BackupStatus oldStatus = backupStatus;
        backupStatus = BackupHelper.getBackupStatus(context);
        // Discover if we've switched into an error state with this vault create/init
        if ((oldStatus == BackupHelper.BackupStatus.BACKUP_UNKNOWN) && (backupStatus == BackupHelper.BackupStatus.BACKUP_ERROR)) {
            showTurnOffDialog(true);
        }
        updateStatusPreference();
        updateUnmeteredPreference();
    }

    @Override
    public void onTurnOffDismissed() {
        // Nothing to do.
    }

    @Override
    public void onEnableDriveConfirmed(DialogFragment dialog) {
        // Same sequence as checking the box: progress, lock suppression, then sign-in with request
        // code 2.
        showProgress(R.string.cloud_backup_drive_enable);
        // Say we're starting the backup flow
        ((PKApplication)getActivity().getApplicationContext()).setSuppressLockOnPause(true);
        BackupHelper.startSignIn(getActivity(), this, 2);
    }

    @Override
    public void onDisableConfirmed(DialogFragment dialog, boolean isError) {
        // User has chosen to turn off backup.
        new DisableDriveTask(this, context.getApplicationContext()).executeOnExecutor(executor, !isError);
    }

    public void syncBackupCheckbox() {
        // Called from posted runnables and task callbacks that can finish after the fragment is
        // detached, so it does nothing unless the fragment is added.
        if (!isAdded()) {
            return;
        }
        Uri backupUri = BackupDocuments.getBackupUri("com.garrobex.passwordkeeper.backup");
        String providerType = context.getContentResolver().getType(backupUri);
        // No provider type unchecks the box and the Drive type checks it; any other type leaves
        // the box as it is.
        if (providerType == null) {
            backupV2Pref.setChecked(false);
        } else if (providerType.equals("vnd.blackberry.backup.storage/google.drive")) {
            backupV2Pref.setChecked(true);
        }
        updateUnmeteredPreference();
    }

    public void updateUnmeteredPreference() {
        TwoStatePreference unmeteredPref = (TwoStatePreference)findPreference("unmetered_only");
        int status = BackupHelper.getNetworkPolicy(context);
        // The unmetered option can be changed only when the network policy is 1; its checked state
        // always comes from the stored preference, with the resource default when unset.
        if (status == 1) {
            unmeteredPref.setEnabled(true);
        } else {
            unmeteredPref.setEnabled(false);
        }
        unmeteredPref.setChecked(prefs.getBoolean("unmetered_only", getResources().getBoolean(R.bool.prefBackupUnmeteredOnlyDefault)));
    }

    @Override
    public void onRestoreDismissed(DialogFragment dialog) {}

    // Called when the restore option selection dialog is cancelled
    @Override
    public void onRestoreCancelled(DialogFragment dialog) {
        Log.d("BackupSettingsFragment", "Restore cancelled");
        if (manageBackupsPref != null) {
            manageBackupsPref.setEnabled(true);
        }
        restorePref.setEnabled(true);
    }

    @Override
    public void onRestoreSelected(DialogFragment dialog, BackupEntry entry) {
        // The confirm dialog reports no cancel, so the list's flow ends here.
        if (manageBackupsPref != null) {
            manageBackupsPref.setEnabled(true);
        }
        restorePref.setEnabled(true);
        ConfirmRestoreFragment frag = new ConfirmRestoreFragment();
        frag.setListener(BackupSettingsFragment.this);
        frag.setEntry(entry);
        frag.show(getFragmentManager(), "confirm_restore_fragment");
    }

    @Override
    public void performRestore(BackupEntry entry) {
        showProgress(R.string.cloud_backup_drive_restore);
        // On completion the progress dialog is closed, and if the fragment still has an activity,
        // a fresh main task is started and the current task is finished and removed.
        BackupStore.RestoreCallback restoreCb = new BackupStore.RestoreCallback() {
            @Override
            public void onRestoreComplete(String newID, String type, BackupHelper.BackupStatus status) {
                dismissProgress();
                Activity activity = getActivity();
                if (activity != null) {
                    // Restart the app's main task after the restore.
                    startActivity(createMainActivityIntent(activity));
                    activity.finishAndRemoveTask();
                }
            }
        };
        BackupHelper.restoreBackup(context, entry, restoreCb);
    }

    /**
     * The launcher action and category with FLAG_ACTIVITY_NEW_TASK open MainActivity in a new
     * task, which outlives the task removed after a restore.
     */
    private static Intent createMainActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Runs on the UI thread and does nothing when the fragment has no activity or no dialog is
     * showing.
     */
    private void dismissProgress() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    private void showProgress(final int messageId) {
        // The outer getActivity must be non-null when this is called; the inner check covers a
        // detach before the runnable runs. Each call replaces progressDialog with a new
        // non-cancelable dialog.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    progressDialog = ProgressDialog.show(activity, null, getString(messageId), true);
                    progressDialog.setCancelable(false);
                }
            }
        });
    }

    private void updateStatusPreference() {
        if (backupStatusPref != null) {
            Drawable icon = BackupHelper.getStatusIcon(context, backupStatus, true);
            backupStatusPref.setIcon(icon);
            // -1 marks that no backup time is stored and gives a summary of the status text alone;
            // with a stored time, the status text and the time in the default SimpleDateFormat
            // pattern fill the summary format.
            Long lastBackupTime = prefs.getLong("last_backup_time_long", -1L);
            String statusText = BackupHelper.getStatusText(context, backupStatus);
            String summary;
            if (lastBackupTime != -1L) {
                DateFormat format = new SimpleDateFormat();
                String timeText = format.format(lastBackupTime);
                summary = String.format(context.getString(R.string.pref_backup_status_summary), statusText, timeText);
                backupStatusPref.setSummary(summary);
            } else {
                summary = statusText;
                backupStatusPref.setSummary(summary);
            }
        }
        if (restorePref != null) {
            Drawable icon = BackupHelper.getDriveIcon(context);
            // The Drive icon is tinted with the light and dark vault tint colours before it is set
            // on the restore preference.
            PKUtil.tintDrawable(context, icon, R.color.vault_icon_tint_light, R.color.vault_icon_tint_dark);
            restorePref.setIcon(icon);
        }
    }

    private class DisableDriveTask extends BackupAsyncTask {
        /**
         * The weak reference lets onPostExecute skip the checkbox sync once the fragment has been
         * collected.
         */
        private WeakReference<BackupSettingsFragment> fragmentRef;

        DisableDriveTask(BackupSettingsFragment frag, Context context) {
            super(context);
            fragmentRef = new WeakReference<>(frag);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress is shown on the UI thread before the background work starts and dismissed
            // in onPostExecute.
            showProgress(R.string.cloud_backup_drive_disable);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dismissProgress();
            BackupSettingsFragment frag = fragmentRef.get();
            if (frag != null) {
                frag.syncBackupCheckbox();
            }
        }
    }

    @Override
    public void onManageBackupsSelected(DialogFragment dialog, List<BackupEntry> entries) {
        // A non-empty selection is deleted on the executor, and the task re-enables the
        // preferences when it is done; an empty one re-enables them at once.
        if (entries.size() > 0) {
            new DeleteBackupsTask().executeOnExecutor(executor, entries);
        } else {
            if (manageBackupsPref != null) {
                manageBackupsPref.setEnabled(true);
            }
            restorePref.setEnabled(true);
        }
    }

    @Override
    public void onNoBackupsFound(DialogFragment dialog) {
        Log.d("BackupSettingsFragment", "No restore options");
        if (manageBackupsPref != null) {
            manageBackupsPref.setEnabled(true);
        }
        restorePref.setEnabled(true);
        showMessage(R.string.no_backups_found);
    }

    private class DeleteBackupsTask extends AsyncTask<List<BackupEntry>, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            showProgress(R.string.cloud_backup_manage_progress);
        }

        @Override
        protected Boolean doInBackground(List<BackupEntry>... params) {
            // Only the first list passed to executeOnExecutor is read; each entry is deleted by
            // its id, one after another on the executor thread.
            for (BackupEntry entry: params[0]) {
                BackupStore.get(context).delete(entry.id);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgress();
            if (result) {
                showMessage(R.string.cloud_backup_manage_progress_success);
            } else {
                showMessage(R.string.cloud_backup_manage_progress_failure);
            }
            // Re-enables the preferences whatever the result, ending the manage flow that
            // showRestoreDialog began.
            if (manageBackupsPref != null) {
                manageBackupsPref.setEnabled(true);
            }
            restorePref.setEnabled(true);
        }
    }

    private class VaultStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh status once complete
            BackupHelper.BackupStatus status = (BackupHelper.BackupStatus)intent.getSerializableExtra("com.garrobex.security.vault.STATUS");
            backupStatus = status;
            updateStatusPreference();
        }
    }

    private class BackupPreferenceListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String prefKey = preference.getKey();
            if (prefKey.equals("pref_backup_v2")) {
                if (preference instanceof CheckBoxPreference) {
                    CheckBoxPreference checkPref = (CheckBoxPreference) preference;
                    boolean checked = (Boolean) newValue;
                    // A value equal to the current state is accepted with no action.
                    if (checkPref.isChecked() == checked) {
                        return true;
                    }
                    if (checked) {
                        showProgress(R.string.cloud_backup_drive_enable);
                        // Say we're starting the backup flow
                        ((PKApplication)getActivity().getApplicationContext()).setSuppressLockOnPause(true);
                        BackupHelper.startSignIn(getActivity(), BackupSettingsFragment.this, 2);
                    } else {
                        showTurnOffDialog(false);
                    }
                    // Returning false keeps the box unchanged for now; syncBackupCheckbox sets the
                    // real state later, after the attach step or DisableDriveTask.
                    return false;
                }
            } else if (prefKey.equals("pref_backup_friendly_name")) {
                // The summary follows the new name; returning true lets the preference store it.
                preference.setSummary((String) newValue);
            }
            return true;
        }
    }

    private void showTurnOffDialog(boolean isError) {
        // A turn-off dialog that already exists under the tag means one is showing, and the new
        // request is dropped.
        TurnOffFragment frag = (TurnOffFragment)getFragmentManager().findFragmentByTag("turn_off_fragment");
        if (frag != null) {
            Log.d("BackupSettingsFragment", "Turn off dialog already shown");
            // drop event
            return;
        }

        frag = new TurnOffFragment();
        frag.setListener(BackupSettingsFragment.this);
        if (isError) {
            frag.setErrorMode();
        }
        frag.show(getFragmentManager(), "turn_off_fragment");
    }

    private void showRestoreDialog(boolean fromManage) {
        // Both choosers stay disabled until a restore or manage callback re-enables them, so only
        // one flow runs at a time.
        if (manageBackupsPref != null) {
            manageBackupsPref.setEnabled(false);
        }
        restorePref.setEnabled(false);

        // fromManage is true only for request 4, which gets RestoreOptionsFragment; request 3 gets
        // RestoreSourceFragment.
        if (!fromManage) {
            RestoreSourceFragment fragment = new RestoreSourceFragment();
            fragment.setListener(BackupSettingsFragment.this);
            fragment.setCallback(BackupSettingsFragment.this);
            fragment.show(getFragmentManager(), "restore_fragment");
        } else {
            RestoreOptionsFragment fragment = new RestoreOptionsFragment();
            fragment.setListener(BackupSettingsFragment.this);
            fragment.setCallback(BackupSettingsFragment.this);
            fragment.show(getFragmentManager(), "restore_fragment");
        }
    }
}
