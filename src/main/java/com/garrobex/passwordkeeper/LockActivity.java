/*
 * Runs the unlock screen: on first creation it picks a fingerprint or master-password fragment
 * from the fingerprint store and reminder settings, and those fragments report back through the
 * callback methods here. onCancel and onFingerprintRequested swap between the two fragments in the
 * container. onPasswordReady stores the password for fingerprint use when needed, checks it
 * against a changed minimum-strength restriction, unlocks the app and then hands off to autofill
 * or finishes. onPasswordWiped resets the app and, for users with a Google account, connects a
 * client only to revoke its access; the connection callbacks then disconnect it and finish the
 * screen.
 */
package com.garrobex.passwordkeeper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrobex.data.PasswordStrength;
import com.garrobex.data.StrengthResult;
import com.garrobex.passwordkeeper.backup.BackupManager;
import com.garrobex.passwordkeeper.fingerprint.GetFingerprintFragment;
import com.garrobex.passwordkeeper.fingerprint.FingerprintStore;
import com.garrobex.passwordkeeper.util.LockPolicy;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;

public class LockActivity extends LockAwareActivity
        implements GetMasterPasswordFragment.MasterPasswordCallbacks,
        GetFingerprintFragment.Listener, SessionCallbacks, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Null until a wipe needs it; it is built once in connectGoogleClient and reused if that
     * method runs again.
     */
    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        // A restored instance already gets its fragment back from the fragment manager, so a
        // fragment is added only on first creation; adding it again would stack a second one in
        // the container.
        if (savedInstanceState == null) {
            // When policy forbids fingerprint unlock, the store is switched off first, so the
            // checks below fall through to the master password.
            if (LockPolicy.isFingerprintUnlockDisabled()) {
                FingerprintStore.disableFingerprint(this);
            }
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            final boolean showReminder =
                    settings.getBoolean("pref_fingerprint_password_reminder",
                            getResources().getBoolean(R.bool.prefFingerprintPasswordReminderDefault));
            // Fingerprint is offered when it is enabled, a password is stored for it, and the
            // reminder is either off or still has count left. For example, with the reminder on
            // and a counter of 3 the fingerprint fragment is shown; with a counter of 0 the master
            // password is asked for instead.
            if (FingerprintStore.isFingerprintEnabled(this) && FingerprintStore.hasEncryptedPassword(this) && (!showReminder || (showReminder && FingerprintStore.getReminderCounter(this) > 0))) {
                getFragmentManager().beginTransaction()
                        .add(R.id.container, new GetFingerprintFragment())
                        .commit();
            } else {
                final GetMasterPasswordFragment f = new GetMasterPasswordFragment();
                // The same store state with an exhausted counter means the password is being asked
                // as a reminder, which the fragment learns from the password_reminder argument.
                if (FingerprintStore.isFingerprintEnabled(this) && FingerprintStore.hasEncryptedPassword(this) && FingerprintStore.getReminderCounter(this) <= 0) {
                    final Bundle args = new Bundle();
                    args.putBoolean("password_reminder", true);
                    f.setArguments(args);
                }
                getFragmentManager().beginTransaction()
                        .add(R.id.container, f)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void finish() {
        if (isTaskRoot()) {
            // As root of its task, finishing also removes the task, so the app does not linger in
            // the recent tasks list.
            finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    @Override
    public void onTimeout() {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the lock screen
        // cannot be dismissed to reveal the screen beneath it.
        moveTaskToBack(true);
    }

    @Override
    public void onPasswordReady(final String password) {
        // The first master password entered after fingerprint is enabled is stored encrypted, so
        // later unlocks can use the fingerprint fragment.
        if (FingerprintStore.isFingerprintEnabled(this) && !FingerprintStore.hasEncryptedPassword(this)) {
            FingerprintStore.encryptPassword(this, password);
        }
        final PKApplication app = (PKApplication) getApplicationContext();
        if (app.isRestrictionsChanged()) {
            final int minStrength = LockPolicy.getMasterPasswordMinStrength();
            final StrengthResult strength = PasswordStrength.evaluateStrength(password.toCharArray());
            // Only minimums from 1 to 100 apply. With a minimum of 60 and a password scored 40,
            // the change-password screen is started and the flag stays set, so the check repeats
            // on the next unlock; in every other case the flag is cleared.
            if (minStrength > 0 && minStrength <= 100 && strength.strength < minStrength) {
                final Intent intent = new Intent();
                intent.setClass(this, ChangePasswordActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("disable_close_msg_id", R.string.security_settings_changed);
                intent.putExtra("label", R.string.enter_password_restricted);
                startActivity(intent);
            } else {
                app.clearRestrictionsChanged();
            }
        }

        ((PKApplication) getApplicationContext()).unlockApp();
        // When finishAuthentication returns false the screen finishes here; otherwise ending it is
        // left to that call.
        if (!com.garrobex.passwordkeeper.autofill.FillResponseFactory.finishAuthentication(this)) {
            finish();
        }
    }

    @Override
    public void onPasswordWiped() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean hasGoogleAccount = settings.getBoolean("has_google_account", false);
        ((PKApplication) getApplicationContext()).resetApp(this);
        if (hasGoogleAccount) {
            // Finishing is left to the connection callbacks below. Every one of them calls
            // disconnect() on the client and then finishes.
            connectGoogleClient();
        } else {
            finish();
        }
    }

    private void connectGoogleClient() {
        if (googleApiClient == null) {
            final GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                            .build();
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // Optional sign-in mode; the result arrives in onConnected, onConnectionSuspended or
        // onConnectionFailed.
        googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    @Override
    public void onCancel() {
        // Leaving the fingerprint prompt replaces it with a master-password fragment that has no
        // reminder argument.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new GetMasterPasswordFragment())
                .commitAllowingStateLoss();
    }

    @Override
    public void onFingerprintRequested() {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new GetFingerprintFragment())
                .commitAllowingStateLoss();
    }

    /**
     * The result is logged only when isSuccess() is false. The activity finishes either way.
     */
    @Override
    public void onConnected(final Bundle connectionHint) {
        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(final Status revokeResult) {
                if (!revokeResult.isSuccess()) {
                    BackupManager.logStatusResult("LockActivity", "revokeAccess", revokeResult);
                }
                googleApiClient.disconnect();
                finish();
            }
        });
    }

    @Override
    public void onConnectionSuspended(final int i) {
        // The suspension cause code is only logged; revocation is not retried.
        Log.e("LockActivity", "Unable to revoke account, connection suspended: " + i);
        googleApiClient.disconnect();
        finish();
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // Logged only when isSuccess() is false. The activity finishes either way.
        if (!connectionResult.isSuccess()) {
            BackupManager.logConnectionResult("LockActivity", "unable to revoke account (lock screen)",
                    connectionResult);
        }
        googleApiClient.disconnect();
        finish();
    }

    /**
     * Creates the authentication step of an autofill response: the intent sender starts this
     * screen, which hands the response for the form back once the vault is unlocked.
     */
    public static android.content.IntentSender createAuthIntentSender(android.content.Context context) {
        // Request code 0 with FLAG_CANCEL_CURRENT means each call cancels the previous pending
        // intent for this screen and creates a new one.
        Intent intent = new Intent(context, LockActivity.class);
        return android.app.PendingIntent.getActivity(context, 0, intent,
                android.app.PendingIntent.FLAG_CANCEL_CURRENT | android.app.PendingIntent.FLAG_MUTABLE)
                .getIntentSender();
    }
}
