// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin.GoogleSignInClient):
// the stand-in sign-in screen signs in the plain local account; signing out forgets it. No network.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut(context);
        return new Task<>(true);
    }
}
