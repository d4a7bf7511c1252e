/*
 * Lets the user choose a master password, either in first-time setup or, when the arguments
 * contain min_ui, as a change from the current_password argument. The two text fields feed
 * refresh, which checks match, length and strength and may ask for confirmation. applyNewPassword
 * then optionally registers a fingerprint before commitPassword asks RecordManager to set or
 * change the password. The result returns through onRecordManagerResponse or
 * onRecordManagerAsyncException, which unlock the app and notify the host on success or reset the
 * fields on failure. A shared Timer runs a 30-second close countdown (change mode only) and a
 * 60-second clear countdown; both restart on each edit and are restored from saved start times.
 */
package com.garrobex.passwordkeeper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.garrobex.analytics.tracking.AppSettings;
import com.garrobex.data.PasswordStrength;
import com.garrobex.data.RecordManager;
import com.garrobex.data.StrengthResult;
import com.garrobex.passwordkeeper.component.PasswordEditText;
import com.garrobex.passwordkeeper.component.PasswordSecurityField;
import com.garrobex.passwordkeeper.fingerprint.FingerprintSetupTask;
import com.garrobex.passwordkeeper.fingerprint.FingerprintStore;
import com.garrobex.passwordkeeper.upgrade.SettingsDialog;
import com.garrobex.passwordkeeper.util.LockPolicy;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.garrobex.widget.uihints.Callout;
import com.garrobex.widget.uihints.CalloutListener;
import com.garrobex.widget.uihints.HintLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Fragment for setting the master password.
 */
