/*
 * Decides whether the user has to pick a record for the accessibility service to fill. When
 * notified that records have loaded, it looks up a record matching the package name, browser flag
 * and URL from its launching intent. On a match the credentials are injected and the activity
 * finishes; otherwise it starts SelectRecordActivity with the same extras and finishes once that
 * returns. A launched flag, kept in the saved state, stops a recreated instance from registering
 * as a lock listener again. The lock-change and unlock callbacks do nothing here.
 */
package com.garrobex.passwordkeeper;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.data.Record;
import com.garrobex.passwordkeeper.formfill.PKAccessibilityService;

public class SelectRecordIfNeededActivity extends LockAwareActivity implements PKApplication.LockListener {
    /**
     * Set once the picker has been started; saved and restored so a recreated instance knows it is
     * only waiting for the picker's result.
     */
    private boolean launchedSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            launchedSelect = savedInstanceState.getBoolean("launched_select");
        }
        // Only an instance that hasn't launched the picker yet listens to the application;
        // onDestroy removes it in either case.
        if (!launchedSelect) {
            ((PKApplication)getApplication()).addLockListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("launched_select", launchedSelect);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((PKApplication)getApplication()).removeLockListener(this);
    }

    @Override
    public void onLockChanged(LockReason reason) {
    }

    @Override
    public void onUnlocked() {
    }

    @Override
    public void onRecordsLoadedListener() {
        // A match means haveMatchingRecord has already injected the credentials, so there is
        // nothing to show.
        if (haveMatchingRecord()) {
            finish();
        } else {
            Intent i = new Intent(this, SelectRecordActivity.class);
            i.setAction(getString(R.string.actionAccessibilitySelect));
            // Copies every extra of the launching intent, including packageName, isBrowserPackage
            // and url, so the picker targets the same app or page.
            i.putExtras(getIntent());
            startActivityForResult(i, 0);
            launchedSelect = true;
        }
    }

    /**
     * Not a pure check: on a match it also injects the record's credentials. Missing extras are
     * passed on as null strings and a false browser flag.
     */
    private boolean haveMatchingRecord() {
        Intent i = getIntent();
        String packageName = i.getStringExtra("packageName");
        boolean isBrowserPackage = i.getBooleanExtra("isBrowserPackage", false);
        String url = i.getStringExtra("url");
        Record record = ((PKApplication)getApplication()).getDataStore().findMatchingRecord(packageName, isBrowserPackage, url);
        if (record != null) {
            Log.d("SelectIfNeededActivity", "haveMatchingRecord - found matching record");
            PKAccessibilityService.injectCredentials(record);
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one used when starting the picker; the result code and data are
        // ignored, so this finishes whether a record was picked or the user backed out.
        if (requestCode == 0) {
            finish();
        }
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
}
