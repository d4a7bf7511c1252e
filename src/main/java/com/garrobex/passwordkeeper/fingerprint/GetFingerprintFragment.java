/*
 * Unlocks the record store with a fingerprint. Once the ad step is ready, it builds a decrypt
 * cipher from FingerprintStore and starts a FingerprintUiHelper with it. On a match, it decrypts
 * the stored master password and asks RecordManager to open the store with it. The RecordManager
 * response decides the outcome for the host Listener: success hands the password over, a wrong
 * password disables fingerprint and cancels, and a wipe is reported. Events that arrive while no
 * activity is attached are recorded by a NoOpListener and replayed on the next attach. The view
 * also fetches remote config, and when a password change is needed it animates a decoration image
 * for up to 20 frames.
 */
package com.garrobex.passwordkeeper.fingerprint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.data.FieldException;
import com.garrobex.data.RecordManager;
import com.garrobex.data.SubfieldLoadException;
import com.garrobex.passwordkeeper.AdFragment;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.util.PKUtil;

import javax.crypto.Cipher;

public class GetFingerprintFragment extends AdFragment implements RecordManager.RecordManagerListener, FingerprintUiHelper.UiCallback {

    /**
     * Starts as a NoOpListener so callbacks before attach or after detach neither fail nor get
     * lost.
     */
    private Listener listener = new NoOpListener();
    protected RecordManager passwordVerifier;
    private FingerprintUiHelper.UiHelperFactory uiHelperFactory;
    private FingerprintUiHelper uiHelper;
    private FingerprintManager.CryptoObject cryptoObject;
    private Cipher cipher;
    /**
     * Decrypted password held between the open call and its response; onRecordManagerResponse
     * clears it on every path.
     */
    private String pendingPassword;
    private Button usePasswordButton;
    /**
     * System.nanoTime when the open request started, used only for logging the response time.
     */
    private long unlockStartNanos;

    /**
     * Number of animation frames shown so far; the light animation stops once it reaches 20.
     */
    private int lightFrame;
    private Handler lightHandler;
    private Runnable lightRunnable;
    private ImageView dressingView;

    private class NoOpListener implements Listener {
        public String pendingPassword = null;
        public boolean cleared;

        @Override
        public void onPasswordWiped() {
            cleared = true;
        }

        @Override
        public void onCancel() {
            // no op
        }

        @Override
        public void onPasswordReady(String password) {
            pendingPassword = password;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fresh NoOpListener per detach means only events from this detached period are
        // replayed.
        listener = new NoOpListener();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Listener) {
            Listener old = listener;
            listener = ((Listener) activity);
            // Replay happens only when the previous listener was a NoOpListener: the password
            // first, then the wipe flag.
            if (old instanceof NoOpListener && ((NoOpListener) old).pendingPassword != null) {
                listener.onPasswordReady(((NoOpListener) old).pendingPassword);
            }
            if (old instanceof NoOpListener && ((NoOpListener) old).cleared) {
                listener.onPasswordWiped();
            }
        } else {
            // The host activity must implement Listener.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        passwordVerifier = RecordManager.getInstance(activity);
    }

    @Override
    public void refresh() {
        // no op
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory is created once per fragment with the system FingerprintManager; the helper
        // itself is rebuilt with each new view.
        uiHelperFactory = new FingerprintUiHelper.UiHelperFactory(
                getActivity().getSystemService(FingerprintManager.class));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dressingView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_get_fingerprint, container, false);

        // showDelay is false, so onSuccess follows a match immediately.
        uiHelper = uiHelperFactory.create(
                (ImageView) view.findViewById(R.id.safe_fg),
                R.drawable.ic_fingerprint_dial,
                R.drawable.ic_fingerprint_dial_correct,
                R.drawable.ic_fingerprint_dial_error,
                (TextView) view.findViewById(R.id.fingerprint_status),
                false, this);

