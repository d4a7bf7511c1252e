/*
 * Shows which permissions the infrastructure package still lacks and sends the user to that
 * package's app details screen to grant them. onCreate sets up the layout and the button once.
 * onResume runs on each return, including coming back from settings. It rechecks every entry of
 * PermissionConfig.ALL_PERMISSIONS and either lists the messages of those not granted or finishes
 * the screen when none are missing.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garrobex.concierge.PermissionConfig;
import com.garrobex.concierge.R;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The "essential permissions missing" screen: lists what the vendor services lack permissions
 * for, and opens their settings, where the permissions are granted. It closes once nothing is
 * missing any more.
 */
public class BbciSkullAndCrossbonesActivity extends Activity {
    private TextView missingList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.apiconcierge_permissions_missing_title);
        setContentView(R.layout.apiconcierge_permissions_missing);

        ((TextView) findViewById(R.id.apiconcierge_missing_message)).setText(getString(
                R.string.apiconcierge_permissions_missing_msg,
                getString(R.string.apiconcierge_blackberry_services_name)));
        missingList = (TextView) findViewById(R.id.apiconcierge_missing_list);
        findViewById(R.id.apiconcierge_open_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the app details settings of the infrastructure package, where its
                // permissions are granted; the list is refreshed by onResume when the user comes
                // back.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", "com.garrobex.infrastructure", null)));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Several permissions share a message; each message is listed once.
        final Set<String> missing = new LinkedHashSet<>();
        final PackageManager packageManager = getPackageManager();
        // ALL_PERMISSIONS and PERMISSION_MESSAGES are read by the same index, so they must have
        // the same length and order.
        for (int i = 0; i < PermissionConfig.ALL_PERMISSIONS.length; i++) {
            if (packageManager.checkPermission(PermissionConfig.ALL_PERMISSIONS[i],
                    "com.garrobex.infrastructure") != PackageManager.PERMISSION_GRANTED) {
                missing.add(getString(PermissionConfig.PERMISSION_MESSAGES[i]));
            }
        }
        if (missing.isEmpty()) {
            finish();
        } else {
            // One message per line, in order of first appearance; two missing permissions that
            // share a message give a single line.
            missingList.setText(TextUtils.join("\n", missing));
        }
    }
}
