// Stand-in for Google Play services' sign-in screen
// (com.google.android.gms.auth.api.signin.internal.SignInHubActivity): it shows nothing, signs in
// the plain local account of this device and returns it to the caller.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_ACCOUNT_EMAIL = "com.google.android.gms.auth.api.signin.EXTRA_ACCOUNT_EMAIL";

    /** The one account the local stand-in knows. */
    private static final String LOCAL_ACCOUNT_EMAIL = "local@localhost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignIn.signIn(this, LOCAL_ACCOUNT_EMAIL);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT_EMAIL, LOCAL_ACCOUNT_EMAIL));
        finish();
    }
}
