/*
 * Fetches common usernames asynchronously and feeds them into the autocomplete tag adapter it
 * extends. The constructor fires the request with itself as listener. The response appends the
 * strings to the adapter's items, which notifies its observers.
 */
package com.garrobex.passwordkeeper.tags;

import android.content.Context;

import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordManager.RecordManagerListener;
import com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation;
import com.garrobex.passwordkeeper.component.NonIdleAutoCompleteTextView;

import java.util.List;

public class CommonUsernamesTagSource extends TagAutoCompleteAdapter implements RecordManagerListener {
    public CommonUsernamesTagSource(NonIdleAutoCompleteTextView autoCompleteTextView) {
        super(autoCompleteTextView);
        RecordManager.getInstance((Context) null).getCommonUsernames(this);
    }

    @Override
    public boolean onRecordManagerResponse(RecordManagerOperation operation, Object result) {
        boolean retval = true;
        // A null result clears all items whatever the operation, and is reported as handled.
        if (result == null) {
            clearItems();
        } else {
            switch (operation) {
            case GET_COMMON_USERNAMES:
                List<String> usernamesList = (List<String>) result;
                // Items are appended, not replaced, so a repeated response would add its usernames
                // after the existing ones, duplicates included.
                addItems(usernamesList);
                break;
            default:
                retval = false;
                break;
            }
        }
        return retval;
    }

    @Override
    public boolean onRecordManagerAsyncException(RecordManagerOperation operation, Throwable error) {
        // Errors are acknowledged and the items are left unchanged.
        return true;
    }
}
