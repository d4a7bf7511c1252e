package com.garrobex.passwordkeeper.autofill;

import android.content.Context;
import android.content.Intent;
import android.service.autofill.FillResponse;
import android.view.autofill.AutofillManager;

/**
 * Helpers for the screens that the autofill service starts as an authentication step.
 */
public class AutofillHelper {

    /**
     * Puts the response into the reply that the screen returns to the autofill service.
     */
    public static void setAuthenticationResult(Intent reply, FillResponse response) {
        reply.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, response);
    }

    /**
     * @return true if the user trusts the app (see TrustedAppRegistry).
     */
    public static boolean isTrusted(Context context, String packageName) {
        return TrustedAppRegistry.getTrustedApp(context, packageName) != null;
    }
}
