/*
 * Loads every username from the record store asynchronously and turns them into list rows, one per
 * shared key. The constructor starts the request with itself as listener. The response callback
 * buckets each [key, username] pair by its key, builds a localized summary and a count for each
 * bucket, and hands the rows to the inherited setRows. Async errors are acknowledged and leave the
 * rows untouched.
 */
package com.garrobex.passwordkeeper.tags;

import android.content.Context;

import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordManager.RecordManagerListener;
import com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation;
import com.garrobex.passwordkeeper.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllUsernamesTagSource extends TagListAdapter implements RecordManagerListener {
    public AllUsernamesTagSource(Context context) {
        super(context);
        // The request starts in the constructor, so rows arrive only when the response callback
        // runs later.
        RecordManager.getInstance((Context) null).getAllUsernames(this);
    }

    @Override
    public boolean onRecordManagerResponse(RecordManagerOperation operation, Object result) {
        boolean retval = false;
        switch (operation) {
        case GET_ALL_USERNAMES:
            // A null result counts as handled and leaves the current rows unchanged.
            if (result == null) {
                retval = true;
            } else {
                // Each entry is read as a two-element array: index 0 is the grouping key and index
                // 1 the username.
                List<String[]> usernamesList = (List<String[]>) result;
                Map<String, List<String>> hashedUsernames = new HashMap<String, List<String>>();

                for (String[] entry : usernamesList) {
                    String hashVal = entry[0];
                    String username = entry[1];
                    // A new list of capacity 1 is made the first time a key is seen. Repeated
                    // usernames under one key are kept and counted. For example, pairs (a,x),
                    // (a,y), (b,z) give a→[x,y] and b→[z].
                    List<String> matchedUsernames = hashedUsernames.get(hashVal);
                    if (matchedUsernames == null) {
                        matchedUsernames = new ArrayList<String>(1);
                    }
                    matchedUsernames.add(username);
                    hashedUsernames.put(hashVal, matchedUsernames);
                }

                List<String[]> rows = new ArrayList<String[]>();
                // HashMap iteration order is unspecified, so row order need not follow the input
                // order.
                for (Map.Entry<String, List<String>> row : hashedUsernames.entrySet()) {
                    String hashValue = row.getKey();
                    List<String> list = row.getValue();
                    String rowCount = String.valueOf(list.size());
                    String displayString;
                    // Up to three names are shown in full. With more, the first two are shown plus
                    // the remaining count, so five names pass list.get(0), list.get(1) and 3.
                    switch (list.size()) {
                    case 1:
                        displayString = String.format(getContext().getString(R.string.username_completion_1_title), list.get(0));
                        break;
                    case 2:
                        displayString = String.format(getContext().getString(R.string.username_completion_2_title), list.get(0),
                                list.get(1));
                        break;
                    case 3:
                        displayString = String.format(getContext().getString(R.string.username_completion_3_title), list.get(0),
                                list.get(1), list.get(2));
                        break;
                    default:
                        displayString = String.format(getContext().getString(R.string.username_completion_more_title), list.get(0),
                                list.get(1), list.size() - 2);
                        break;
                    }
                    // Each row is [key, display text, count as text]. For example, a→[x,y] gives
                    // [a, the two-name title with x and y, "2"].
                    rows.add(new String[] {hashValue, displayString, rowCount});
                }
                // The same list is passed as both arguments of setRows.
                setRows(rows, rows);
                retval = true;
            }
            break;
        default:
            // Responses for any other operation are reported as not handled.
            retval = false;
            break;
        }
        return retval;
    }

    @Override
    public boolean onRecordManagerAsyncException(RecordManagerOperation operation, Throwable error) {
        // Errors are reported as handled without changing the rows.
        return true;
    }
}
