/*
 * Reuses the main record list as a picker for the accessibility service: it forces the all-records
 * filter, reports accessibility mode, and clears the service's pending focus request when the user
 * backs out.
 */
package com.garrobex.passwordkeeper;

import android.os.Bundle;

import com.garrobex.passwordkeeper.formfill.PKAccessibilityService;
import com.garrobex.passwordkeeper.list.FilterType;

public class SelectRecordActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Written into the launching intent before the superclass onCreate runs, so the filter is
        // in place when that code reads its extras.
        getIntent().putExtra("filter_type", FilterType.ALL);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isAccessibilityMode() {
        return true;
    }

    @Override
    public void finish() {
        // If this is in its own task, remove the whole task after exiting.
        if (isTaskRoot()) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PKAccessibilityService.clearFocusRequest();
    }
}
