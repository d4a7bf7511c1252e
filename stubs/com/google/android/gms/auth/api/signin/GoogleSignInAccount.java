// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin.GoogleSignInAccount):
// the signed-in local account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
