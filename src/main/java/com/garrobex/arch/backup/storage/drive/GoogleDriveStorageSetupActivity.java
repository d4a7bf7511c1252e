package com.garrobex.arch.backup.storage.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

/**
 * This class provides UI for setup or configuration of Google Drive storage. Configuration
 * is handled by an "intent action" by the {@link GoogleDriveStorage} class.
 * <p>
 * Currently this app simply launches the Google drive SignInClient
 */
public class GoogleDriveStorageSetupActivity extends Activity {
    /**
     * Request code used in onActivityResult to tell the sign-in result apart from any other
     * activity result.
     */
    private static final int INTENT_REQUEST_SIGNIN = 1;

    /**
     * The initial entry point of the activity, launch a SignInClient.
     *
     * @param savedInstanceState saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sign-in starts as soon as the activity is created. This activity shows no UI of its own,
        // and every path through handleSignInResult ends with finish().
        startSignIn();
    }

    /**
     * Starts a signin activity using the intent already supplied by the GoogleDriveStorage.
     */
    private void startSignIn() {
        Intent signInIntent = GoogleDriveStorage.getSignInClient(this).getSignInIntent();
        startActivityForResult(signInIntent, INTENT_REQUEST_SIGNIN);
    }

    /**
     * Callback for when the SignInClient returns a result.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case INTENT_REQUEST_SIGNIN:
                // Only a result carrying INTENT_REQUEST_SIGNIN is turned into a sign-in task.
                // Other request codes go straight to the default handling.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the sign in has succeeded, then return an activation intent to setup the storage.
     * <p>
     * If it failed, then return a result code derived from the sign in status code.
     *
     * @param completedTask the completed task
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, so reaching the next line means
            // an account is available.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.i("Backup", "Google Drive sign in succeeded");
            Context applicationContext = getApplicationContext();
            // The result intent names GoogleDriveStorage with the activation action and the
            // storage MIME type. It also carries the account, so the caller can activate the
            // storage from this one intent.
            Intent intent = new Intent(applicationContext, GoogleDriveStorage.class);
            intent.setAction("com.garrobex.arch.backup.action.ACTIVATE_STORAGE");
            intent.setType("vnd.blackberry.backup.storage/google.drive");
            // Send the sign in response to GoogleDriveStorage.
            intent.putExtra("signInAccount", account);
            // The result must be set before finish() for the caller to receive it.
            setResult(RESULT_OK, intent);
            finish();
        } catch(ApiException e) {
            int statusCode = e.getStatusCode();
            // The ApiException status code indicates the detailed failure reason.
            Log.e("Backup", "signInResult:failed code=" + statusCode);
            Log.e("Backup", "signInResult:failed message", e);
            Throwable cause = e.getCause();
            if(cause != null) {
                Log.e("Backup", "signInResult:failed throwable", cause);
            }
            // Sign-in status codes map to this activity's own result codes. Both cancel codes
            // report RESULT_CANCELED, and any code not listed here yields 3402.
            switch(statusCode) {
                case CommonStatusCodes.INVALID_ACCOUNT:
                    setResult(3401);
                    break;
                case CommonStatusCodes.NETWORK_ERROR:
                    setResult(3400);
                    break;
                case CommonStatusCodes.CANCELED:
                case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                    setResult(RESULT_CANCELED);
                    break;
                default:
                    setResult(3402);
                    break;
            }
            finish();
        }
    }
}
