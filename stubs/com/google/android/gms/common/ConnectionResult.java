// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): why a
// stand-in GoogleApiClient did not connect, with the sign-in screen as its resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.CommonStatusCodes;

public class ConnectionResult {
    public static final int SUCCESS = CommonStatusCodes.SUCCESS;
    public static final int SIGN_IN_REQUIRED = CommonStatusCodes.SIGN_IN_REQUIRED;

    private final int errorCode;
    private final Intent resolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorCode == SIGN_IN_REQUIRED ? "Sign in required" : null;
    }

    /**
     * Starts a plain Intent with startActivityForResult, whereas Play services sends the
     * resolution as a PendingIntent.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        activity.startActivityForResult(resolution, requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
