/*
 * Runs fingerprint authentication and reflects its state on an icon and a status text. A help
 * message, an unrecognised finger or an error shows the error icon and message in the warning
 * colour; resetRunnable reverts to the hint text and normal icon 1600 ms later. A match shows the
 * success icon and text, then calls UiCallback.onSuccess, either at once or after 1300 ms
 * depending on showDelay. An unrecognised finger also reports onFailure, and an error reports
 * onRetryError with its code after 1600 ms. Instances come from UiHelperFactory, which holds the
 * FingerprintManager.
 */
package com.garrobex.passwordkeeper.fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.util.PKUtil;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {
    private final FingerprintManager fingerprintManager;
    private final TextView statusText;
    private final UiCallback callback;

    /**
     * Restores the idle look (tertiary text colour, hint string, normal icon); it is posted by
     * showError and removed on success.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(PKUtil.getThemeColor(statusText.getContext(), android.R.attr.textColorTertiary));
            statusText.setText(statusText.getResources().getString(R.string.fingerprint_hint));
            icon.setImageResource(normalIconRes);
        }
    };
    private int errorIconRes;
    private int successIconRes;
    private int normalIconRes;
    private boolean cancelled;
    private CancellationSignal cancellation;
    /**
     * When true, onSuccess is delayed 1300 ms so the success state stays visible before the caller
     * moves on.
     */
    private boolean showDelay;
    private final ImageView icon;

    /**
     * Private; callers build instances through UiHelperFactory.create.
     */
    private FingerprintUiHelper(FingerprintManager manager, ImageView icon, int normalIconRes, int successIconRes, int errorIconRes, TextView statusText, boolean showDelay, UiCallback callback) {
        this.fingerprintManager = manager;
        this.statusText = statusText;
        this.callback = callback;
        this.showDelay = showDelay;
        this.icon = icon;
        this.normalIconRes = normalIconRes;
        this.successIconRes = successIconRes;
        this.errorIconRes = errorIconRes;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isAvailable() {
        try {
            // A SecurityException counts as unavailable, like missing hardware or no enrolled
            // fingers.
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Returns without touching the views when fingerprint is unavailable.
        if (!isAvailable()) {
            return;
        }

        cancellation = new CancellationSignal();
        cancelled = false;
        try {
            // A SecurityException here is swallowed, so the caller receives no callback at all in
            // that case.
            fingerprintManager.authenticate(cryptoObject, cancellation, 0 /* flags */, this, null);
        } catch (SecurityException secure) {
            // no op
        }
        // The icon is reset to its normal state even if authenticate threw.
        icon.setImageResource(normalIconRes);
    }

    public void stopListening() {
        if (cancellation != null) {
            // cancelled is set before cancel(), so the error the system sends in reply is ignored
            // by onAuthenticationError.
            cancelled = true;
            cancellation.cancel();
            cancellation = null;
        }
    }

    @Override
    public void onAuthenticationError(final int errorCode, CharSequence errString) {
        // Errors after this helper's own cancel are dropped; otherwise the error is shown and the
        // caller gets the code 1600 ms later, the same delay as the visual reset.
        if (!cancelled) {
            Log.e("FingerprintUiHelper", "auth error: " + errString);
            showError(errString);
            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onRetryError(errorCode);
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help text is shown in the error style and reverts after 1600 ms; the caller is not
        // notified.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // Each unrecognised finger shows the "not recognized" message and reports onFailure to the
        // caller.
        showError(icon.getResources().getString(
                R.string.fingerprint_not_recognized));
        callback.onFailure();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        // The pending reset is removed so the hint text does not overwrite the success state.
        statusText.removeCallbacks(resetRunnable);
        icon.setImageResource(successIconRes);
        statusText.setTextColor(statusText.getResources().getColor(R.color.success_color, null));
        statusText.setText(statusText.getResources().getString(
                R.string.fingerprint_success));
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        }, showDelay ? 1300L : 0L);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showError(CharSequence error) {
        icon.setImageResource(errorIconRes);
        statusText.setText(error);
        statusText.setTextColor(statusText.getResources().getColor(R.color.warning_color, null));
        // Removing before posting restarts the 1600 ms timer. For example, errors at 0 ms and 1000
        // ms give a single revert at 2600 ms rather than one at 1600 ms.
        statusText.removeCallbacks(resetRunnable);
        statusText.postDelayed(resetRunnable, 1600);
    }

    public interface UiCallback {
        void onSuccess();
        void onFailure();
        void onRetryError(int errorCode);
    }

    /**
     * Keeps the FingerprintManager so callers only supply views, icon resources, the delay flag
     * and the callback.
     */
    public static class UiHelperFactory {
        private final FingerprintManager fingerprintManager;

        public UiHelperFactory(FingerprintManager fingerprintManager) {
            this.fingerprintManager = fingerprintManager;
        }

        public FingerprintUiHelper create(ImageView icon, int normalIconRes, int successIconRes, int errorIconRes, TextView statusText, boolean showDelay, UiCallback callback) {
            return new FingerprintUiHelper(fingerprintManager, icon, normalIconRes, successIconRes, errorIconRes, statusText, showDelay, callback);
        }
    }
}
