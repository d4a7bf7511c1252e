/*
 * Builds the app's settings screens: a header list loaded from a resource and trimmed for the
 * device, plus one preference fragment per section, each name checked against a fixed list before
 * the fragment may be shown. The activity picks its theme from pref_dark_theme and blocks
 * screenshots. It restarts the lock timer on every touch. While in the foreground it opens the
 * lock screen when a database-locked broadcast arrives, or when the database exists but is closed.
 * One shared static listener writes each bound preference's summary from its value and starts
 * follow-up work for the lock and clipboard timeouts. Each fragment inflates its XML in onCreate
 * and reloads stored values in onResume, and record counts and times arrive later through
 * RecordManager callbacks.
 */
package com.garrobex.passwordkeeper.settings;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.garrobex.data.RecordManager;
import com.garrobex.data.SubfieldLoadException;
import com.garrobex.passwordkeeper.MainActivity;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.RecordDefaults;
import com.garrobex.passwordkeeper.SessionCallbacks;
import com.garrobex.passwordkeeper.backup.CloudSetupFragment;
import com.garrobex.passwordkeeper.component.PKColorPreference;
import com.garrobex.passwordkeeper.fingerprint.EnableFingerprintActivity;
import com.garrobex.passwordkeeper.fingerprint.FingerprintStore;
import com.garrobex.passwordkeeper.formfill.PKAccessibilityService;
import com.garrobex.passwordkeeper.upgrade.AccessibilityDialog;
import com.garrobex.passwordkeeper.upgrade.SecuritySettingsDialog;
import com.garrobex.passwordkeeper.upgrade.SettingsDialog;
import com.garrobex.passwordkeeper.util.LockPolicy;
import com.garrobex.passwordkeeper.util.PKUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Implements SessionCallbacks with empty bodies, so the activity reacts to the session only
 * through its lock-timeout and broadcast handling.
 */
public class SettingsActivity extends PreferenceActivity implements RecordDefaults, SessionCallbacks {

    /**
     * Shared log tag, also used by the static nested fragments below because they cannot reach an
     * instance field.
     */
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /** Listens for changes to preference values and updates the UI summary value */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new SummaryChangeListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: PreferenceActivity sets up its content here, and getListView below
        // relies on it.
        super.onCreate(savedInstanceState);

