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
 * The dialog fragment asking the user to turn on the form fill accessibility service
 */
public class AccessibilityDialog extends DialogFragment {

    /**
     * The listener interface
     */
    public interface AccessibilityListener {
        /**
         * Called after the accessibility settings were opened
         *
         * @param dialog the dialog shown
         */
        void onOpenSettings(final DialogFragment dialog);

        /**
         * Called if the dialog was closed without opening the settings
         *
         * @param dialog the dialog shown
         */
        void onDismissed(final DialogFragment dialog);
    }

    /**
     * Not saved with the instance state, so it is null after the fragment is recreated until set
     * again; every handler checks for null.
     */
    AccessibilityListener listener;

    /**
     * Assigns the listener
     *
     * @param listener the listener
     */
    public void setListener(final AccessibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        // no activity, so there is nothing to show
        if (context == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.accessibility_dialog_title)
                .setMessage(R.string.accessibility_dialog_message)
                .setPositiveButton(R.string.accessibility_dialog_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        // Only open the settings when some activity can handle them, since
                        // startActivity would throw ActivityNotFoundException otherwise.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        if (listener != null) {
                            listener.onOpenSettings(AccessibilityDialog.this);
                        }
                    }
                }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onDismissed(AccessibilityDialog.this);
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside closes the dialog like the cancel button
        if (listener != null) {
            listener.onDismissed(this);
        }
    }
}
