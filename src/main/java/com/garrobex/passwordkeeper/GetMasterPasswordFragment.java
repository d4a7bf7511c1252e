/*
 * Shows the master-password prompt in one of two layouts: a full screen with an animated safe,
 * optional holiday dressing, an ad container and a fingerprint button, or a minimal layout chosen
 * by a "min_ui" argument. Each edit restarts a 10-second timer that empties the field, and also
 * spins the safe and cycles its lights. Submitting through the editor action or the unlock button
 * runs refresh(), which checks the length and the special-word gate, then passes the password to
 * RecordManager to open or verify. RecordManager answers asynchronously through
 * onRecordManagerResponse, which re-enables or locks the controls and reports to the host through
 * MasterPasswordCallbacks. The instance is retained, and PendingCallbacks buffers results that
 * arrive while no activity is attached.
 */
package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.data.PasswordStrength;
import com.garrobex.data.RecordManager;
import com.garrobex.data.SubfieldLoadException;
import com.garrobex.passwordkeeper.component.PasswordEditText;
import com.garrobex.passwordkeeper.fingerprint.FingerprintStore;
import com.garrobex.passwordkeeper.util.PKUtil;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TextWatcher drives the clear timer and the safe animation on every edit, and
 * RecordManagerListener receives the asynchronous open or verify result started in refresh().
 */
