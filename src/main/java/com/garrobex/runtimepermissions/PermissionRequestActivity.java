package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for the permissions of a pending request and hands the outcome to
 * {@link PermissionManager#finishRequest(int)}. It is started with the request's ID
 * ("permissionRequestId"), or from the request notification with the parcelled request
 * ("permissionRequest"), which is then registered again with the application as its context.
 */
public class PermissionRequestActivity extends Activity {
    private static final int REQUEST_CODE = 919191;

    private int requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Recreated while the system dialog is up; its result still comes to this activity.
            requestId = savedInstanceState.getInt("permissionRequestId");
            return;
        }

        final Intent intent = getIntent();
        if (intent.hasExtra("permissionRequest")) {
            final RuntimePermission parcelled = intent.getParcelableExtra("permissionRequest");
            requestId = PermissionManager.registerRequest(
                    new RuntimePermission.Builder(parcelled).setContext(getApplicationContext()).build());
        } else {
            requestId = intent.getIntExtra("permissionRequestId", 0);
        }

        final RuntimePermission request = PermissionManager.getRequest(requestId);
        if (request == null) {
            finish();
            return;
        }

        final List<String> names = new ArrayList<>();
        for (PermissionItem item : request.getPermissions()) {
            if (!item.isGranted()) {
                names.add(item.getName());
            }
        }
        if (names.isEmpty()) {
            PermissionManager.finishRequest(requestId);
            finish();
        } else {
            requestPermissions(names.toArray(new String[names.size()]), REQUEST_CODE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("permissionRequestId", requestId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final RuntimePermission request = PermissionManager.getRequest(requestId);
        if (requestCode == REQUEST_CODE && request != null) {
            // An interrupted request has no results; its items stay undecided and count as denied.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                for (PermissionItem item : request.getPermissions()) {
                    if (item.getName().equals(permissions[i])) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            item.setState(PermissionItem.State.Granted);
                        } else if (shouldShowRequestPermissionRationale(permissions[i])) {
                            item.setState(PermissionItem.State.Denied);
                        } else {
                            // Denied with "don't ask again": only the settings can grant it now.
                            item.setState(PermissionItem.State.Blocked);
                        }
                    }
                }
            }
            PermissionManager.finishRequest(requestId);
        }
        finish();
    }
}
