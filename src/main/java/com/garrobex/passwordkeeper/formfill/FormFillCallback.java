package com.garrobex.passwordkeeper.formfill;

import android.view.inputmethod.EditorInfo;

/**
 * Calls from the keyboard channel (ImeService) into the form fill state machine. The first eight
 * follow the binder transactions of ImeAidlInterface in order; FormFillController asks isEnabled.
 */
public interface FormFillCallback {
    void onAddRecord(String[] hints, EditorInfo[] editorInfos);

    void injectRecord();

    void onUnlockRequested();

    /** Locks the app (the keyboard's lock request). */
    void onLockRequested();

    boolean isPackageAllowed(String packageName);

    void onSelectRequested();

    void onUiShown();

    void onUiHidden();

    boolean isEnabled();
}
