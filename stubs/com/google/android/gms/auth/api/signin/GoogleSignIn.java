// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn):
// remembers the signed-in local account in the app's storage, as Play services would on a device.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static final String PREFS = "google_sign_in";
    private static final String KEY_EMAIL = "account_email";

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    /**
     * Reads the sign-in screen's answer. Without an account in it (the screen was left) the
     * sign-in fails as cancelled.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_ACCOUNT_EMAIL);
        if (email == null) {
            return new Task<>(null, new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        return new Task<>(new GoogleSignInAccount(email), null);
    }

    /** Called by the stand-in sign-in screen. */
    public static void signIn(Context context, String email) {
        prefs(context).edit().putString(KEY_EMAIL, email).commit();
    }

    static void signOut(Context context) {
        prefs(context).edit().remove(KEY_EMAIL).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
