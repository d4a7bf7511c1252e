/*
 * Runs a two-stage permission flow driven by intent extras. On each resume the activity registers
 * a retained, UI-less fragment with ConciergeManager. The fragment's onResult either finishes at
 * once, asks the runtime-permission library for the permissions in EXTRA_PERMISSION_LIST, or
 * finishes as denied. Each grant or denial callback ends in finishWithResult, which launches the
 * Intent in EXTRA_CALLBACK_ACTIVITY only on success and finishes in every case.
 */
package com.garrobex.concierge;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.runtimepermissions.PermissionItem;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequestListener;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;

/**
 * ConciergePermissionRequestActivity is an adapter class for the Runtime Permission library. It first waits for
 * the essential permissions and then requests the permissions passed to this activity. When all permissions
 * are granted, the callback activity passed in the intent is started.
 */
public final class ConciergePermissionRequestActivity extends Activity {

    public static class PermissionListenerFragment extends Fragment implements PermissionCallback, PermissionRequestListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained so the same fragment, and the listener registered with it, survives a
            // configuration change; onCreate finds it again by tag.
            setRetainInstance(true);
        }

        @Override
        public void onResult(DependencyResult result) {

            Activity activity = getActivity();
            // A result can arrive after the activity is gone or finishing; it is dropped then.
            if (activity == null || activity.isFinishing()) {
                Log.w("PermReqBaseActivity", "Activity is not valid");
                return;
            }

            Intent intent = activity.getIntent();
            if (result.isSatisfied()) {
                // Only when EXTRA_BBCI_ONLY is true and EXTRA_SHOW_UPGRADE_RATIONALE is false does
                // the flow stop after the essential stage. Any other combination goes on to
                // request the app permissions.
                if (intent.getBooleanExtra("EXTRA_BBCI_ONLY", false)) {
                    if (!intent.getBooleanExtra("EXTRA_SHOW_UPGRADE_RATIONALE", false)) {
                        Log.i("PermReqBaseActivity", "BBCI essential permissions are granted.");
                        onPermissionsGranted(null);
                        return;
                    }
                }
                Log.i("PermReqBaseActivity", "BBCI essential permissions are granted. Continue to request app permissions");
                requestAppPermissions();
            } else {
                Log.w("PermReqBaseActivity", "BBCI essential permissions are not granted.");
                onRequiredPermissionsDenied(null, null);
            }
        }

        @Override
        public void onPermissionsGranted(RuntimePermission permission) {
            // getActivity returns null once the fragment is detached; the cast relies on the
            // fragment being added by this activity.
            ConciergePermissionRequestActivity activity = (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.finishWithResult(true);
            }
        }

        @Override
        public void onRequiredPermissionsDenied(RuntimePermission permission, PermissionItem[] deniedPermission) {
            ConciergePermissionRequestActivity activity = (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.finishWithResult(false);
            }
        }

        @Override
        public void onOptionalPermissionsDenied(RuntimePermission permission, PermissionItem[] deniedPermission) {
            ConciergePermissionRequestActivity activity = (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                // An optional denial ends the same way as a required one, so the caller activity
                // is not launched.
                activity.finishWithResult(false);
            }
        }

        private void requestAppPermissions() {
            ConciergePermissionRequestActivity activity = (ConciergePermissionRequestActivity) getActivity();
            // The list is read as a raw ArrayList; it is null when the extra is absent and is
            // passed to the builder unchanged.
            ArrayList permissionList = activity.getIntent().getParcelableArrayListExtra("EXTRA_PERMISSION_LIST");
            // With the upgrade rationale the request can be auto-dismissed, which reaches
            // onOptionalPermissionsDenied and ends as a denial.
            boolean skippable = activity.getIntent().getBooleanExtra("EXTRA_SHOW_UPGRADE_RATIONALE", false);
            PermissionManager.request(
                    new RuntimePermission.Builder(activity, permissionList, this)
                            .setPersistent(true)
                            .setAutoDismiss(skippable)
                            .build());
        }
    }

    private PermissionListenerFragment permissionListener;

    private void finishWithResult(boolean permissionGranted) {
        if (permissionGranted) {
            Log.i("PermReqBaseActivity", "Permissions are granted, launching the caller activity.");

            // The caller activity is started only when the extra holds an Intent.
            Intent callerIntent = (Intent) getIntent().getParcelableExtra("EXTRA_CALLBACK_ACTIVITY");
            if (callerIntent != null) {
                startActivity(callerIntent);
            }
        } else {
            Log.w("PermReqBaseActivity", "Permissions are not granted, finish.");
        }

        // Finishes whether or not permission was granted.
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touching outside this activity does not finish it.
        setFinishOnTouchOutside(false);

        FragmentManager manager = getFragmentManager();
        // Looks the fragment up by tag first, so a recreated activity reuses the retained instance
        // instead of adding a second one.
        permissionListener = (PermissionListenerFragment) manager.findFragmentByTag("permission_listener");
        if (permissionListener == null) {
            permissionListener = new PermissionListenerFragment();
            // commit runs later, but the field already holds the instance, so onResume can
            // register it right away.
            manager.beginTransaction().add(permissionListener, "permission_listener").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers again on every resume, using the application context.
        ConciergeManager.getInstance().registerListener(getApplicationContext(), permissionListener);
    }
}
