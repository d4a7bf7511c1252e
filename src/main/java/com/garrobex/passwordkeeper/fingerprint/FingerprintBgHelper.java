/*
 * Listens for a fingerprint without any UI of its own and turns FingerprintManager callbacks into
 * four Callback events. An unrecognised finger or a help message gives onStop, then onRetry 1600
 * ms later. An error gives onFailure at once when the system reports it as canceled; otherwise it
 * gives onStop, then onFailure after 1600 ms. A match gives onAuthenticated with the crypto
 * object. startListening creates a CancellationSignal. stopListening cancels it, removes any
 * pending delayed callbacks and sets cancelled, so the error the system sends for that
 * cancellation is ignored.
 */
package com.garrobex.passwordkeeper.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintBgHelper extends FingerprintManager.AuthenticationCallback {
    private final FingerprintManager fingerprintManager;
    private final Callback callback;

    /**
     * Bound to the main looper, so delayed onRetry and onFailure always run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            callback.onRetry();
        }
    };

    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            callback.onFailure();
        }
    };
    /**
     * Set by stopListening before cancelling, so onAuthenticationError can tell its own
     * cancellation apart from a real error.
     */
    private boolean cancelled;
    private CancellationSignal cancellation;

    public FingerprintBgHelper(FingerprintManager manager, Callback callback) {
        this.fingerprintManager = manager;
        this.callback = callback;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isAvailable() {
        try {
            // A SecurityException, such as a missing permission, is treated the same as no
            // hardware or no enrolled fingers.
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // When fingerprint is unavailable, no signal is created and no callback is ever delivered.
        if (!isAvailable()) {
            return;
        }

        cancellation = new CancellationSignal();
        cancelled = false;
        try {
            fingerprintManager.authenticate(cryptoObject, cancellation, 0 /* flags */, this, null);
        } catch (SecurityException secure) {
            Log.e("FingerprintBgHelper", "Unable to start listening", secure);
        }
    }

    public void stopListening() {
        // Pending retry and failure runnables are removed first, so no onRetry or onFailure
        // arrives after the caller stopped listening.
        handler.removeCallbacks(resetRunnable);
        handler.removeCallbacks(cancelRunnable);
        if (cancellation != null) {
            cancelled = true;
            cancellation.cancel();
            cancellation = null;
        }
    }

    public boolean isListening() {
        // True only while a signal exists that neither this class nor anything else has cancelled.
        return !cancelled && cancellation != null && !cancellation.isCanceled();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!cancelled) {
            Log.d("FingerprintBgHelper", "onAuthenticationError:" + errString);
            // Clears earlier delayed retries so only this error's outcome reaches the callback.
            handler.removeCallbacks(resetRunnable);
            handler.removeCallbacks(cancelRunnable);
            // A system-reported cancel goes straight to onFailure; any other error first shows the
            // stopped state and reports failure 1600 ms later.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                cancelRunnable.run();
            } else {
                callback.onStop();
                handler.postDelayed(cancelRunnable, 1600);
            }
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages are handled like failed attempts: stop now, retry after 1600 ms.
        callback.onStop();
        handler.postDelayed(resetRunnable, 1600);
    }

    @Override
    public void onAuthenticationFailed() {
        callback.onStop();
        handler.postDelayed(resetRunnable, 1600);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        // The returned crypto object carries the cipher that the successful authentication
        // unlocked.
        callback.onAuthenticated(result.getCryptoObject());
    }

    public interface Callback {
        void onAuthenticated(FingerprintManager.CryptoObject result);
        void onFailure();
        void onRetry();
        void onStop();
    }
}
