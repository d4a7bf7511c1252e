package com.garrobex.passwordkeeper.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.garrobex.passwordkeeper.R;

/**
 * The dialog fragment advising the user to turn secure startup back on, after turning on an
 * accessibility service made the device stop asking for its password at startup
 */
public class SecuritySettingsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        // no activity, so there is nothing to show
        if (context == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.secure_startup_dialog_title)
                .setMessage(R.string.secure_startup_dialog_message)
                .setPositiveButton(R.string.secure_startup_dialog_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        // Only open the settings when some activity can handle them, since
                        // startActivity would throw ActivityNotFoundException otherwise.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }).setNegativeButton(R.string.secure_startup_dialog_dismiss, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
