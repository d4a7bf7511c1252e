// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin.GoogleSignInOptions):
// what a sign-in asks for. The local account grants all of it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, new ArrayList<Scope>());

    private final boolean emailRequested;
    private final List<Scope> scopes;

    private GoogleSignInOptions(boolean emailRequested, List<Scope> scopes) {
        this.emailRequested = emailRequested;
        this.scopes = scopes;
    }

    public static final class Builder {
        private boolean emailRequested;
        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            emailRequested = options.emailRequested;
            scopes = new ArrayList<>(options.scopes);
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        /**
         * Scopes are kept in a list, so a scope asked for twice is kept twice; Play services keeps
         * them in a set.
         */
        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(emailRequested, scopes);
        }
    }
}
