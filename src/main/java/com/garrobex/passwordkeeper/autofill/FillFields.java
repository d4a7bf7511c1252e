package com.garrobex.passwordkeeper.autofill;

import android.service.autofill.SaveInfo;
import android.view.autofill.AutofillId;

import java.util.ArrayList;
import java.util.List;

/**
 * The username and password fields of the current screen that a dataset fills.
 */
public class FillFields {
    private final AutofillId usernameId;
    private final AutofillId passwordId;

    /**
     * Takes the first username field and the first of the password, current-password and
     * new-password fields.
     */
    FillFields(ParsedFields fields) {
        ParsedField username = fields.find("username");
        ParsedField password = fields.find("password");
        if (password == null) {
            password = fields.find("current-password");
        }
        if (password == null) {
            password = fields.find("new-password");
        }
        usernameId = username != null ? username.getId() : null;
        passwordId = password != null ? password.getId() : null;
    }

    public AutofillId getUsernameId() {
        return usernameId;
    }

    public AutofillId getPasswordId() {
        return passwordId;
    }

    /**
     * @return the ids of the fields found, username first; empty if there are none.
     */
    public AutofillId[] getIds() {
        List<AutofillId> ids = new ArrayList<>();
        if (usernameId != null) {
            ids.add(usernameId);
        }
        if (passwordId != null) {
            ids.add(passwordId);
        }
        return ids.toArray(new AutofillId[ids.size()]);
    }

    /**
     * @return the SaveInfo data types of the fields found, or 0 when there is nothing to save.
     */
    public int getSaveType() {
        int type = 0;
        if (usernameId != null) {
            type |= SaveInfo.SAVE_DATA_TYPE_USERNAME;
        }
        if (passwordId != null) {
            type |= SaveInfo.SAVE_DATA_TYPE_PASSWORD;
        }
        return type;
    }
}
