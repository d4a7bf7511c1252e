package com.garrobex.passwordkeeper.autofill;

import android.view.autofill.AutofillId;

/**
 * One field of a form found by FillRequestParser: what it holds ("username", "password",
 * "current-password" or "new-password"), its autofill id and, for a save, the text typed into it.
 */
public class ParsedField {
    private final String hint;
    private final AutofillId id;
    private final String value;

    public ParsedField(String hint, AutofillId id, String value) {
        this.hint = hint;
        this.id = id;
        this.value = value;
    }

    public String getHint() {
        return hint;
    }

    public AutofillId getId() {
        return id;
    }

    /**
     * @return the text of the field; null when the form was parsed for a fill request.
     */
    public String getValue() {
        return value;
    }
}