        usePasswordButton = (Button) view.findViewById(R.id.use_password_button);
        usePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Use password" sends the user back to password entry through onCancel.
                listener.onCancel();
            }
        });

        Activity activity = getActivity();
        // Remote config is skipped when there is no activity or when PKUtil reports Google
        // services disabled.
        if (activity != null && !PKUtil.isGoogleServicesDisabled(getActivity())) {
            final com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig = ((PKApplication)activity.getApplication()).getRemoteConfig();
            if (remoteConfig != null) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                // The cache time is 0 when the force flag is set (its default comes from a boolean
                // resource), and 43200 seconds otherwise.
                long cacheTime = sp.getBoolean("force_firebase_refresh_holiday_theme", getResources().getBoolean(R.bool.prefForeceFirebaseRefreshHolidayTheme)) ? 0 : 43200; // 12 hours = 43200 seconds

                remoteConfig.fetch(cacheTime).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After a successful fetch, the values are activated and the force
                            // flag is cleared, so later fetches use the 12-hour cache again.
                            remoteConfig.activateFetched();

                            // clear the forced refresh flag
                            Context context = view.getContext();
                            SharedPreferences.Editor editor =
                                    PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.putBoolean("force_firebase_refresh_holiday_theme", false);
                            editor.apply();
                        } else {
                            Log.e("GetFingerprintFragment", "Config fetch for Ad ID failed");
                        }

                        // Runs whether or not the fetch succeeded; the decoration only appears
                        // when PKUtil.needsPasswordChange is true.
                        if (PKUtil.needsPasswordChange(view.getContext())) {
                            dressingView = (ImageView) view.findViewById(R.id.safe_dressing);
                            dressingView.setVisibility(View.VISIBLE);
                            lightHandler = new Handler(Looper.getMainLooper());
                            lightRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Reposts itself every second while fewer than 20 frames have
                                    // been shown and the view still exists; after that it sets
                                    // "lights_default". Traced: frames 1 to 20 take about 20 s,
                                    // then the default appears about 1 s later.
                                    if (lightFrame < 20 && dressingView != null) {
                                        advanceLightFrame();
                                        lightHandler.postDelayed(lightRunnable, 1000);
                                    } else {
                                        setLightDrawable("lights_default");
                                    }
                                }
                            };
                            lightHandler.postDelayed(lightRunnable, 1000);
                        }
                    }
                });
            }
        }

        bindAdContainer(view);

        return view;
    }

    // Cycles the lights drawable to the next frame
    private void advanceLightFrame() {
        lightFrame++;
        String drawableName;
        // The frame number modulo 4 gives 1 to set2, 2 to set3, 3 to set2 and 0 to set1, so the
        // lights cycle set2, set3, set2, set1. The default branch cannot be reached with a
        // non-negative counter.
        switch (lightFrame % 4) {
            case 0:
                drawableName = "lights__set1_125dp";
                break;
            case 1:
                drawableName = "lights__set2_125dp";
                break;
            case 2:
                drawableName = "lights__set3_125dp";
                break;
            case 3:
                drawableName = "lights__set2_125dp";
                break;
            default:
                throw new IllegalStateException();
        }
        setLightDrawable(drawableName);
    }

    private void setLightDrawable(String drawableName) {
        if (dressingView != null) {
            Context context = dressingView.getContext();
            Resources res = context.getResources();
            // The drawable is looked up by name at runtime; an id of 0 means no such resource and
            // is only logged.
            int resId = res.getIdentifier(drawableName, "drawable", context.getPackageName());
            if (resId != 0) {
                Drawable drawable = res.getDrawable(resId, null);
                dressingView.setBackground(drawable);
            } else {
                Log.e("GetFingerprintFragment", "Unable to find resource: " + drawableName);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onAdStepReady() {
        // A null cipher leads to disabling fingerprint, falling back to password entry and showing
        // a toast.
        cipher = FingerprintStore.createDecryptCipher(getContext());
        if (cipher == null) {
            // Keys have been invalidated
            FingerprintStore.disableFingerprint(getContext());
            listener.onCancel();
            Toast toast = Toast.makeText(getContext(), getString(R.string.fingerprint_keys_invalidated), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // Wrapping the cipher in a CryptoObject lets a successful authentication unlock it for
            // decryptPassword.
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            uiHelper.startListening(cryptoObject);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor and the helper's callbacks while the fragment is not in the foreground.
        uiHelper.stopListening();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onSuccess() {
        try {
            // Decrypts with the cipher unlocked by this authentication. A null result shows a
            // failure toast and cancels; a FieldException shows a version-specific toast and
            // cancels.
            String pwd = FingerprintStore.decryptPassword(cipher, getContext());
            if (pwd != null) {
                Log.d("GetFingerprintFragment", "Attempting password verify");
                unlockStartNanos = System.nanoTime();
                pendingPassword = pwd;
                // open is asynchronous and reports back through onRecordManagerResponse; the
                // password button is disabled so the user cannot switch modes mid-unlock.
                passwordVerifier.open(pwd.toCharArray(), this);
                if (usePasswordButton != null) {
                    usePasswordButton.setEnabled(false);
                }
            } else {
                Toast toast = Toast.makeText(getContext(), getString(R.string.fingerprint_get_failure), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                listener.onCancel();
            }
        } catch (FieldException e) {
            Toast toast = Toast.makeText(getContext(), getString(R.string.fingerprint_get_failure_version), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            listener.onCancel();
        }
    }

    @Override
    public void onFailure() {
        // no op
    }

    @Override
    public void onRetryError(int errorCode) {
        // A canceled error, for example after stopListening, is ignored; any other error sends the
        // user to password entry.
        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            listener.onCancel();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation operation, Object payload) {
        try {
            // VERIFY_PASSWORD and OPEN are handled alike; other operations return false as
            // unhandled, and the finally block still clears pendingPassword.
            switch (operation) {
                case VERIFY_PASSWORD:
                case OPEN:
                    // Elapsed nanoseconds divided by 1,000,000 gives milliseconds; for example,
                    // 250,000,000 ns logs as 250 ms.
                    Log.d("GetFingerprintFragment", "UI unlock response time: " + ((System.nanoTime() - unlockStartNanos) / 1000000L) + " ms");

                    Activity activity = getActivity();

                    switch ((RecordManager.PasswordResult) payload) {
                        case SUCCESS:
                            // verified master password
                            Log.d("GetFingerprintFragment", "Password entered correctly");
                            if (activity != null) {
                                // Each successful fingerprint unlock decrements the reminder
                                // counter kept by FingerprintStore.
                                FingerprintStore.decrementReminderCounter(activity);
                            }
                            // The password is handed to the listener before complete() runs.
                            listener.onPasswordReady(pendingPassword);
                            complete();
                            break;
                        case INVALID_NOWIPE: // password was invalid
                            Log.e("GetFingerprintFragment", "Password Incorrect");
                            if (activity != null) {
                                // The stored password no longer matches, so fingerprint unlock is
                                // turned off and the user is sent to password entry with a toast.
                                FingerprintStore.disableFingerprint(activity);
                            }
                            listener.onCancel();
                            if (activity != null) {
                                Toast toast = Toast.makeText(activity, activity.getString(R.string.fingerprint_keys_invalidated), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            break;
                        case INVALID_WIPE: // password invalid and database wiped
                            Log.e("GetFingerprintFragment", "Password Incorrect (from FP). Max attempts reached! Database wiped!");
                            // Only onPasswordWiped is sent here, not onCancel.
                            listener.onPasswordWiped();
                            break;
                        case DATABASE_SCHEMA_ERROR:
                            Log.e("GetFingerprintFragment", "Database schema error!");
                            listener.onCancel();
                            break;
                    }
                    break;
                default:
                    return false;
            }
        } finally {
            pendingPassword = null;
        }
        return true;
    }

    @Override
    public boolean onRecordManagerAsyncException(RecordManager.RecordManagerListener.RecordManagerOperation operation, Throwable throwable) {
        if (throwable instanceof SubfieldLoadException) {
            Log.e("GetFingerprintFragment", "Failed to get records. RecordManager database is closed. - " + throwable.toString());
        } else {
            Log.e("GetFingerprintFragment", "Failed to get records. Unknown exception thrown. - " + throwable.toString());
        }
        // Any asynchronous failure drops the held password and falls back to password entry; it is
        // always reported as handled.
        pendingPassword = null;
        listener.onCancel();

        return true;
    }

    public interface Listener {
        void onPasswordWiped();

        void onPasswordReady(String password);

        void onCancel();
    }
}
