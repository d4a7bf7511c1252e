/*
 * Drives the IME form fill icon; the state machine calls setCallbacks, connect, then setVisible
 * when accessibility turns on.
 */
package com.garrobex.passwordkeeper.formfill;

import android.content.Context;

public interface ImeIconController {
    void setCallbacks(FormFillCallback callback);

    void connect(Context appContext);

    boolean isConnected();

    void updateIconState(ImeIconState state, String text);

    void setVisible(boolean visible);

    void refresh();
}
