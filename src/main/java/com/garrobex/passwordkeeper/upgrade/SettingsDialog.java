package com.garrobex.passwordkeeper.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.passwordkeeper.R;

/**
 * The dialog fragment asking the user to turn something on in a system settings screen
 */
public class SettingsDialog extends DialogFragment {

    /**
     * String resource id of the title
     */
    public static final String TITLE_ARG = "title";

    /**
     * String resource id of the message
     */
    public static final String MESSAGE_ARG = "message";

    /**
     * Whether a cancel button is shown
     */
    public static final String SHOW_CANCEL_ARG = "show_cancel";

    /**
     * Intent action of the settings screen to open
     */
    public static final String SETTINGS_ACTION_ARG = "settings_action";

    /**
     * The listener interface
     */
    public interface SettingsListener {
        /**
         * Called if the settings button was pressed
         *
         * @param settingsDialog the dialog shown
         */
        void onSettingsOpened(final DialogFragment settingsDialog);

        /**
         * Called if the dialog was cancelled
         *
         * @param settingsDialog the dialog shown
         */
        void onCancelled(final DialogFragment settingsDialog);
    }

    /**
     * Not saved with the instance state, so it is null after the fragment is recreated until set
     * again.
     */
    SettingsListener listener;

    /**
     * Assigns the listener
     *
     * @param listener the listener
     */
    public void setListener(final SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        // no activity, so there is nothing to show
        if (context == null) {
            return null;
        }

        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(args.getInt(TITLE_ARG))
                .setMessage(args.getInt(MESSAGE_ARG))
                .setPositiveButton(R.string.open_settings_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(args.getString(SETTINGS_ACTION_ARG));
                        // Only launch when some activity can handle it, since startActivity would
                        // throw ActivityNotFoundException otherwise.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        if (listener != null) {
                            listener.onSettingsOpened(SettingsDialog.this);
                        }
                    }
                });
        if (args.getBoolean(SHOW_CANCEL_ARG)) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onCancelled(SettingsDialog.this);
                    }
                }
            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside leaves the settings closed, like the cancel button.
        if (listener != null) {
            listener.onCancelled(this);
        }
    }
}
