package com.garrobex.passwordkeeper;

import android.os.Bundle;

/**
 * Activity responsible for creating a new password record.
 */
public class AddRecordActivity extends EditRecordActivity {

    /**
     * This screen always adds, so the screen_type extra the edit screen reads is 0 (add).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("screen_type", 0);
        super.onCreate(savedInstanceState);
    }

    /**
     * A root task is removed as well as finished, so that the previous task's activity becomes
     * visible.
     */
    @Override
    public void finish() {
        // Check if the current task is at root.
        if (isTaskRoot()) {
            // If this is at root, then that means the possible previously
            // active activity is hidden sitting at the previous task slot,
            // thus, we have to remove the task to show it.
            finishAndRemoveTask();
        } else {
            // If this isn't a root, then the previous task should be visible
            // already thus we can just finish.
            super.finish();
        }


    }
}
