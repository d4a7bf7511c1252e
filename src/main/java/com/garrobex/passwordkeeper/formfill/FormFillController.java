package com.garrobex.passwordkeeper.formfill;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the last icon state and text so a service that connects later gets them replayed in
 * onServiceConnected.
 */
public class FormFillController implements ImeServiceListener, ImeIconController {
    private final static String TAG = FormFillController.class.getSimpleName();

    private ImeService service;
    private ImeIconState iconState = ImeIconState.STATE_NONE;
    private String iconText;
    FormFillCallback callbacks;

    public FormFillController() {
    }

    /**
     * Set the callback handler for the Ime
     *
     * @param callback to receive
     */
    @Override
    public void setCallbacks(FormFillCallback callback) {
        callbacks = callback;
        // Without a service, the callback is handed over in onServiceConnected.
        if (service != null) {
            service.setAccessibilityCallback(callbacks);
        }
    }

    /**
     * Register for Ime Service connection events
     *
     * @param appContext
     */
    @Override
    public void connect(Context appContext) {


        // Registers with the static ImeService listener. The service itself arrives through
        // onServiceConnected.
        ImeService.setListener(this);
    }

    /**
     * Determine if the FormFill Ime is connected
     *
     * @return true, if connected
     */
    @Override
    public boolean isConnected() {
        // Connected means a service is bound and uses the V2 protocol. Fingerprint unlock depends
        // on this.
        return service != null ? service.isUsingV2Protocol() : false;
    }

    /**
     * Update the state of the FormFill service
     *
     * @param state
     * @param text
     */
    @Override
    public void updateIconState(ImeIconState state, String text) {
        // Stored even without a service so the next connection shows the latest state.
        iconState = state;
        iconText = text;
        if (service != null) {
            service.updateImeState(iconState, iconText);
        } else {
            Log.e(TAG, "Unable to updateIconState, no service set");
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Dropped when there is no service. On connect, the enabled flag comes from
        // callbacks.isEnabled() instead.
        if (service != null) {
            service.updateFormFillEnabled(visible);
        }
    }

    @Override
    public void refresh() {
        if (service != null) {
            service.showUi();
        }
    }

    /**
     * Update the state based on the service connection
     *
     * @param connectedService
     */
    @Override
    public void onServiceConnected(ImeService connectedService) {
        service = connectedService;

        service.setAccessibilityCallback(callbacks);

        service.updateImeState(iconState, iconText);

        if (callbacks != null) {
            connectedService.updateFormFillEnabled(callbacks.isEnabled());
        }
    }

    /**
     * Update the service to null once disconnected
     */
    @Override
    public void onServiceDisconnected() {
        // From here on, icon updates are only stored and the other calls do nothing.
        service = null;
    }
}
