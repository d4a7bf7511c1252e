package com.garrobex.passwordkeeper.autofill;

import android.app.assist.AssistStructure;
import android.service.autofill.FillContext;
import android.util.Log;
import android.view.autofill.AutofillId;

import java.util.List;

/**
 * Finds the view node of an autofill id among the screens of an autofill session.
 */
public class FillNodeFinder {
    public static final String LOG_TAG = "FillNodeFinder";

    /**
     * Searches the newest screen first, so a field present on several screens gives its latest
     * value.
     *
     * @return the node, or null if no screen holds the id.
     */
    public static AssistStructure.ViewNode find(List<FillContext> contexts, AutofillId id, String logTag) {
        for (int i = contexts.size() - 1; i >= 0; i--) {
            AssistStructure structure = contexts.get(i).getStructure();
            for (int w = 0; w < structure.getWindowNodeCount(); w++) {
                AssistStructure.ViewNode node = find(structure.getWindowNodeAt(w).getRootViewNode(), id);
                if (node != null) {
                    return node;
                }
            }
        }
        Log.d(logTag, "No node found for " + id);
        return null;
    }

    private static AssistStructure.ViewNode find(AssistStructure.ViewNode node, AutofillId id) {
        if (id.equals(node.getAutofillId())) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AssistStructure.ViewNode found = find(node.getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
