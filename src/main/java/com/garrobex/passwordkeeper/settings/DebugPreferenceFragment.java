/*
 * Debug settings screen that shows diagnostic values and offers two debug actions. onCreate loads
 * the preference layout and keeps the preferences whose summaries change. Each resume asks the
 * record manager for the field and subfield counts; the answers are filled in when
 * onRecordManagerResponse is called back, and a closed message is shown if the request throws.
 * Resume also shows the scrypt version, the backup storage size and the number of pending
 * scheduled jobs. Clicks either start or stop a simulated cloud sync service, or refresh and log
 * the pending jobs and cancel them all on the fifth click.
 */
package com.garrobex.passwordkeeper.settings;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.garrobex.data.RecordManager;
import com.garrobex.data.SubfieldLoadException;
import com.garrobex.passwordkeeper.DummyCloudSyncService;
import com.garrobex.passwordkeeper.R;

import java.util.List;

/**
 * Acts as its own click listener and record manager listener, so the callbacks below work on the
 * preference fields set in onCreate.
 */
public class DebugPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, RecordManager.RecordManagerListener {

    private Preference   fieldsPref;
    private Preference   subFieldsPref;
    private Preference   scryptPref;
    private Preference   backupJobsPref;
    /**
     * Counts clicks on the backup jobs preference for as long as this fragment lives; nothing
     * resets it.
     */
    private int          clickCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be loaded first, or findPreference cannot return any of the keys looked
        // up below.
        addPreferencesFromResource(R.xml.pref_debug);
        Preference cloudSyncSim = findPreference("pref_cloud_sync_simulation");
        cloudSyncSim.setOnPreferenceClickListener(this);

        fieldsPref = findPreference("pref_num_fields");
        subFieldsPref = findPreference("pref_num_sub_fields");
        scryptPref = findPreference("pref_scrypt_version");

        backupJobsPref = findPreference("pref_backup_jobs");
        backupJobsPref.setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both count requests pass this fragment as the listener, and their results come back
        // through onRecordManagerResponse. Until then, each summary shows the counting text.
        RecordManager recordManager = RecordManager.getInstance(getActivity());

        // request meta data stats, set status fields as pending
        recordManager.getNumFields(this);
        fieldsPref.setSummary(getResources().getString(R.string.records_counting));

        recordManager.getNumSubFields(this);
        subFieldsPref.setSummary(getResources().getString(R.string.records_counting));

        // Appending an empty string turns the returned version into its text form.
        scryptPref.setSummary(recordManager.getScryptVersion() + "");

        // Calculate the size of the backup files and display the values
        Activity activity = getActivity();
        Preference backupSizePref = findPreference("pref_backup_size");
        if (backupSizePref != null && activity != null) {
            long size = recordManager.getStorageSize(activity);
            // Converts bytes to decimal megabytes, and integer division drops the remainder; for
            // example, 2,500,000 bytes gives 2.
            int sizeMb = ((int)size) / (1000 * 1000);
            // The summary format receives both the whole megabyte figure and the exact byte count.
            backupSizePref.setSummary(String.format(getString(R.string.pref_backup_size_summary), sizeMb, size));
        }

        // Find the number of pending backup jobs
        if (activity != null) {
            // Counts every job still pending for this app in the system job scheduler, not only
            // backup jobs.
            JobScheduler jobScheduler = (JobScheduler)(activity.getSystemService(Context.JOB_SCHEDULER_SERVICE));
            List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            backupJobsPref.setSummary(String.format(getString(R.string.pref_backup_jobs_summary), jobs.size()));
        }
    }

    @Override
    public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation operation, Object response) {
        boolean handled = true;

        // Only the two count operations are handled. Any other operation returns false, so the
        // caller knows the response was not used here.
        switch (operation) {
            case GET_NUM_FIELDS:
                fieldsPref.setSummary(((Integer) response).toString());
                break;
            case GET_NUM_SUB_FIELDS:
                subFieldsPref.setSummary(((Integer) response).toString());
                break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public boolean onRecordManagerAsyncException(RecordManager.RecordManagerListener.RecordManagerOperation operation, Throwable exception) {
        // Both branches log; they only differ in whether the failure came from loading subfields.
        if (exception instanceof SubfieldLoadException) {
            Log.e("DebugPreference", "Caught exception from async request! RecordManager database is closed. - " + exception.toString());
        } else {
            Log.e("DebugPreference", "Caught exception from async request! Unknown exception thrown. - " + exception.toString());
        }

        // fieldsPref is null until onCreate has run, so this check keeps an early failure from
        // touching the summaries. When it is set, both summaries show the closed message in place
        // of the counting text.
        if (fieldsPref != null) {
            fieldsPref.setSummary(getResources().getString(R.string.record_manager_closed));
            subFieldsPref.setSummary(getResources().getString(R.string.record_manager_closed));
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        Activity activity = getActivity();

        // Clicks are ignored while no activity is attached, because starting services and reaching
        // the job scheduler both need one.
        if (activity != null) {
            if (key.equals("pref_cloud_sync_simulation")) {
                // The cast expects the cloud sync preference to be a checkbox. Its checked state
                // already reflects this click, so checking starts the dummy service and unchecking
                // stops it.
                CheckBoxPreference cloudSyncSim = (CheckBoxPreference) preference;
                if (cloudSyncSim.isChecked()) {
                    activity.startService(new Intent(activity, DummyCloudSyncService.class));
                } else {
                    activity.stopService(new Intent(activity, DummyCloudSyncService.class));
                }
            } else if (key.equals("pref_backup_jobs")) {
                // Update the job count
                JobScheduler jobScheduler = (JobScheduler)(activity.getSystemService(Context.JOB_SCHEDULER_SERVICE));
                // The summary is refreshed on each click, so it can change between resumes as jobs
                // run or get scheduled.
                List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
                backupJobsPref.setSummary(String.format(getString(R.string.pref_backup_jobs_summary), jobs.size()));

                // Display the pending jobs on logcat
                for (JobInfo jobInfo : jobs) {
                    Log.d("DebugPreference", jobInfo.toString());
                }

                // On the fifth click, cancel all the pending jobs
                clickCount++;
                // Only the fifth click cancels every pending job and shows a centered toast.
                // Because the counter keeps rising, clicks after that only refresh the count and
                // log the jobs.
                if (clickCount == 5) {
                    jobScheduler.cancelAll();
                    Toast toast = Toast.makeText(activity, getString(R.string.pref_backup_jobs_cleared), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }

        // Every click is reported as handled, even when no activity was attached and nothing
        // happened.
        return true;
    }

}