public class GetMasterPasswordFragment extends AdFragment implements TextWatcher,
        RecordManager.RecordManagerListener {
    private static final String TAG = "GetMasterPasswordFrag";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewStateRestored and
     * onCreateView.
     */
    private static final String SAVEKEY_CLEAR_TIMER_START = "clear_timer_start";
    private static final String SAVEKEY_DB_SCHEMA_ERROR = "db_schema_error";
    private PasswordEditText passwordField;
    private Button unlockButton;
    private Button fingerprintButton;
    private TextView errorText;
    /**
     * Static, so a single pending clear task is tracked for every instance of this class;
     * startClearTimer cancels whatever task is stored here before it schedules a new one.
     */
    private static TimerTask clearTimerTask;
    /**
     * A System.nanoTime() reading taken when the clear timer was last restarted; it is compared
     * against a 10,000,000,000 ns (10 s) window.
     */
    private long clearTimerStart;
    /**
     * Runs clear tasks on its own background thread until onDestroy cancels it.
     */
    private Timer timer = new Timer();

    private ImageView safeForeground;
    private RotateAnimation rotateAnimation;
    /**
     * Index 0 to 3 into the light sequence that clearAd cycles through.
     */
    private int lightFrame;
    /**
     * Stays null until the remote-config callback finds the holiday list enabled, so light cycling
     * in clearAd only happens after that.
     */
    private ImageView safeDressing;

    /**
     * Set by updateErrorText at the midway or last-attempt checkpoint; while true, refresh() only
     * accepts the special word and the safe does not spin.
     */
    private boolean requireSpecialWord = false;
    /**
     * These two flags stop the same checkpoint from asking for the special word a second time once
     * it has been entered.
     */
    private boolean halfAttemptWarned = false;
    private boolean lastAttemptWarned = false;
    /**
     * Set by a DATABASE_SCHEMA_ERROR response or restored from saved state; it turns the unlock
     * button into a store link and replaces the error text.
     */
    private boolean schemaError = false;

    /**
     * True from the moment refresh() starts an open or verify until a response or exception clears
     * it; while true, further refresh() calls are ignored.
     */
    private boolean unlockInProgress;
    private long unlockStartTime;
    /**
     * Holds the submitted password until the asynchronous result arrives, so SUCCESS can pass it
     * to the host; it is nulled after every response or exception.
     */
    private String pendingPassword;

    // Rotation state of the safe animation
    private int rotationDegrees = 0;
    /**
     * Flipped after each animation, so successive spins alternate direction.
     */
    private boolean rotateClockwise = true;
    /**
     * Number of 45-degree steps in the last spin; it sets the animation duration and prevents the
     * next random spin from repeating the same step.
     */
    private int lastRandomStep;

    /**
     * Assigned in onAttach and used by refresh() and updateErrorText.
     */
    protected RecordManager recordManager;

    /**
     * Starts as a buffering PendingCallbacks and is swapped for the activity in onAttach, then
     * back to a fresh buffer in onDetach.
     */
    private MasterPasswordCallbacks masterPasswordCallbacks = new PendingCallbacks();

    /**
     * Callback interface for reporting a master password has been picked up by the fragment
     */
    public interface MasterPasswordCallbacks {
        /**
         * Callback to the hosting component that a password has been entered
         */
        void onPasswordReady(String password);

        /**
         * Callback to the hosting component that the password has been wiped. Called when the user
         * exceeds the maximum number of password tries
         */
        void onPasswordWiped();

        /**
         * Fingerprint request is initiated
         */
        void onFingerprintRequested();
    }

    /**
     * Stands in for the host while detached: it records the last password and any wipe so onAttach
     * can replay them to the next activity.
     */
    private class PendingCallbacks implements MasterPasswordCallbacks {
        public String pendingPassword = null;
        public boolean pendingWipe;

        @Override
        public void onPasswordReady(String password) {
            // A later call overwrites an earlier one, so only the last password is replayed.
            this.pendingPassword = password;
        }

        @Override
        public void onPasswordWiped() {
            this.pendingWipe = true;
        }

        /**
         * Fingerprint requests made while detached are dropped rather than buffered.
         */
        @Override
        public void onFingerprintRequested() {
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives activity recreation, keeping the Timer, in-flight RecordManager
        // request and warning flags; onAttach then rebinds callbacks to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // Stops the Timer thread and discards any scheduled clear task.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * With restart true, the full 10 s window starts now; with restart false, only the time left
     * since clearTimerStart is scheduled. Any existing task is cancelled first, and an empty field
     * schedules nothing.
     */
    private void startClearTimer(boolean restart) {
        //cancel and remove any pending tasks
        if (clearTimerTask != null) {
            clearTimerTask.cancel();
        }

        if (passwordField.getText().length() != 0) { //no need to set the timer if nothing has been entered
            long timerRemaining = 10000000000L; //set to full interval
            // The full interval is kept in timerRemaining; only the start stamp moves.
            if (restart) clearTimerStart = System.nanoTime(); //reset timer start

            else {
                // Example: a start 3 s ago leaves 10e9 - 3e9 = 7e9 ns, which is scheduled below as
                // 7000 ms.
                timerRemaining = 10000000000L - (System.nanoTime() - clearTimerStart);

                // A negative value means the window already passed; a value above 10 s means the
                // start stamp lies after now. Both become 0, so the task runs immediately.
                if (timerRemaining > 10000000000L || timerRemaining < 0) {
                    timerRemaining = 0;
                }
            }

            //schedule another timer task
            clearTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer thread; the null check skips the clear when the
                    // fragment has no activity.
                    if (getActivity() != null) {
                        Log.d(TAG, "Timer expired, clearing password fields");

                        //have to do this on the main thread
                        android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
                        // The view may only be touched on the main thread, so the clear is posted
                        // to the main Looper.
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                passwordField.setText("");
                                passwordField.requestFocus();
                            }
                        });
                    }
                }
            };

            // Converts nanoseconds to the milliseconds that Timer.schedule expects.
            timer.schedule(clearTimerTask, timerRemaining / 1000000);
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit, including the programmatic setText("") from the clear task, restarts the
        // timer and triggers the light and rotation step.
        startClearTimer(true); //restart the clear timer
        //Cycle the lights and rotate the safe
        clearAd();
    }

    /**
     * Advances the holiday lights one frame, then, unless a spin is still running or the special
     * word is required, starts a spin of the safe cover. A non-empty field spins 1 to 4 random
     * 45-degree steps; an empty field spins back to a multiple of 360 degrees.
     */
    private void clearAd() {
        // Cycle the board lights.
        if (null != safeDressing) {
            lightFrame++;
            // The frames play set1, set2, set3, set2, then repeat, so the lights go back and
            // forth.
            lightFrame %= 4;
            String resName;
            switch (lightFrame) {
                case 0:
                    resName = "lights__set1_125dp";
                    break;
                case 1:
                    resName = "lights__set2_125dp";
                    break;
                case 2:
                    resName = "lights__set3_125dp";
                    break;
                case 3:
                    resName = "lights__set2_125dp";
                    break;
                default:
                    throw new IllegalStateException();
            }
            Context context = safeDressing.getContext();
            Resources resources = context.getResources();
            int drawableId = resources.getIdentifier(resName, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, so a missing asset is logged
            // instead of crashing.
            if (0 !=  drawableId) {
                Drawable back = resources.getDrawable(drawableId, null);
                safeDressing.setBackground(back);
            } else {
                Log.e(TAG, "Unable to find resource: " + resName);
            }
        }
        // rotate cover.
        if (null != safeForeground) {
            // If the animation hasn't ended yet don't start another one
            // Don't spin while the special word is required
            if ((rotateAnimation != null && !rotateAnimation.hasEnded()) || requireSpecialWord) {
                // A spin triggered during a running animation is skipped; onAnimationEnd re-runs
                // this method if the field is empty by then.
                return;
            }
            int rotationTargetDegrees;
            // Turn the safe to face the user when the password box is clear
            if (passwordField.getText().length() == 0) {
                // If the safe is already facing the user, don't move
                if (rotationDegrees % 360 == 0) {
                    return;
                }

                // Else the safe should rotate until straight ahead
                if (rotateClockwise) {
                    // Bring the count to 1 <= x <= 8
                    lastRandomStep = 8 - (rotationDegrees % 360) / 45;
                    rotationTargetDegrees = rotationDegrees + (lastRandomStep * 45);
                } else {
                    // rotationDegrees can go negative after counter-clockwise spins, and Java's %
                    // keeps the sign. At -90, -90 % 360 / 45 = -2, so the target is -90 - (-90) =
                    // 0, and the clamp below turns the step into 0.
                    lastRandomStep = (rotationDegrees % 360) / 45;
                    rotationTargetDegrees = rotationDegrees - (lastRandomStep * 45);
                }
            } else { // The field isn't clear. Rotate to a new (different) position
                int newStep;
                // We don't want two iterations in a row to be the same transition!
                do {
                    // There are 4 possible turning speeds
                    newStep = new Random().nextInt(4) + 1;
                } while (newStep == lastRandomStep);

                // The do/while guarantees this differs from the previous step; nextInt(4) + 1
                // gives 1 to 4.
                lastRandomStep = newStep;

                if (rotateClockwise) {
                    rotationTargetDegrees = rotationDegrees + (lastRandomStep * 45);
                } else {
                    rotationTargetDegrees = rotationDegrees - (lastRandomStep * 45);
                }
            }

            // ensure lastRandomStep is greater than or equal to zero
            lastRandomStep = lastRandomStep >= 0 ? lastRandomStep : 0;

            // The next spin goes the other way.
            rotateClockwise = !rotateClockwise;
            rotateAnimation = new RotateAnimation(
                    rotationDegrees, rotationTargetDegrees,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // Keeps the cover at its final angle after the animation ends instead of snapping
            // back.
            rotateAnimation.setFillAfter(true);
            // 0.2 second for rotation per step, meaning the spin could take between 0.2 and 1.6 seconds
            rotateAnimation.setDuration(lastRandomStep * 200);
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // If the field was emptied while this spin ran, the skipped return-to-front
                    // spin is started now.
                    if (passwordField.getText().length() == 0) {
                        clearAd();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Stored before the animation starts, so the next spin begins from this target even if
            // this one is cut short.
            rotationDegrees = rotationTargetDegrees;
            safeForeground.startAnimation(rotateAnimation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Stored as a boxed Long and read back with getLong in onViewStateRestored.
        bundle.putSerializable(SAVEKEY_CLEAR_TIMER_START, clearTimerStart);
        bundle.putBoolean(SAVEKEY_DB_SCHEMA_ERROR, schemaError);

    }

    @Override
    protected void onAdStepReady() {
        // The focus and soft-keyboard request runs 100 ms later on the main thread. It checks the
        // field and activity again because either may be gone by then.
        android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (null != passwordField && null != activity) {
                    passwordField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 100);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        //check if clear timer exists
        if (savedInstanceState != null) {
            // The saved start is compared with the current nanoTime: an expired window clears the
            // field at once, and a live one resumes with the time left.
            if (savedInstanceState.containsKey(SAVEKEY_CLEAR_TIMER_START)) {
                final long clearTimerStart = savedInstanceState.getLong(SAVEKEY_CLEAR_TIMER_START);
                if ((System.nanoTime() - clearTimerStart) >= 10000000000L) {
                    //have to do this on the main thread
                    android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            passwordField.setText("");
                            passwordField.requestFocus();
                        }
                    });
                } else {
                    // Must be assigned before startClearTimer(false), which computes the time left
                    // from this field.
                    this.clearTimerStart = savedInstanceState.getLong(SAVEKEY_CLEAR_TIMER_START);
                    startClearTimer(false); //start the timer with remaining time
                }
            } else {
                // Without a saved start, a full 10 s window begins; startClearTimer does nothing
                // if the field is empty.
                startClearTimer(true); //start a new timer
            }

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fresh buffer is installed so results that arrive while detached are replayed to the
        // next activity, not sent to the old one.
        masterPasswordCallbacks = new PendingCallbacks();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //initialize parent callbacks
        if (!(activity instanceof MasterPasswordCallbacks)) {
            // Host activities must implement MasterPasswordCallbacks; attaching to any other
            // activity fails here.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        MasterPasswordCallbacks oldCallbacks = this.masterPasswordCallbacks;
        this.masterPasswordCallbacks = (MasterPasswordCallbacks) activity;

        // Replays what the buffer captured while detached: first the password, then any wipe.
        if (oldCallbacks instanceof PendingCallbacks) {
            PendingCallbacks pending = (PendingCallbacks) oldCallbacks;

            if (pending.pendingPassword != null) {
                this.masterPasswordCallbacks.onPasswordReady(pending.pendingPassword);
            }

            if (pending.pendingWipe) {
                this.masterPasswordCallbacks.onPasswordWiped();
            }
        }

        //initialize RecordManager instance
        recordManager = RecordManager.getInstance(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fingerprint settings may change while paused, so button visibility is recomputed on
        // every resume.
        updateFingerprint();
    }

    private void updateFingerprint() {
        if (null == fingerprintButton) {
            return;
        }
        Activity activity = getActivity();
        // The button shows only when fingerprint unlock is enabled and an encrypted password is
        // stored; it stays gone if there is no activity.
        boolean showFPButton = (null != activity) ? FingerprintStore.isFingerprintEnabled(activity) : false;
        boolean hasStoredPassword = showFPButton ? FingerprintStore.hasEncryptedPassword(activity) : false;
        fingerprintButton.setVisibility(showFPButton && hasStoredPassword ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        //Check if we're using the minimal UI
        //Check for existence, as argument may be null
        boolean minimalUi = getArguments() != null && getArguments().containsKey("min_ui");

        final View view;

        // The minimal layout gets no ad container, no safe animation and no fingerprint button;
        // fingerprintButton stays null there.
        if (minimalUi) {
            view = inflater.inflate(R.layout.fragment_master_password_minimal, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_master_password_full, container, false);
            bindAdContainer(view); //set up the ad for the full UI only
        }

        passwordField = (PasswordEditText) view.findViewById(R.id.password);
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter, Done and the custom password IME action all submit through refresh().
                if (actionId == R.id.password_ime_action || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    refresh();
                    return true;
                }
                return false;
            }
        });

        // Registered after setup, so edits from here on drive the clear timer and the safe
        // animation.
        passwordField.addTextChangedListener(this);

        unlockButton = (Button) view.findViewById(R.id.unlock_button);
        errorText = (TextView) view.findViewById(R.id.error_text);
        if (!minimalUi) {
            // The fingerprint button exists only in the full layout; other code null-checks
            // fingerprintButton for that reason.
            fingerprintButton = (Button) view.findViewById(R.id.use_fingerprint_button);
            fingerprintButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    masterPasswordCallbacks.onFingerprintRequested();

                    // Set the fingerprint reminder counter when this is a password reminder
                    if (getArguments() != null && getArguments().getBoolean("password_reminder")) {
                        // A fingerprint request made from a password reminder resets the reminder
                        // counter to 15.
                        FingerprintStore.setReminderCounter(fingerprintButton.getContext(),
                                15);

                    }
                }
            });
        }

        // Restores a schema error from before recreation: the password field and fingerprint
        // button are locked, and the unlock button turns into the upgrade link.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVEKEY_DB_SCHEMA_ERROR)) {
            schemaError = savedInstanceState.getBoolean(SAVEKEY_DB_SCHEMA_ERROR);
            if (schemaError) {
                passwordField.setEnabled(false);
                unlockButton.setEnabled(true);
                unlockButton.setText(R.string.upgrade_version_button);
                if (null != fingerprintButton) {
                    fingerprintButton.setEnabled(false);
                }
            }
        }
        //Set initial error text
        updateErrorText(false);

        //bind buttons and change text based on current security state (create password or enter password)
        if (minimalUi) {
            ((ImageView) view.findViewById(R.id.safe_bg)).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.safe_fg)).setVisibility(View.GONE);
            // The minimal layout has no unlock button, so submission only happens through the
            // keyboard action.
            unlockButton.setVisibility(View.GONE);
            TextView temp = ((TextView) view.findViewById(R.id.password_label));
            // getArguments() is non-null here because minimalUi already required a "min_ui" key.
            if (getArguments().containsKey("label")) {
                int label = getArguments().getInt("label");
                temp.setText(label);
            } else {
                temp.setText(R.string.enter_current_password);
            }
            temp.setVisibility(View.VISIBLE);
        } else {
            this.safeForeground = (ImageView) view.findViewById(R.id.safe_fg);
            final Activity activity = getActivity();
            // Remote config is fetched only when Google services are enabled and the application
            // provides a config instance.
            if (null != activity && !PKUtil.isGoogleServicesDisabled(getActivity())) {
                PKApplication app = (PKApplication) activity.getApplication();
                final com.google.firebase.remoteconfig.FirebaseRemoteConfig firebaseConfig = app.getRemoteConfig();
                if (null != firebaseConfig) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    long cacheExpiration;
                    Resources res = getResources();
                    // If a refresh has been forced, expire the cache
                    if (prefs.getBoolean("force_firebase_refresh_holiday_theme", res.getBoolean(R.bool.prefForeceFirebaseRefreshHolidayTheme))) {
                        // A forced refresh passes 0. The preference is reset only when
                        // task.isSuccessful() returns true, so it stays forced until then.
                        cacheExpiration = 0L;
                    } else {
                        // fetch() takes its cache expiration in seconds, so 43200 means values up
                        // to 12 hours old are reused.
                        cacheExpiration = 43200L;
                    }
                    final View root = view;
                    firebaseConfig.fetch(cacheExpiration)
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                            // Fetched values are activated, and the forced-refresh flag is
                            // cleared, only on success.
                            if (task.isSuccessful()) {
                                firebaseConfig.activateFetched();
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(root.getContext()).edit();
                                editor.putBoolean("force_firebase_refresh_holiday_theme", false);
                                editor.apply();
                            } else {
                                Log.e(TAG, "Config fetch for Ad ID failed");
                            }
                            // Show the holiday dressing if enabled
                            if (PKUtil.isHolidayListEnabled(safeForeground.getContext())) {
                                // The holiday dressing is checked whether or not the fetch
                                // succeeded; assigning safeDressing here is what turns on light
                                // cycling in clearAd.
                                safeDressing = (ImageView) root.findViewById(R.id.safe_dressing);
                                safeDressing.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }

        // This is the same view as unlockButton.
        final Button myButton = (Button) view.findViewById(R.id.unlock_button);
        myButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After a schema error, the button opens the store listing instead of unlocking;
                // resolveActivity avoids starting an intent that no app can handle.
                if (schemaError) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.marketLocation)));
                    if (null != intent.resolveActivity(getActivity().getPackageManager())) {
                        startActivity(intent);
                    }
                    return;
                }
                refresh();
            }
        });

        return view;
    }

    /**
     * Display the error/info box and text. Sets errorText visibility and password mask.
     *
     * @param isPasswordError indicates if an error message should be displayed (when user enters an incorrect password)
     *
     * Important details:
     * - Sets the visiblility of the error message text box. TextView
     * - Sets the error message
     * - Sets password field masking
     * - Sets special word requirement at the midway or final-attempt checkpoint
     */
    private void updateErrorText(boolean isPasswordError) {
        if (schemaError) {
            // A schema error takes priority over every attempt-count message and leaves the
            // password masking unchanged.
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.database_schema_error);
        } else {
            // recordManager comes from onAttach, which precedes onCreateView's call here. From
            // half the maximum failures on, the field shows the password unmasked.
            int failedAttempts = recordManager.getFailedAttempts();
            int maxAttempts = recordManager.getMaxFailedAttempts();

            // Example with max 10: the midway checkpoint is at 5 failures and the last-attempt
            // checkpoint at 9; each asks for the special word once, until its flag is set in
            // refresh().
            boolean reachedMidway = (failedAttempts == (maxAttempts / 2) && !halfAttemptWarned);
            boolean reachedCheckpoint = (failedAttempts == (maxAttempts - 1) && !lastAttemptWarned);

            // With no failures, a bad password (currently only a too-short one) outranks the
            // first-boot and reminder messages, which come from the arguments.
            if (failedAttempts == 0) {
                Bundle args = getArguments();
                if (isPasswordError) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.error_invalid_password);
                } else if (null != args && args.getBoolean("first_boot_warning")) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.first_boot_message);
                } else if (null != args && args.getBoolean("password_reminder")) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.fp_enabled_pwd_requested);
                } else {
                    errorText.setVisibility(View.GONE);
                }
            } else if (reachedMidway || reachedCheckpoint) {
                // Sets the gate that refresh() checks; until the word is entered, no unlock is
                // attempted.
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.enter_blackberry);
                requireSpecialWord = true;
            } else if (failedAttempts == (maxAttempts - 1)) {
                // Reached at the last attempt once the special word for that checkpoint has been
                // entered.
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(String.format(getString(R.string.wrong_password_last_attempt)));
            } else if (failedAttempts > 0) {
                // Example with max 10 and 3 failures: the string is formatted with min(10, 4) = 4
                // and 10.
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(String.format(getString(R.string.wrong_password),
                        Math.min(maxAttempts, failedAttempts+1), maxAttempts));
            }

            // Example with max 10: from 5 failures on, the password is shown in plain text.
            passwordField.setShowPassword(failedAttempts >= (maxAttempts / 2));
        }
    }

    // Attempts to unlock with the entered password
    @Override
    public void refresh() {
        // The button and editor action can both fire while a request is in flight; only the first
        // starts one.
        if (unlockInProgress) {
            // Already attempting to verify the password, ignore the event.
            return;
        }

        passwordField.setError(null);
        String enteredPassword = passwordField.getText().toString();
        boolean passwordError = false;
        try {
            // While the gate is set, only the literal word "blackberry" is accepted. The field is
            // cleared whether or not it matched, and no unlock is attempted.
            if (requireSpecialWord) {
                if (enteredPassword.equals("blackberry")) {
                    requireSpecialWord = false;
                    // Once the special word has been entered, don't ask for it again at this checkpoint
                    int fail = recordManager.getFailedAttempts();
                    int max = recordManager.getMaxFailedAttempts();
                    // A checkpoint's warned flag is set only when the current failure count
                    // matches it; at the last attempt both flags are set so the midway gate cannot
                    // come back.
                    if (fail == max/2) {
                        halfAttemptWarned = true;
                    } else if (fail == max-1) {
                        halfAttemptWarned = true;
                        lastAttemptWarned = true;
                    }
                }
                passwordField.setText("");
            } else if (isPasswordLongEnough(enteredPassword)) {
                Bundle b = getArguments();
                // Kept so the SUCCESS branch can hand it to the host.
                pendingPassword = enteredPassword;

                unlockStartTime = System.nanoTime();

                // The minimal layout only verifies the password against the record store; the full
                // layout opens the store with it.
                if (null != b && b.containsKey("min_ui")) {
                    Log.d(TAG, "Attempting password verify");

                    recordManager.verifyPassword(enteredPassword.toCharArray(), this);
                    unlockInProgress = true;
                } else {
                    Log.d(TAG, "Attempting password open");
                    recordManager.open(enteredPassword.toCharArray(), this);
                    unlockInProgress = true;
                }

                // Both buttons stay disabled until a non-success response re-enables them.
                unlockButton.setEnabled(false);
                if (null != fingerprintButton) {
                    fingerprintButton.setEnabled(false);
                }
            } else {
                // Password too short
                passwordError = true;
                // A password shorter than six code points is discarded, and updateErrorText shows
                // the invalid-password message.
                passwordField.setText("");
            }
        } finally {
            // Runs on every path, so a correct special word clears the gate and a wrong one leaves
            // it set.
            updateErrorText(passwordError);
        }
    }

    private boolean isPasswordLongEnough(String pass) {
        // Counts Unicode code points, not UTF-16 chars, so a surrogate pair counts as one
        // character.
        return PasswordStrength.codePointLength(pass) >= 6;
    }

    // handle asynchronous responses from the record manager
    @Override
    public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation operation, Object result) {
        // Always clear out the pending password
        try {
            // Only VERIFY_PASSWORD and OPEN are handled and return true; any other operation
            // returns false, but pendingPassword is still cleared.
            switch (operation) {
                case VERIFY_PASSWORD:
                case OPEN:
                    Log.d(TAG, "UI unlock response time: " + ((System.nanoTime() - unlockStartTime) / (1000 * 1000)) + " ms");
                    // For these operations, the result is assumed to be a
                    // RecordManager.PasswordResult.
                    RecordManager.PasswordResult pwResult = (RecordManager.PasswordResult)result;
                    Activity activity = getActivity();
                    switch(pwResult) {
                        case SUCCESS:
                            Log.d(TAG, "Password entered correctly");
                            // unlockInProgress is reset only by INVALID_NOWIPE and by the
                            // exception handler, so after the other outcomes later refresh() calls
                            // stay ignored.
                            passwordField.setEnabled(false);
                            // Goes to the buffer if the fragment is detached, and onAttach replays
                            // it.
                            masterPasswordCallbacks.onPasswordReady(pendingPassword);
                            // Reset fingerprint reminder counter
                            if (null != activity) {
                                FingerprintStore.setReminderCounter(activity, 15);
                            }

                            complete();
                            break;
                        case INVALID_NOWIPE:
                            // The controls that refresh() disabled are re-enabled; the refreshed
                            // failure count then drives updateErrorText below.
                            passwordField.setText("");
                            passwordField.setEnabled(true);

                            unlockButton.setEnabled(true);
                            if (null != fingerprintButton) {
                                fingerprintButton.setEnabled(true);
                            }

                            passwordField.requestFocus();
                            Log.e(TAG, "Password Incorrect");
                            unlockInProgress = false;
                            break;
                        case INVALID_WIPE:
                            Log.e(TAG, "Password Incorrect. Max attempts reached! Database wiped!");
                            // The controls stay disabled; the host decides what happens after the
                            // wipe.
                            masterPasswordCallbacks.onPasswordWiped();
                            break;
                        case DATABASE_SCHEMA_ERROR:
                            // The password field stays disabled while the unlock button is
                            // re-enabled as the store link handled by its click listener.
                            passwordField.setText("");
                            passwordField.setEnabled(false);

                            if (null != fingerprintButton) {
                                fingerprintButton.setEnabled(false);
                            }

                            unlockButton.setEnabled(true);
                            unlockButton.setText(R.string.upgrade_version_button);

                            if (null != activity) {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            }
                            schemaError = true;
                            Log.e(TAG, "Database schema error!");
                            break;
                    }
                    // Rereads the failure count, which RecordManager has now updated, to pick the
                    // message, checkpoint and masking.
                    updateErrorText(false);
                    return true;
            }
        }
        finally {
            // Runs even when the cast or a callback throws, so a submitted password is never kept
            // after a response.
            pendingPassword = null;
        }

        return false;
    }

    @Override
    public boolean onRecordManagerAsyncException(RecordManager.RecordManagerListener.RecordManagerOperation operation, Throwable throwable) {
        // Both branches only log; in either case the request is treated as finished so the user
        // can try again.
        if (throwable instanceof SubfieldLoadException) {
            Log.e(TAG, "Failed to get records. RecordManager database is closed. - " + throwable.toString());
        } else {
            Log.e(TAG, "Failed to get records. Unknown exception thrown. - " + throwable.toString());
        }
        // The buttons that refresh() disabled are not re-enabled here.
        unlockInProgress = false;
        pendingPassword = null;
        return true;
    }
}
