// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin.GoogleSignInApi):
// the sign-in screen signs in the plain local account; revoking forgets it. No network.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    /**
     * Reads the sign-in screen's answer. Without an account in it (the screen was left) the
     * sign-in counts as cancelled.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_ACCOUNT_EMAIL);
        if (email == null) {
            return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email), new Status(CommonStatusCodes.SUCCESS));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        GoogleSignIn.signOut(client.getContext());
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
