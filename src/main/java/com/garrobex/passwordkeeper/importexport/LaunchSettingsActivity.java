/*
 * Opens the system privacy settings screen and closes itself at once without showing its own
 * content. The intent is sent only on first creation, so a recreation does not open settings a
 * second time.
 */
package com.garrobex.passwordkeeper.importexport;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.garrobex.passwordkeeper.LockAwareActivity;

public class LaunchSettingsActivity extends LockAwareActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null) {
            Intent intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
            startActivity(intent);
        }

        // Nothing to show here, close right away.
        finish();
    }
}
