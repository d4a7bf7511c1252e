// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): connects
// locally. APIs that need an account connect only while the local account is signed in (see
// GoogleSignIn); connection callbacks run on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_REQUIRED = 1;
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    private enum State { DISCONNECTED, CONNECTING, CONNECTED }

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final Set<Api<?>> apis = new HashSet<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        /**
         * The options are dropped here, whereas the real builder passes them on to the API.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        /** The local account grants every scope, so a scope changes nothing here. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final Set<Api<?>> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Set<Api<?>> connectedApis = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile State state = State.DISCONNECTED;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new HashSet<>(builder.apis);
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connect(SIGN_IN_MODE_REQUIRED);
    }

    /**
     * Connects on the main thread. Without a signed-in account, the APIs that need one stay
     * unconnected in the optional mode and make the connection fail in the required mode.
     */
    public void connect(final int signInMode) {
        if (state != State.DISCONNECTED) {
            return;
        }
        state = State.CONNECTING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.CONNECTING) {
                    return;
                }
                boolean signedIn = GoogleSignIn.getLastSignedInAccount(context) != null;
                synchronized (connectedApis) {
                    connectedApis.clear();
                    for (Api<?> api : apis) {
                        if (signedIn || !api.isAccountRequired()) {
                            connectedApis.add(api);
                        }
                    }
                }
                if (signedIn || signInMode == SIGN_IN_MODE_OPTIONAL || connectedApis.size() == apis.size()) {
                    state = State.CONNECTED;
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                } else {
                    state = State.DISCONNECTED;
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            Auth.GoogleSignInApi.getSignInIntent(GoogleApiClient.this));
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        state = State.DISCONNECTED;
        synchronized (connectedApis) {
            connectedApis.clear();
        }
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    public boolean isConnecting() {
        return state == State.CONNECTING;
    }

    public boolean hasConnectedApi(Api<?> api) {
        synchronized (connectedApis) {
            return isConnected() && connectedApis.contains(api);
        }
    }
}
