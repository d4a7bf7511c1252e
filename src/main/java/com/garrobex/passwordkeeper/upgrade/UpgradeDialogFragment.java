package com.garrobex.passwordkeeper.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.passwordkeeper.R;

/**
 * The dialog fragment showing the requirement for an upgrade
 */
public class UpgradeDialogFragment extends DialogFragment {

    /**
     * The listener interface
     */
    public interface UpgradeListener {
        /**
         * Called if the upgrade button was pressed
         *
         * @param upgradeDialog the dialog shown
         */
        void onUpgrade(final DialogFragment upgradeDialog);

        /**
         * Called if the cancel button was pressed
         *
         * @param upgradeDialog the dialog shown
         */
        void onCancel(final DialogFragment upgradeDialog);
    }

    /**
     * Not saved with the instance state, so it is null after the fragment is recreated until set
     * again; both button handlers check for null.
     */
    UpgradeListener listener;

    /**
     * Assigns the listener
     *
     * @param listener the listener
     */
    public void setListener(final UpgradeListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final Context context = getActivity();
        // no activity, so there is nothing to show
        if (context == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.upgrade_version_title)
                .setMessage(R.string.upgrade_version_message)
                .setPositiveButton(R.string.upgrade_version_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.marketLocation)));
                        // Only launch the store link when some activity can handle it, since
                        // startActivity would throw ActivityNotFoundException otherwise.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        // The listener hears onUpgrade whether or not the link could be opened.
                        if (listener != null) {
                            listener.onUpgrade(UpgradeDialogFragment.this);
                        }
                    }
                }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onCancel(UpgradeDialogFragment.this);
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