public class SetMasterPasswordFragment extends BaseSessionFragment implements TextWatcher,
        RecordManager.RecordManagerListener, SettingsDialog.SettingsListener {
    /**
     * Set only when the host implements PasswordSetListener; otherwise a success skips handing the
     * password over.
     */
    private PasswordSetListener callback;
    /**
     * Application context, so toasts and preferences in the RecordManager callbacks still work
     * without an attached activity.
     */
    private Context context;
    private PasswordEditText passwordField;
    private PasswordEditText confirmField;
    private HintLayout calloutContainer = null;
    private Callout strengthCallout = null;
    private CheckBox fingerprintCheckBox;

    /**
     * Static, so one task slot is shared across instances; scheduling a new countdown cancels the
     * one held here.
     */
    private static TimerTask closeTimer;
    /**
     * System.nanoTime value when the current close countdown began, saved so that the remaining
     * time can be restored.
     */
    private long closeTimerStart;
    private static TimerTask clearTimer;
    private long clearTimerStart;
    /**
     * Runs both timer tasks on its own background thread and is cancelled in onDestroy.
     */
    private Timer timer = new Timer();
    /**
     * The validated password, held from applyNewPassword until the RecordManager reply; it is also
     * the fingerprint secret base.
     */
    private String pendingPassword;

    /**
     * Filled in onAttach and used by commitPassword to issue set or change requests.
     */
    protected RecordManager recordManager;

    @Override
    public void onDestroy() {
        // Stops any pending close or clear task so neither fires on a destroyed fragment.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        recordManager = RecordManager.getInstance(a);

        // The host may omit this interface; the fragment still signals completion through
        // complete().
        if (a instanceof PasswordSetListener) {
            callback = (PasswordSetListener) a;
        }
    }

    /**
     * With isNewTimer true, the full 30 seconds start now; with false, the remainder since
     * closeTimerStart is used. Example: 12 s already elapsed gives 30 − 12 = 18 s, scheduled as
     * 18000 ms.
     */
    private void scheduleCloseTimer(boolean isNewTimer) {
        if (!isMinUi()) {
            // Only do the timeout for min-ui (change master password)
            return;
        }
        long timerTime = TimeUnit.SECONDS.toNanos(30);
        if (isNewTimer) {
            closeTimerStart = System.nanoTime();
        } else {
            timerTime = timerTime - (System.nanoTime() - closeTimerStart);
            // A negative remainder means the time is already up, and one above 30 s comes from a
            // start value later than now; both make the task fire at once.
            if (timerTime > TimeUnit.SECONDS.toNanos(30)
                    || timerTime < 0) {
                timerTime = 0;
            }
        }

        // Cancel the earlier task so only one close countdown is pending at a time.
        if (closeTimer != null) {
            closeTimer.cancel();
        }

        closeTimer = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; a null activity means the fragment is detached, and
                // then nothing is done.
                Activity a = getActivity();
                if (a != null) {
                    Log.d("SetMasterPasswordFrag",
                            "Timer expired, closing change password activity");
                    // If the disable message ID is -1 close the activity, otherwise report
                    // the timeout
                    if (getArguments().getInt("disable_close_msg_id") == -1) {
                        a.finish();
                    } else {
                        timeout();
                    }
                }
            }
        };

        // Timer.schedule takes milliseconds, so the nanosecond value is divided by 1,000,000.
        timer.schedule(closeTimer, timerTime / 1000000);
    }

    /**
     * Same remainder logic as the close timer but over 60 seconds; it runs in both modes and
     * clears the fields instead of closing.
     */
    private void scheduleClearTimer(boolean isNewTimer) {
        long timerTime = TimeUnit.SECONDS.toNanos(60);
        // Cancelled before the empty check, so emptying both fields also drops any pending clear.
        if (clearTimer != null) {
            clearTimer.cancel();
        }

        if (passwordField.getText().length() == 0 && confirmField.getText().length() == 0) {
            // No need to clear if there is nothing to clear
            return;
        }

        if (isNewTimer) {
            clearTimerStart = System.nanoTime();
        } else {
            // Example: restored 45 s after the start leaves 15 s, scheduled as 15000 ms; a
            // negative value or one above 60 s fires immediately.
            timerTime = timerTime - (System.nanoTime() - clearTimerStart);
            if (timerTime > TimeUnit.SECONDS.toNanos(60)
                    || timerTime < 0) {
                timerTime = 0;
            }
        }

        clearTimer = new TimerTask() {
            @Override
            public void run() {
                Activity a = getActivity();
                if (a != null) {
                    Log.d("SetMasterPasswordFrag", "Timer expired, clearing password fields");
                    // Posts to the main thread itself, since this task runs on the Timer thread.
                    clearPasswordFields();
                }
            }
        };

        timer.schedule(clearTimer, timerTime / 1000000L);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // nothing to do
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (getActivity() == null) {
            // Detached, e.g. a late clear after onDestroy cancelled the timer; it takes no tasks.
            return;
        }
        // Refresh the close timer
        scheduleCloseTimer(true);
        // Each keystroke restarts both countdowns at full length, so they measure idle time.
        // Clearing the fields also lands here; the clear timer then finds both fields empty and
        // schedules nothing.
        scheduleClearTimer(true);

        if (strengthCallout != null) {
            // The user just edited text, so they must have figured it out.
            // (This is only done once.)
            strengthCallout.dismiss();
            // Dropping the reference keeps later edits from dismissing it again.
            strengthCallout = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);

        // The close start is saved only in change mode, so its presence in the bundle is what
        // tells onViewStateRestored to restore that timer.
        if (isMinUi()) {
            // Save this so we can cancel the timer when activity comes back
            args.putSerializable("close_timer_start", closeTimerStart);
        }
        // Saved in both modes so the clear countdown can resume after recreation.
        args.putSerializable("clear_timer_start", clearTimerStart);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set the focus on the pw field, and prompt to open the keyboard
        passwordField.requestFocus();

        // SHOW_IMPLICIT requests the keyboard without forcing it, after focus has moved to the
        // first field.
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A fresh view starts a full close countdown; the clear countdown waits for the first
        // edit.
        if (savedInstanceState == null) {
            scheduleCloseTimer(true);
        } else {
            // Restore timer if it has not expired since the last save instance state
            if (savedInstanceState.containsKey("close_timer_start")) {
                long savedCloseStart = savedInstanceState.getLong("close_timer_start");
                // The 30 s window passed while the fragment was away, so the fields are cleared
                // and the same finish-or-timeout choice as the timer task is made at once. The
                // return skips restoring the clear timer.
                if (System.nanoTime() - savedCloseStart >= TimeUnit.SECONDS.toNanos(30)) {
                    // Close time expired while off screen
                    clearPasswordFields();
                    if (getArguments().getInt("disable_close_msg_id") == -1) {
                        getActivity().finish();
                    } else {
                        timeout();
                    }
                    return;
                } else {
                    closeTimerStart = savedCloseStart;
                    // Continues with the time left from the saved start. In setup mode
                    // scheduleCloseTimer returns early, so there only the clear countdown runs.
                    scheduleCloseTimer(false);
                }
            } else {
                // If there is no save state assume this is a new timer
                scheduleCloseTimer(true);
            }
            // Restore clear timer if it has not expired since the last save instance state
            if (savedInstanceState.containsKey("clear_timer_start")) {
                long savedClearStart = savedInstanceState.getLong("clear_timer_start");
                // Past 60 s the fields are cleared directly instead of scheduling a task.
                if (System.nanoTime() - savedClearStart >= TimeUnit.SECONDS.toNanos(60)) {
                    clearPasswordFields();
                } else {
                    clearTimerStart = savedClearStart;
                    scheduleClearTimer(false);
                }
            } else {
                // If there is no save state assume this is a new timer
                scheduleClearTimer(true);
            }
        }
    }

    /**
     * Only the presence of the key matters, not its value; without arguments this is setup mode.
     */
    private boolean isMinUi() {
        return getArguments() != null
                && getArguments().containsKey("min_ui");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the application context for callbacks that may arrive after the activity is gone.
        context = getActivity().getApplicationContext();

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_set_master_password,
                container, false);
        final PasswordSecurityField securityField = (PasswordSecurityField) root
                .findViewById(R.id.password_security_id);

        // The password field sits inside the security field, which also supplies the strength
        // indicator used below as the callout anchor.
        passwordField = securityField.getPasswordEditText();
        // NEXT moves focus to the confirm field; both fields report edits to this fragment as
        // TextWatcher.
        passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordField.addTextChangedListener(this);

        confirmField = (PasswordEditText) root.findViewById(R.id.confirm_password);
        // Support hardware enter press and soft keyboard's 'done' button press.
        confirmField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Key-up events and all other actions return false, so one Enter press triggers
                // refresh once and the system handles everything else.
                if ((actionId == EditorInfo.IME_NULL && event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (actionId == EditorInfo.IME_ACTION_DONE && event == null)) {
                    // Validate, save, and finish.
                    refresh();
                    return true;
                }
                return false;
            }
        });
        confirmField.addTextChangedListener(this);

        // Change mode and setup mode differ here only in the label text.
        if (isMinUi()) {
            TextView setUnlockDetails = (TextView) root
                    .findViewById(R.id.set_password_label);
            setUnlockDetails.setText(R.string.set_password_change_password);
            setUnlockDetails.setVisibility(View.VISIBLE);
        } else {
            TextView setUnlockDetails = (TextView) root
                    .findViewById(R.id.set_password_label);
            setUnlockDetails.setText(R.string.set_password_setup_wizard);
            setUnlockDetails.setVisibility(View.VISIBLE);
        }

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        boolean defaultValue = getResources().getBoolean(
                R.bool.prefShowStrengthCalloutDefault);
        // The hint keeps appearing until it is dismissed once; the dismissal listener stores false
        // so later views skip it.
        if (prefs.getBoolean("show_strength_callout", defaultValue)) {
            calloutContainer = (HintLayout) root
                    .findViewById(R.id.callout_container);
            View anchorView = securityField.getStrengthIndicatorField();
            int descriptionResId;
            int direction = getResources().getConfiguration().getLayoutDirection();
            // Right-to-left layouts use a separate description string.
            if (direction == View.LAYOUT_DIRECTION_RTL) {
                descriptionResId = R.string.strength_indicator_callout_description_rtl;
            } else {
                descriptionResId = R.string.strength_indicator_callout_description;
            }
            String description = getResources().getString(
                    descriptionResId);
            strengthCallout = new Callout(anchorView, description);
            calloutContainer.showCallout(strengthCallout);
            strengthCallout.addListener(new CalloutListener() {
                @Override
                public void onDismissed() {
                    SharedPreferences.Editor prefsEdit = prefs
                            .edit();
                    prefsEdit.putBoolean("show_strength_callout",
                            false);
                    prefsEdit.apply();
                }
            });
        }

        // Set a listener for the strength tips dialog
        root.findViewById(R.id.password_tips).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The neutral button opens the help URL in a browser when one can handle it and
                // shows a toast otherwise; OK only sends an analytics event.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.password_strength_tips_content)
                        .setNeutralButton(R.string.password_strength_tips_more_info_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Activity a = getActivity();
                                        if (a != null) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);

                                            intent.setData(Uri.parse(getString(R.string.strengthMoreHelpUrl)));
                                            // resolveActivity returns null when no installed app
                                            // handles the view intent, in which case startActivity
                                            // would throw.
                                            if (intent.resolveActivity(a.getPackageManager()) != null) {
                                                startActivity(intent);
                                            } else {
                                                Toast toast = Toast.makeText(a, R.string.install_browser, Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        }
                                    }
                                })

                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog can outlive the activity, so the activity and
                                        // the app are null-checked before the event is sent.
                                        Activity a = getActivity();
                                        PKApplication app = null;
                                        if (a != null) {
                                            app = (PKApplication) a.getApplicationContext();
                                        }
                                        if (app != null) {
                                            app.sendEvent(app.createEvent("pkStrengthTips"));
                                        }
                                    }
                                }).show();
            }
        });

        setupFingerprint(root);

        return root;
    }

    @TargetApi(23)
    private void setupFingerprint(View root) {
        // Below API 23 the checkbox field stays null, which makes applyNewPassword and onResume
        // skip fingerprint handling.
        if (!PKUtil.isAtLeastMarshmallow()) {
            return;
        }

        // If possible enable e2f
        fingerprintCheckBox = (CheckBox) root.findViewById(R.id.fingerprint_checkbox);
        Context context = fingerprintCheckBox.getContext();
        boolean disabledByPolicy = LockPolicy.isFingerprintUnlockDisabled();
        // With no sensor, or when policy forbids it, the box is hidden and unchecked.
        if (!FingerprintStore.isHardwareDetected(context) || disabledByPolicy) {
            // Feature disabled on this device
            fingerprintCheckBox.setChecked(false);
            fingerprintCheckBox.setVisibility(View.GONE);
        } else {
            fingerprintCheckBox.setVisibility(View.VISIBLE);
            // In change mode the box is hidden but mirrors the current setting, so
            // applyNewPassword registers the fingerprint again for the new password when it was
            // on.
            if (isMinUi()) {
                // Reset fingerprint
                fingerprintCheckBox.setChecked(FingerprintStore.isFingerprintEnabled(context));
                fingerprintCheckBox.setVisibility(View.GONE);
            } else {
                // In setup mode the box starts checked only if fingerprints are already enrolled.
                if (!FingerprintStore.hasEnrolledFingerprints(context)) {
                    fingerprintCheckBox.setChecked(false);
                } else if (isMinUi()) {
                    fingerprintCheckBox.setChecked(FingerprintStore.isFingerprintEnabled(context));
                } else {
                    // default on
                    fingerprintCheckBox.setChecked(true);
                }
                fingerprintCheckBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only checking the box runs the requirement check; unchecking needs
                        // nothing.
                        if (fingerprintCheckBox.isChecked()) {
                            // Check that the device has a lock screen and is enrolled
                            KeyguardManager km = getActivity().getSystemService(KeyguardManager.class);
                            boolean kgEnabled = km.isKeyguardSecure();
                            boolean fpEnrolled = FingerprintStore.hasEnrolledFingerprints(view.getContext());
                            // Without a secure lock screen or enrolled fingerprints, a dialog
                            // offers to open security settings, with this fragment as its
                            // listener. The box stays checked until onCancelled or onResume
                            // evaluates it again.
                            if (!kgEnabled || !fpEnrolled) {
                                SettingsDialog settingsDialog = new SettingsDialog();
                                Bundle args = new Bundle();
                                args.putInt(SettingsDialog.TITLE_ARG, R.string.turn_on_lock_screen_title);
                                args.putInt(SettingsDialog.MESSAGE_ARG, R.string.turn_on_lock_screen_message);
                                args.putBoolean(SettingsDialog.SHOW_CANCEL_ARG, true);
                                args.putString(SettingsDialog.SETTINGS_ACTION_ARG, Settings.ACTION_SECURITY_SETTINGS);
                                settingsDialog.setArguments(args);
                                settingsDialog.setListener(SetMasterPasswordFragment.this);
                                settingsDialog.show(getFragmentManager(), "launch_settings_fragment");
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    @TargetApi(23)
    public void onSettingsOpened(DialogFragment dialog) {
        // nothing to do
    }

    @Override
    @TargetApi(23)
    public void onCancelled(DialogFragment dialog) {
        // On cancel, the box is set to whether both requirements now hold, which unchecks it
        // unless the user has already met them.
        KeyguardManager km =
                getActivity().getSystemService(KeyguardManager.class);
        boolean enrolled = km.isKeyguardSecure()
                && FingerprintStore.hasEnrolledFingerprints(dialog.getContext());
        fingerprintCheckBox.setChecked(enrolled);
    }

    @TargetApi(23)
    @Override
    public void onResume() {
        super.onResume();

        // On return from settings or elsewhere, the box is unchecked when a requirement is
        // missing; this method never checks it again.
        if (fingerprintCheckBox != null) {
            Activity a = getActivity();
            if (a != null) {
                // Update the fingerprint use based on if there is a lock screen enabled
                KeyguardManager km = a.getSystemService(KeyguardManager.class);
                boolean kgEnabled = km.isKeyguardSecure();
                boolean fpEnrolled = FingerprintStore.hasEnrolledFingerprints(a);
                if (!kgEnabled || !fpEnrolled) {
                    // Turn off fingerprint
                    fingerprintCheckBox.setChecked(false);
                }
            }
        }
    }

    /**
     * Checks in a fixed order and stops at the first failure, clearing both fields each time:
     * unchanged password (change mode only), mismatch, fewer than 6 or more than 64 code points,
     * then strength. Example: a 5-code-point password that matches its confirmation fails as too
     * short.
     */
    @Override
    public void refresh() {
        passwordField.setError(null);

        final String password = passwordField.getText().toString();
        final String confirmPw = confirmField.getText().toString();
        final Activity a = getActivity();
        // In change mode the arguments must carry current_password; choosing that same password
        // again is rejected.
        if (isMinUi() && getArguments().getString("current_password").equals(password)) {
            clearPasswordFields();

            if (a != null) {
                new AlertDialog.Builder(a)
                        .setMessage(R.string.password_not_different)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        } else if (!password.equals(confirmPw)) {
            clearPasswordFields();

            if (a != null) {
                new AlertDialog.Builder(a)
                        .setMessage(R.string.password_mismatch)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        } else if (PasswordStrength.codePointLength(password) < 6) {
            clearPasswordFields();

            if (a != null) {
                new AlertDialog.Builder(a)
                        .setMessage(R.string.password_too_short)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        } else if (PasswordStrength.codePointLength(password) > 64) {
            clearPasswordFields();

            if (a != null) {
                new AlertDialog.Builder(a)
                        .setMessage(R.string.password_too_long)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        } else {
            // if this is admin unlock, see if we have enough strength
            int adminStrength = LockPolicy.getMasterPasswordMinStrength();

            StrengthResult result;
            result = PasswordStrength.evaluateStrength(password.toCharArray());

            // A policy minimum applies only when it lies in 1..100. For example, a policy of 60
            // rejects a strength of 45 outright, with no option to proceed.
            if (adminStrength > 0 && adminStrength <= 100 && result.strength < adminStrength) {
                clearPasswordFields();

                if (a != null) {
                    new AlertDialog.Builder(a)
                            .setMessage(R.string.chosen_password_restricted)
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }

                // unlock not allowed so bail out here
                return;
            } else if (result.reason == StrengthResult.Reason.REASON_FORBIDDEN) {
                // Forbidden passwords, and below them strengths under 25, can still be accepted:
                // the proceed button calls applyNewPassword with the password captured before the
                // fields were cleared.
                clearPasswordFields();

                if (a != null) {
                    // The password is too common / easy to guess, prompt the user to continue or
                    // select a new password.
                    new AlertDialog.Builder(a)
                            .setMessage(R.string.chosen_password_too_common_dialog)
                            .setPositiveButton(R.string.chosen_password_proceed_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            applyNewPassword(password);
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }

                // Bail out here
                return;
            } else if (result.strength < 25) {
                // The password is determined to be too weak, prompt the user to continue or select
                // a new password.
                clearPasswordFields();

                if (a != null) {
                    new AlertDialog.Builder(a)
                            .setMessage(R.string.chosen_password_too_weak_dialog)
                            .setPositiveButton(R.string.chosen_password_proceed_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            applyNewPassword(password);
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }

                // Bail out here
                return;
            }

            // Every check passed, so no confirmation is needed.
            applyNewPassword(password);
        }
    }

    /**
     * The fields stay disabled until a failure path enables them again. Any existing fingerprint
     * registration is turned off first; a checked box then registers a new one before the commit,
     * while an unchecked or absent box commits directly.
     */
    private void applyNewPassword(String newPassword) {
        pendingPassword = newPassword;

        // Disable all input for now
        passwordField.setEnabled(false);
        confirmField.setEnabled(false);

        if (fingerprintCheckBox != null) {
            FingerprintStore.disableFingerprint(fingerprintCheckBox.getContext());
            if (fingerprintCheckBox.isChecked()) {
                registerFingerprint();
            } else {
                commitPassword();
            }
        } else {
            commitPassword();
        }
    }

    @TargetApi(23)
    private void registerFingerprint() {
        // The pending password is the secret base for the fingerprint; the task's result arrives
        // in showSetupResult.
        FingerprintRegistrationTask task = new FingerprintRegistrationTask(fingerprintCheckBox.getContext(),
                getFragmentManager(), pendingPassword);
        task.execute();
    }

    private void commitPassword() {
        // Both calls pass this fragment as listener, so the outcome comes back through
        // onRecordManagerResponse or onRecordManagerAsyncException.
        if (isMinUi()) {
            // Reset master password
            String currentPassword = getArguments().getString("current_password");
            recordManager.changePassword(currentPassword.toCharArray(),
                    pendingPassword.toCharArray(), this);
        } else {
            // Set master password
            recordManager.setPassword(pendingPassword.toCharArray(), true, this);
        }
    }

    private class FingerprintRegistrationTask extends FingerprintSetupTask {
        @Override
        protected void onPostExecute(Boolean o) {
            // Routes the task result through showSetupResult so the override below decides whether
            // to commit.
            showSetupResult(o);
        }

        public FingerprintRegistrationTask(Context context, FragmentManager fragmentManager, String fingerprintSecretBase) {
            super(context, fragmentManager, fingerprintSecretBase);
        }

        @Override
        protected void showSetupResult(Boolean result) {
            super.showSetupResult(result);

            // A failed registration abandons the password change entirely and lets the user retry;
            // success continues to commitPassword.
            if (!result) {
                pendingPassword = null;
                clearPasswordFields();
                enablePasswordFields();
            } else {
                commitPassword();
            }
        }
    }

    /**
     * Clears the password fields
     */
    private void clearPasswordFields() {
        // Must be done on UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                confirmField.setText("");
                passwordField.setText("");
                passwordField.requestFocus();
            }
        });
    }

    /**
     * Not posted, so this must be called on the main thread.
     */
    private void enablePasswordFields() {
        confirmField.setEnabled(true);
        passwordField.setEnabled(true);
        passwordField.requestFocus();
    }

    /**
     * Returns false for any operation other than the two password ones, telling the manager this
     * fragment did not handle it. The response is unboxed as a Boolean success flag.
     */
    @Override
    public boolean onRecordManagerResponse(RecordManagerOperation operation, Object response) {
        // Determine if this was change password or set password
        boolean resultSuccess = true;
        boolean isSetPassword = false;
        boolean isChangePassword = false;
        switch (operation) {
            case CHANGE_PASSWORD:
                isChangePassword = true;
                // Change mode shows its success or failure toast here, which is why the failure
                // branch below adds no toast for a change.
                if (context != null) {
                    if ((boolean) response) {
                        Toast onSuccessToast = Toast.makeText(context, R.string.password_changed, Toast.LENGTH_LONG);
                        onSuccessToast.setGravity(Gravity.CENTER, 0, 0);
                        onSuccessToast.show();
                    } else {
                        Toast onErrorToast = Toast.makeText(context, R.string.password_not_changed, Toast.LENGTH_LONG);
                        onErrorToast.setGravity(Gravity.CENTER, 0, 0);
                        onErrorToast.show();
                    }
                }
                break;
            case SET_PASSWORD:
                isSetPassword = true;
                break;
            default:
                resultSuccess = false;
                break;
        }
        if (!resultSuccess) {
            return resultSuccess;
        }

        // On success the app is unlocked only after first-time setup, an analytics event records
        // "set" or "changed", and the stored password change version is written as 2.
        if ((boolean) response) {
            Log.d("SetMasterPasswordFrag", "Password set successfully!");

            PKApplication app = null;
            if (context != null) {
                app = (PKApplication) context.getApplicationContext();
            }
            if (app != null) {
                if (isSetPassword) {
                    app.unlockApp();
                }

                // Set an event to track changing the master password
                AppSettings event = app.createEvent("pkMasterPasswordChanged");
                event.addAttribute("pkType", (isChangePassword ? "changed" : "set"));
                app.sendEvent(event);
            }

            if (context != null) {
                // Save the password change version for future password updates.
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                        context).edit();
                prefs.putInt("password_change_version", 2);
                prefs.apply();
            } else {
                Log.e("SetMasterPasswordFrag", "Unable to save password change version. No context");
            }

            // The host receives the plain password, and then the pending copy is dropped.
            if (callback != null) {
                callback.onPasswordChosen(pendingPassword);
                pendingPassword = null;
            }

            // Clear the restrictions changed flag
            app.clearRestrictionsChanged();

            // Mark the fragment as done
            complete();
        } else {
            // On failure, any fingerprint registration is turned off in both modes when a context
            // exists, and the fields are emptied and enabled for another try.
            Log.e("SetMasterPasswordFrag", "Password setting failed!");
            if (context != null && !isChangePassword) {
                Toast onErrorToast = Toast.makeText(context, R.string.password_not_set, Toast.LENGTH_LONG);
                onErrorToast.setGravity(Gravity.CENTER, 0, 0);
                onErrorToast.show();

                FingerprintStore.disableFingerprint(context);
            } else {
                Log.e("SetMasterPasswordFrag", "No context");
            }
            if (context != null && isChangePassword) {
                FingerprintStore.disableFingerprint(context);
            }
            clearPasswordFields();
            enablePasswordFields();
        }

        return resultSuccess;
    }

    /**
     * Either password operation failing asynchronously gets the same handling as a failed
     * response: a toast, fingerprint disabled and fields reset. Other operations return false as
     * unhandled.
     */
    @Override
    public boolean onRecordManagerAsyncException(RecordManagerOperation operation, Throwable thr) {
        // Determine if this was change password or set password
        boolean resultSuccess = true;
        switch (operation) {
            case CHANGE_PASSWORD:
                Log.e("SetMasterPasswordFrag", "Unable to change password");
                if (context != null) {
                    Toast onErrorToast = Toast.makeText(context, R.string.password_not_changed, Toast.LENGTH_LONG);
                    onErrorToast.setGravity(Gravity.CENTER, 0, 0);
                    onErrorToast.show();

                    FingerprintStore.disableFingerprint(context);
                } else {
                    Log.e("SetMasterPasswordFrag", "No context");
                }
                clearPasswordFields();
                enablePasswordFields();
                break;
            case SET_PASSWORD:
                Log.e("SetMasterPasswordFrag", "Unable to set password");
                if (context != null) {
                    Toast onErrorToast = Toast.makeText(context, R.string.password_not_set, Toast.LENGTH_LONG);
                    onErrorToast.setGravity(Gravity.CENTER, 0, 0);
                    onErrorToast.show();

                    FingerprintStore.disableFingerprint(context);
                } else {
                    Log.e("SetMasterPasswordFrag", "No context");
                }
                clearPasswordFields();
                enablePasswordFields();
                break;
            default:
                resultSuccess = false;
                break;
        }

        return resultSuccess;
    }

    /**
     * Optional host callback that receives the chosen password after it has been stored
     * successfully.
     */
    public interface PasswordSetListener {
        void onPasswordChosen(String password);
    }
}