        // Preventing screenshots of the PK
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Display back button in action bar
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the applied theme has no action bar, so the up button is
        // only requested when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ListView lv = getListView();
        // Reads the same key and false default as onApplyThemeResource, so the divider colour
        // always matches the chosen theme.
        boolean themeDark = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_dark_theme", false);
        if (themeDark) {
            lv.setDivider(new ColorDrawable(getResources().getColor(R.color.divider_color_dark)));
        } else {
            lv.setDivider(new ColorDrawable(getResources().getColor(R.color.divider_color_light)));
        }
        // The height is in pixels, not density-independent units.
        lv.setDividerHeight(3);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resId, boolean first) {
        // Called while the activity's theme is set up, before onCreate's body runs. The passed
        // resId is ignored and super is not called, so one of the two app styles is applied,
        // forced over the base. Because it is read only here, a change to pref_dark_theme shows
        // only after the activity is recreated.
        boolean themeDark = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_dark_theme", false);
        if (themeDark) {
            theme.applyStyle(R.style.PKTheme_Dark, true);
        } else {
            theme.applyStyle(R.style.PKTheme_Light, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow just finishes this screen and does not navigate to a parent. super still
        // runs, and its result is returned for every item.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Lists every fragment class this activity may show when a fragment name arrives through
        // its launch extras; any other name, null included, yields false and is refused. A new
        // settings fragment must be added here, or opening its header fails.
        return
                GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
                FormFillPreferenceFragment.class.getName().equals(fragmentName) ||
                CopiedTextPreferenceFragment.class.getName().equals(fragmentName) ||
                LockPreferenceFragment.class.getName().equals(fragmentName) ||
                SecurityPreferenceFragment.class.getName().equals(fragmentName) ||
                RandomPreferenceFragment.class.getName().equals(fragmentName) ||
                ImportExportPreferenceFragment.class.getName().equals(fragmentName) ||
                AboutPreferenceFragment.class.getName().equals(fragmentName) ||
                DebugPreferenceFragment.class.getName().equals(fragmentName) ||
                CloudSetupFragment.class.getName().equals(fragmentName);
    }

    /**
     * No session work is needed on this screen, so both callbacks are left empty.
     */
    @Override
    public void onComplete() { }
    @Override
    public void onTimeout() { }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The cast assumes the app's Application class is PKApplication; any touch or key press
        // restarts the idle lock countdown, so time spent in settings counts as activity.
        PKApplication application = (PKApplication) getApplicationContext();
        application.rescheduleLockTimeout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so lock broadcasts are handled only while this
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dbLockedReceiver);
    }

    private BroadcastReceiver dbLockedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only opens the lock screen on top; this activity is not finished and is still there
            // after unlocking.
            if (intent.getAction().equals("com.garrobex.passwordkeeper.dblocked")) {
                Log.e(TAG, "DB locked, showing lock screen");
                startActivity(PKUtil.createLockIntent(context));
            }
        }
    };

    @Override
    public void onResume() {
        // Runs on every return to the foreground, so a lock that happened while away is caught
        // even though the receiver was not registered then.
        super.onResume();

        // listen for database lock broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(dbLockedReceiver,
                new IntentFilter("com.garrobex.passwordkeeper.dblocked"));

        // check if a database exists
        RecordManager mRecordManager = RecordManager.getInstance(this);
        // With no database there is nothing to configure, so the screen closes. With a database
        // that is closed, the lock screen is shown so the user must unlock before changing
        // settings.
        if (!mRecordManager.databaseExists()) {
            finish();
        } else if (!mRecordManager.isOpen()) {
            startActivity(PKUtil.createLockIntent(this));
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Masks out the screen-size bits and compares the size class, so two panes are used only
        // on xlarge screens; large, normal and small screens show one list at a time.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers come from pref_headers and are then pruned for this device before being shown.
        loadHeadersFromResource(R.xml.pref_headers, target);

        // Walks from the end so that removing a header does not shift entries still to be visited;
        // a forward loop would skip the item after each removal.
        for (int i = target.size() - 1; i >= 0; i--) {
            Header header = target.get(i);
            // The cloud header stays only when Google services are available and the lock policy
            // does not restrict cloud backup.
            if (header.id == R.id.pref_header_cloud_fake) {
                // remove cloud setup header if backups disabled state is true
                if (PKUtil.isGoogleServicesDisabled(this) || LockPolicy.isCloudBackupRestricted()) {
                    target.remove(header);
                }
            } else if (header.id == R.id.pref_header_cloud_no_fake) {
                // This header variant is removed unconditionally.
                target.remove(header);
            } else if (header.id == R.id.pref_header_support) {
                // remove standard support screen header if backups disabled state is true
                if (PKUtil.isGoogleServicesDisabled(this)) {
                    target.remove(header);
                }
            } else if (header.id == R.id.pref_header_support_fake) {
                // remove fake support screen header if we are not on a bb device
                if (!PKUtil.isBlackBerry()) {
                    target.remove(header);
                }
            }
        }

    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static class SummaryChangeListener implements Preference.OnPreferenceChangeListener {
        /**
         * Stateless, so the single static instance is shared by every fragment that binds a
         * summary. It always returns true, so every change is accepted and stored.
         */
        @Override
        public boolean onPreferenceChange(final Preference preference, Object value) {
            // value must be non-null; the forced update from bindSummaryWithDefault always passes
            // a String, so toString gives the string itself.
            String newValueString = value.toString();
            String key = preference.getKey();
            Context context = preference.getContext();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value not among the entry values, and the
                // summary is then cleared to null. For example, a stored "7" with no matching
                // entry leaves the summary blank.
                int index = listPreference.findIndexOfValue(newValueString);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (key.equals("pref_last_export_time")) {
                // The incoming value is ignored for this key; the time comes from the companion
                // long key pref_last_export_time_long, where -1 means no export has happened and
                // selects the "none" text.
                long ts = PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_last_export_time_long", -1);
                if (ts == -1) {
                    preference.setSummary(context.getString(R.string.pref_last_export_time_none));
                } else {
                    String formattedTimestamp = PKUtil.formatDefaultDateTime(ts);
                    preference.setSummary(formattedTimestamp);
                }
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(newValueString);

            }

            // Posting defers the reschedule until this method has returned and the framework has
            // stored the new value, so the reschedule runs after the new timeout is saved.
            if (key.equals("pref_lock_on_timeout")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PKApplication application = (PKApplication) preference.getContext().getApplicationContext();
                        application.rescheduleLockTimeout();
                    }
                });
            } else if (key.equals("pref_clear_clipboard_timeout")) {
                // Both the new and stored values are parsed as ints, so a non-numeric entry value
                // throws NumberFormatException.
                int newTimeout = Integer.parseInt(newValueString);
                // The stored value is still the old one, because this listener runs before the
                // save. When bindSummary calls in with the stored value, both match and nothing is
                // cleared. Picking "60" over a stored "30" gives 60 != 30, so the clipboard is
                // cleared with reason "timeout".
                String prevTimeoutString = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("pref_clear_clipboard_timeout", context.getResources().
                                getString(R.string.pref_clear_clipboard_timeout_default));
                int prevTimeout = Integer.parseInt(prevTimeoutString);
                if (newTimeout != prevTimeout) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            PKApplication application = (PKApplication) preference.getContext().getApplicationContext();
                            application.clearClipboard("timeout");
                        }
                    });
                }
            }

            // Returning true lets the preference store the new value.
            return true;
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryChangeListener
     */
    private static void bindSummary(Preference preference) {
        // With an empty default, an unset key shows an empty summary for plain preferences, or
        // null for a list whose entry values do not include "".
        bindSummaryWithDefault(preference, "");
    }
    /**
     * Preference binder that specifies a default value to use for the summary.
     *
     * @see #bindSummary(Preference)
     */
    private static void bindSummaryWithDefault(Preference preference, String defaultValue) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        // Force updating the summary
        summaryChangeListener.onPreferenceChange(preference,
            PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), defaultValue));
    }

    /**
     * This fragment represents the 'General' section of
     * the settings screen
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener, RecordManager.RecordManagerListener {

        /**
         * Set in onResume and read by both RecordManager callbacks, which rely on onResume having
         * run before any reply arrives.
         */
        private Preference mNumRecordsPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be inflated before any findPreference call below, which would
            // otherwise return null.
            addPreferencesFromResource(R.xml.pref_general);

            // Binding coloring preferences actions
            PKColorPreference preference = (PKColorPreference) findPreference("pref_password_colour");
            // Each colour preference is handed the fragment manager. The casts throw
            // ClassCastException if the XML declares these keys with another type.
            preference.setFragmentManager(getFragmentManager());
            preference = (PKColorPreference) findPreference("pref_note_colour");
            preference.setFragmentManager(getFragmentManager());
            preference = (PKColorPreference) findPreference("pref_list_colour");
            preference.setFragmentManager(getFragmentManager());

            // Remove lock screen theming option preference if remote config does not support
            Context context = getActivity();
            PKApplication application = (PKApplication) context.getApplicationContext();
            // The lock screen theming option is removed from the root screen when the remote
            // config flag named by firebase_config_holiday_lists is false.
            if (!application.getRemoteConfig().getBoolean(context.getString(R.string.firebase_config_holiday_lists))) {
                Preference themingPref = findPreference("pref_lock_screen_theming");
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                preferenceScreen.removePreference(themingPref);
            }

            bindSummary(findPreference("pref_open_website_in"));
            // A dark theme click restarts the whole task, because the theme is only read when an
            // activity is created.
            findPreference("pref_dark_theme").setOnPreferenceClickListener(this);
        }


        @Override
        public void onResume() {
            super.onResume();

            // Get the number of records
            RecordManager mRecordManager = RecordManager.getInstance(getActivity());
            // Looked up again on each resume. If the XML has no such key, no count is requested
            // and the callbacks never touch the field.
            mNumRecordsPref = findPreference("pref_num_records");
            if (mNumRecordsPref != null) {
                // Asynchronous: the count comes back through onRecordManagerResponse with this
                // fragment as listener, and the "counting" text fills the summary until then.
                mRecordManager.getNumRecords(this);
                mNumRecordsPref.setSummary(getResources().getString(R.string.records_counting));
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Set show password checkbox
            boolean showPassword = pref.getBoolean("pref_show_password", getResources().getBoolean(R.bool.prefShowPasswordDefault));
            ((CheckBoxPreference) findPreference("pref_show_password")).setChecked(showPassword);

            // Set confirm delete checkbox
            boolean confirmDelete = pref.getBoolean("pref_confirm_delete", getResources().getBoolean(R.bool.prefConfirmDeleteDefault));
            ((CheckBoxPreference) findPreference("pref_confirm_delete")).setChecked(confirmDelete);

            // Colours are stored as ints, with resource integers as defaults when unset, and
            // pushed into each colour preference.
            int passwordColor = pref.getInt("pref_password_colour", getResources().getInteger(R.integer.default_password_colour));
            PKColorPreference preference = (PKColorPreference) findPreference("pref_password_colour");
            preference.setColour(passwordColor);

            int noteColor = pref.getInt("pref_note_colour", getResources().getInteger(R.integer.default_note_colour));
            preference = (PKColorPreference) findPreference("pref_note_colour");
            preference.setColour(noteColor);

            int listColor = pref.getInt("pref_list_colour", getResources().getInteger(R.integer.default_list_colour));
            preference = (PKColorPreference) findPreference("pref_list_colour");
            preference.setColour(listColor);

        }

        @Override
        public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation op, Object result) {
            // Returns true only for operations this fragment asked for; anything else is reported
            // unhandled with false.
            boolean ret = true;

            switch (op) {
                case GET_NUM_RECORDS:
                    // For GET_NUM_RECORDS the result is an Integer, so the cast holds for that
                    // case.
                    mNumRecordsPref.setSummary(((Integer) result).toString());
                    break;
                default:
                    ret = false;
                    break;
            }

            return ret;
        }


        @Override
        public boolean onRecordManagerAsyncException(RecordManager.RecordManagerListener.RecordManagerOperation op, Throwable ex) {
            // The two branches differ only in the logged message; either way the summary then
            // shows the "closed" text for any failed operation.
            if (ex instanceof SubfieldLoadException) {
                Log.e(TAG, "Caught exception from async request! RecordManager database is closed. - " + ex.toString());
            } else {
                Log.e(TAG, "Caught exception from async request! Unknown exception thrown. - " + ex.toString());
            }
            // Runs for every failure, replacing the "counting" placeholder so it does not stay on
            // screen.
            mNumRecordsPref.setSummary(getResources().getString(R.string.record_manager_closed));
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // getActivity is null once the fragment is detached; the click is then ignored but
            // still reported as handled.
            Activity context = getActivity();
            if (context != null) {
                if (preference.getKey().equals("pref_dark_theme")) {
                    // Relaunches through MainActivity with the settings action and
                    // EXTRA_SHOW_FRAGMENT naming this fragment. CLEAR_TASK with NEW_TASK wipes the
                    // task, so each activity is rebuilt under the new theme, and NO_ANIMATION
                    // hides the switch.
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setAction(getString(R.string.actionSettings));
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GeneralPreferenceFragment.class.getName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // Removes the old task so the user cannot navigate back to screens still drawn
                    // with the previous theme.
                    context.finishAndRemoveTask();
                }
            }
            return true;
        }
    }

    public static class FormFillPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, AccessibilityDialog.AccessibilityListener {

        /**
         * Set when the user leaves for accessibility settings; true when the encryption check
         * returned true then, or when no activity was attached. Cleared only after the secure
         * startup dialog is shown.
         */
        private boolean mPendFdeCheck;

        /**
         * True once the user chose to open accessibility settings from the dialog; paired with
         * mPendFdeCheck in onResume.
         */
        private boolean mOpenedAutofill;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_form_fill);
            findPreference("pref_form_fill").setOnPreferenceClickListener(this);

            // After recreation, the fragment manager may restore the accessibility dialog; it is
            // found by the tag used when showing it and wired back to this fragment.
            if (savedInstanceState != null) {
                AccessibilityDialog dialog = (AccessibilityDialog) getFragmentManager().findFragmentByTag("accessibility_fragment");
                if (dialog != null) {
                    dialog.setListener(this);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            CheckBoxPreference formFillPreference = (CheckBoxPreference) findPreference("pref_form_fill");
            if (formFillPreference != null) {
                // The checkbox shows whether the accessibility service is running, not a stored
                // value, so it is refreshed on each resume.
                formFillPreference.setChecked(PKAccessibilityService.isServiceActive());

                // Disable the checkbox and show the returned summary when one is given
                int resId = PKUtil.getAutofillSummaryResId(getActivity());
                // -1 means no restriction; any other id disables and unchecks the checkbox and
                // shows that string as the reason.
                if (resId != -1) {
                    formFillPreference.setEnabled(false);
                    formFillPreference.setChecked(false);
                    formFillPreference.setSummary(resId);
                }
            }

            // After returning from the accessibility settings, show the secure startup dialog if needed
            if (mOpenedAutofill && mPendFdeCheck) {
                Activity activity = getActivity();
                boolean needDecryption = PKUtil.isDeviceEncryptionRequired(activity);
                if (!needDecryption) {
                    new SecuritySettingsDialog().show(getFragmentManager(), "secure_startup_fragment");
                    mOpenedAutofill = false;
                    mPendFdeCheck = false;
                }
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals("pref_form_fill")) {
                // Ask to enable auto fill
                AccessibilityDialog dialog = new AccessibilityDialog();
                dialog.setListener(this);
                dialog.show(getFragmentManager(), "accessibility_fragment");
            }
            return true;
        }

        @Override
        public void onOpenSettings(DialogFragment dialog) {
            // Remember the encryption state so onResume can decide whether to show the dialog
            Activity activity = getActivity();
            // A missing activity counts as encryption required, so the check still happens on
            // return.
            mPendFdeCheck = (activity == null) || PKUtil.isDeviceEncryptionRequired(activity);
            mOpenedAutofill = true;
        }

        @Override
        public void onDismissed(DialogFragment dialog) {
            // On dismissal, update the preference toggle to show the current accessibility status
            CheckBoxPreference formFillPreference = (CheckBoxPreference) findPreference("pref_form_fill");
            if (formFillPreference != null) {
                // Undoes the toggle made by the click when the service state did not change.
                formFillPreference.setChecked(PKAccessibilityService.isServiceActive());
            }
        }
    }

    public static class CopiedTextPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_copied_text);
            // Sets the enabled state from the inflated checkbox right away, before onResume
            // reloads stored values.
            updateClipboardPrefsEnabled();
            // bindSummary also calls the listener with the stored timeout; the values match, so no
            // clipboard clear is triggered here.
            bindSummary(findPreference("pref_clear_clipboard_timeout"));
            findPreference("pref_allow_clipboard_copy").setOnPreferenceClickListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Set clipboard copy checkbox
            boolean allowClipboardCopy = pref.
                    getBoolean("pref_allow_clipboard_copy", getResources().getBoolean(R.bool.prefClipboardCopyDefault));
            ((CheckBoxPreference) findPreference("pref_allow_clipboard_copy")).setChecked(allowClipboardCopy);

            // Setting the clear clipboard on lock pref
            boolean clearClipboardOnLock = pref.getBoolean("pref_clear_clipboard_on_lock",
                    getResources().getBoolean(R.bool.prefClearClipboardOnLockDefault));
            CheckBoxPreference clearClipboardOnLockPref = (CheckBoxPreference) findPreference("pref_clear_clipboard_on_lock");
            clearClipboardOnLockPref.setChecked(clearClipboardOnLock);

            // Set clear clipboard timeout
            String value = pref.getString("pref_clear_clipboard_timeout",
                    getString(R.string.pref_clear_clipboard_timeout_default));

            // The clear-on-lock and timeout options only matter while copying is allowed, so both
            // follow that checkbox.
            clearClipboardOnLockPref.setEnabled(allowClipboardCopy);

            ListPreference listPreference = (ListPreference) findPreference("pref_clear_clipboard_timeout");
            int index = listPreference.findIndexOfValue(value);
            // An unknown stored value leaves the list's value unchanged and, below, gives a null
            // summary.
            if (index != -1) {
                listPreference.setValueIndex(index);
            }

            CharSequence summary = index >= 0 ? listPreference.getEntries()[index] : null;
            listPreference.setSummary(summary);
            listPreference.setEnabled(allowClipboardCopy);
        }

        /** Enables the clipboard timeout and clear-on-lock prefs only while copying is allowed */
        private void updateClipboardPrefsEnabled() {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference("pref_allow_clipboard_copy");
            ListPreference listPreference = (ListPreference) findPreference("pref_clear_clipboard_timeout");
            // Click listeners run after the checkbox has toggled, so isChecked already holds the
            // new state when called from onPreferenceClick.
            listPreference.setEnabled(checkBoxPref.isChecked());
            CheckBoxPreference clearOnLockPref = (CheckBoxPreference) findPreference("pref_clear_clipboard_on_lock");
            clearOnLockPref.setEnabled(checkBoxPref.isChecked());
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final String key = preference.getKey();
            if (key.equals("pref_allow_clipboard_copy")) {
                updateClipboardPrefsEnabled();
            }
            return true;
        }
    }

    public static class LockPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_lock);
            // Binding makes each timeout change run the listener, which also reschedules the app's
            // lock timer.
            bindSummary(findPreference("pref_lock_on_timeout"));
        }

        @Override
        public void onResume() {
            super.onResume();

            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Setup lock on minimize checkbox
            CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("pref_lock_on_minimize");
            boolean forceOnMinimize = LockPolicy.isForceLockWhenMinimized();
            // A policy that forces locking on minimize shows the checkbox checked, disabled and
            // marked restricted; without it, the checkbox follows LockPolicy's current value.
            checkBox.setEnabled(!forceOnMinimize);
            if (forceOnMinimize) {
                checkBox.setSummary(R.string.restriction_setting_locked);
                checkBox.setChecked(true);
            } else {
                checkBox.setSummary(null);
                checkBox.setChecked(LockPolicy.isLockOnMinimize());
            }

            // Set lock on screen timeout checkbox
            checkBox = (CheckBoxPreference) findPreference("pref_lock_on_screen_timeout");
            final boolean forceOnScreenTimeout = LockPolicy.isForceLockOnScreenTimeout();
            // Same rule as above, for locking when the screen times out.
            checkBox.setEnabled(!forceOnScreenTimeout);
            if (forceOnScreenTimeout) {
                checkBox.setSummary(R.string.restriction_setting_locked);
                checkBox.setChecked(true);
            } else {
                checkBox.setSummary(null);
                checkBox.setChecked(LockPolicy.isLockOnScreenTimeout());
            }

            // Setup lock on timeout preferences based on non-allowed options from policy
            int maxTimeout = LockPolicy.getMaxLockOnIdle();
            // The index is looked up in the entry values the preference holds now, before they are
            // replaced below.
            final String value = pref.getString("pref_lock_on_timeout", getString(R.string.pref_lock_on_timeout_default));
            final ListPreference lockPreference = (ListPreference) findPreference("pref_lock_on_timeout");
            int index = lockPreference.findIndexOfValue(value);

            String[] lockTimeoutTitles = getResources().getStringArray(R.array.pref_lock_on_timeout_entries);
            String[] lockTimeoutValues = getResources().getStringArray(R.array.pref_lock_on_timeout_values);
            // Trimming happens only for a policy maximum of 30 or more; a smaller value leaves
            // every entry available.
            if (maxTimeout >= 30) {
                int i;
                final int lockTimeoutLen = lockTimeoutTitles.length;
                int numAllowed = lockTimeoutLen;
                // Walks back from the last entry, dropping a trailing run whose value is -1 or
                // above the maximum, and stops at the first allowed entry. For values 60, 300,
                // 900, -1 and a maximum of 300: i=3 gives 3, i=2 gives 2, and i=1 stops, so two
                // entries remain.
                for (i = lockTimeoutLen - 1; i >= 0; i--) {
                    final int timeout = Integer.valueOf(lockTimeoutValues[i]);
                    if (timeout == -1 || timeout > maxTimeout) {
                        numAllowed = i;
                    } else {
                        break;
                    }
                }
                // At least one entry is always kept, even if every value is over the limit.
                numAllowed = Math.max(1, numAllowed);
                if (lockTimeoutLen != numAllowed) {
                    // copyOf keeps the leading entries, so titles and values stay paired by
                    // position.
                    lockTimeoutTitles = Arrays.copyOf(lockTimeoutTitles, numAllowed);
                    lockTimeoutValues = Arrays.copyOf(lockTimeoutValues, numAllowed);
                }
            }

            lockPreference.setEntries(lockTimeoutTitles);
            lockPreference.setEntryValues(lockTimeoutValues);

            // A stored choice that was trimmed away falls back to the longest timeout still
            // allowed.
            if (index >= lockTimeoutTitles.length) {
                index = lockTimeoutTitles.length - 1;
            }

            // setValueIndex also stores that value, so a clamped choice is saved, not just
            // displayed.
            lockPreference.setValueIndex(index);
            CharSequence summary = lockTimeoutTitles[index];
            lockPreference.setSummary(summary);
        }
    }

    public static class SecurityPreferenceFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener, RecordManager.RecordManagerListener, SettingsDialog.SettingsListener {

        /**
         * Set when the user leaves for security settings from the lock screen dialog. It stays
         * true until a resume finds enrolled fingerprints, which then opens the enable flow.
         */
        private boolean awaitingFingerprintSetup;

        private Preference passwordLastChangedPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_security);

            // Kept in a field because the async reply in onRecordManagerResponse updates its
            // summary.
            passwordLastChangedPref = findPreference("pref_password_last_changed_time");

            CheckBoxPreference fingerprintAuthenticationPref = (CheckBoxPreference) findPreference("pref_fingerprint_authentication");
            CheckBoxPreference fingerprintPasswordReminderPref = (CheckBoxPreference) findPreference("pref_fingerprint_password_reminder");
            // Without fingerprint hardware both options are unchecked and disabled, and no click
            // listeners are attached.
            if (!FingerprintStore.isHardwareDetected(getActivity())) {
                if (fingerprintAuthenticationPref != null) {
                    fingerprintAuthenticationPref.setEnabled(false);
                    fingerprintAuthenticationPref.setChecked(false);
                    fingerprintAuthenticationPref.setSummary(R.string.pref_fingerprint_not_supported);
                }
                fingerprintPasswordReminderPref.setChecked(false);
                fingerprintPasswordReminderPref.setEnabled(false);
            } else {
                fingerprintAuthenticationPref.setOnPreferenceClickListener(this);
                fingerprintPasswordReminderPref.setOnPreferenceClickListener(this);
                fingerprintPasswordReminderPref.setEnabled(true);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            Activity activity = getActivity();

            RecordManager mRecordManager = RecordManager.getInstance(activity);

            if (passwordLastChangedPref != null) {
                // Asynchronous; the summary is blanked here and filled in when the reply arrives.
                mRecordManager.getPasswordLastChangedTime(SecurityPreferenceFragment.this);
                passwordLastChangedPref.setSummary("");
            }

            // handle return from lock screen settings
            if (awaitingFingerprintSetup && FingerprintStore.hasEnrolledFingerprints(activity)) {
                awaitingFingerprintSetup = false;
                startActivity(new Intent(activity, EnableFingerprintActivity.class));
            } else {
                CheckBoxPreference fingerprintPasswordReminderPref = (CheckBoxPreference) findPreference("pref_fingerprint_password_reminder");
                CheckBoxPreference fingerprintAuthenticationPref = (CheckBoxPreference) findPreference("pref_fingerprint_authentication");
                if (fingerprintAuthenticationPref != null && FingerprintStore.isHardwareDetected(getActivity())) {

                    // disable if fingerprint unlock is restricted
                    if (LockPolicy.isFingerprintUnlockDisabled()) {
                        fingerprintAuthenticationPref.setEnabled(false);
                        fingerprintAuthenticationPref.setChecked(false);
                        fingerprintAuthenticationPref.setSummary(R.string.restriction_setting_locked);
                        fingerprintPasswordReminderPref.setEnabled(false);
                        return;
                    }

                    // The reminder option is enabled only while fingerprint unlock is on.
                    boolean fingerprintEnabled = FingerprintStore.isFingerprintEnabled(activity);
                    fingerprintAuthenticationPref.setChecked(fingerprintEnabled);
                    fingerprintAuthenticationPref.setSummary(R.string.pref_fingerprint_usage_warning);
                    fingerprintPasswordReminderPref.setEnabled(fingerprintEnabled);

                    if (fingerprintEnabled) {
                        // A null cipher means the stored keys can no longer be used; fingerprint
                        // unlock is turned off and the user is told in a centred toast.
                        if (FingerprintStore.createDecryptCipher(activity) == null) {
                            // Keys are no longer usable, turn fingerprint unlock off
                            FingerprintStore.disableFingerprint(activity);
                            fingerprintAuthenticationPref.setChecked(false);
                            Toast toast = Toast.makeText(activity, getString(R.string.fingerprint_keys_invalidated),
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
            }

        }

        @Override
        public boolean onRecordManagerResponse(final RecordManager.RecordManagerListener.RecordManagerOperation op,
                                               final Object result) {
            // Returns true only for the operation this fragment requested.
            boolean ret = true;

            switch (op) {
                case GET_PASSWORD_LAST_CHANGED_TIME_SECONDS:
                    // The result is a Long in seconds; formatDefaultDateTime receives
                    // milliseconds, so 1,500,000,000 becomes 1,500,000,000,000.
                    passwordLastChangedPref.setSummary(
                            PKUtil.formatDefaultDateTime((Long) result * 1000L)
                    );
                    break;
                default:
                    ret = false;
                    break;
            }

            return ret;
        }

        @Override
        public boolean onRecordManagerAsyncException(RecordManagerOperation operation, Throwable throwable) {
            // Errors are only logged here; the summary stays blank.
            if (throwable instanceof SubfieldLoadException) {
                Log.e(TAG, "Caught exception from async request! RecordManager database is closed. - "
                        + throwable.toString());
            } else {
                Log.e(TAG, "Caught exception from async request! Unknown exception thrown. - "
                        + throwable.toString());
            }
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public boolean onPreferenceClick(Preference preference) {
            final String key = preference.getKey();
            if (key.equals("pref_fingerprint_authentication")) {
                PreferenceActivity prefActivity = (PreferenceActivity) getActivity();
                if (prefActivity == null) {
                    // Returning false when detached reports the click as unhandled.
                    return false;
                }
                // The checkbox has already toggled, so true means the user is turning fingerprint
                // unlock on.
                boolean fingerprintEnabled = ((CheckBoxPreference) preference).isChecked();
                if (fingerprintEnabled) {
                    boolean launchFingerprintIntent = false;
                    // getSystemService taking a Class exists only from API level 23, hence the
                    // TargetApi annotation.
                    KeyguardManager keyguardManager = prefActivity.getSystemService(KeyguardManager.class);
                    // Enabling needs both a secure lock screen and at least one enrolled
                    // fingerprint; if either is missing the dialog below is shown instead.
                    if (keyguardManager.isKeyguardSecure()) {
                        // lock is present - make sure there is a fingerprint
                        if (FingerprintStore.hasEnrolledFingerprints(preference.getContext())) {
                            launchFingerprintIntent = true;
                        }
                    }

                    // confirm if we should launch Fingerprint intent
                    if (launchFingerprintIntent) {
                        startActivity(new Intent(prefActivity, EnableFingerprintActivity.class));
                    } else {
                        // display dialog prompting user to setup lock
                        SettingsDialog dialog = new SettingsDialog();
                        Bundle args = new Bundle();
                        args.putInt(SettingsDialog.TITLE_ARG, R.string.turn_on_lock_screen_title);
                        args.putInt(SettingsDialog.MESSAGE_ARG, R.string.turn_on_lock_screen_message);
                        args.putBoolean(SettingsDialog.SHOW_CANCEL_ARG, true);
                        args.putString(SettingsDialog.SETTINGS_ACTION_ARG, Settings.ACTION_SECURITY_SETTINGS);
                        dialog.setArguments(args);
                        dialog.setListener(this);
                        dialog.show(getFragmentManager(), "launch_settings_fragment");
                    }
                } else {
                    // Turning it off disables storage right away and greys out the reminder
                    // option, which depends on it.
                    FingerprintStore.disableFingerprint(prefActivity);
                    preference = findPreference("pref_fingerprint_password_reminder");
                    preference.setEnabled(false);
                }
            } else if (key.equals("pref_fingerprint_password_reminder")) {
                boolean fingerprintEnabled = ((CheckBoxPreference) preference).isChecked();
                if (fingerprintEnabled) {
                    Context context = preference.getContext();
                    // Each time the reminder is turned on, its counter is reset to 15.
                    FingerprintStore.setReminderCounter(context, 15);
                }
            }
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onSettingsOpened(DialogFragment dialog) {
            // Records that the user left for settings, so onResume can check for new fingerprints
            // on return.
            awaitingFingerprintSetup = true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onCancelled(DialogFragment dialog) {
            // The click already checked the box; cancelling restores it to the stored state.
            CheckBoxPreference pref = (CheckBoxPreference) findPreference("pref_fingerprint_authentication");
            if (pref != null) {
                pref.setChecked(FingerprintStore.isFingerprintEnabled(dialog.getContext()));
            }
        }
    }

    public static class RandomPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_random);
            // Binding makes each length change update the summary to the chosen entry's title.
            bindSummary(findPreference("pref_random_length"));
            findPreference("pref_random_letters").setOnPreferenceClickListener(this);
            findPreference("pref_random_numbers").setOnPreferenceClickListener(this);
            findPreference("pref_random_symbols").setOnPreferenceClickListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Set random letters checkbox
            boolean letters = pref.getBoolean("pref_random_letters", getResources().getBoolean(R.bool.prefRandomLettersDefault));
            ((CheckBoxPreference) findPreference("pref_random_letters")).setChecked(letters);

            // Set random numbers checkbox
            boolean numbers = pref.getBoolean("pref_random_numbers", getResources().getBoolean(R.bool.prefRandomNumbersDefault));
            ((CheckBoxPreference) findPreference("pref_random_numbers")).setChecked(numbers);

            // Set random symbols checkbox
            boolean symbols = pref.getBoolean("pref_random_symbols", getResources().getBoolean(R.bool.prefRandomSymbolsDefault));
            ((CheckBoxPreference) findPreference("pref_random_symbols")).setChecked(symbols);

            // Set random length list
            String length = pref.getString("pref_random_length", getResources().getString(R.string.prefRandomLengthDefault));
            ListPreference listPreference = (ListPreference) findPreference("pref_random_length");
            int index = listPreference.findIndexOfValue(length);
            // An unknown stored length leaves the value unchanged and the summary null.
            if (index != -1) {
                listPreference.setValueIndex(index);
            }

            CharSequence summary = index >= 0 ? listPreference.getEntries()[index] : null;
            listPreference.setSummary(summary);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final String key = preference.getKey();
            if (key.equals("pref_random_letters") || key.equals("pref_random_numbers") ||
                    key.equals("pref_random_symbols")) {
                CheckBoxPreference letters = (CheckBoxPreference) findPreference("pref_random_letters");
                CheckBoxPreference numbers = (CheckBoxPreference) findPreference("pref_random_numbers");
                CheckBoxPreference symbols = (CheckBoxPreference) findPreference("pref_random_symbols");
                // The click listener runs after the toggle, so all three unchecked means this
                // click just cleared the last one.
                if (!letters.isChecked() && !numbers.isChecked() && !symbols.isChecked()) {
                    // Can't allow all checkboxes to be unselected
                    Activity activity = getActivity();
                    if (activity != null) {
                        Toast toast = Toast.makeText(activity, R.string.random_needed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    ((CheckBoxPreference) preference).setChecked(true);
                }
            }
            return true;
        }
    }

    public static class ImportExportPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_import_export);
        }

        @Override
        public void onResume() {
            // Binding in onResume, not onCreate, refreshes the last export name and time each time
            // the screen returns, for example after an export.
            super.onResume();

            // Get last exported file name
            bindSummaryWithDefault(findPreference("pref_last_export_file_name"),
                    getString(R.string.pref_last_export_file_none));

            // Last export time
            bindSummaryWithDefault(findPreference("pref_last_export_time"), "");

        }
    }

    public static class AboutPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);

            Preference pref = findPreference("pref_version");
            // A missing key leaves nothing to set, so the null check skips it.
            if (pref != null) {
                pref.setSummary("2.0.0.200");
            }
        }
    }

}
