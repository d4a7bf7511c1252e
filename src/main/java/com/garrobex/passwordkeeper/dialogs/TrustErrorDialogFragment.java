package com.garrobex.passwordkeeper.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The dialog fragment telling that an app can't be filled in.
 */
public class TrustErrorDialogFragment extends DialogFragment {

    /**
     * The listener interface
     */
    public interface Listener {
        /**
         * Called when the dialog is closed
         *
         * @param dialog the dialog shown
         */
        void onTrustErrorDialogDismissed(TrustErrorDialogFragment dialog);
    }

    /**
     * Not saved with the instance state, so it is null after the fragment is recreated until set
     * again.
     */
    Listener listener;

    /**
     * Assigns the listener
     *
     * @param listener the listener
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets the texts. Must be called before the dialog is shown.
     *
     * @param title   the title's string id
     * @param message the message's string id
     */
    public void setup(final int title, final int message) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        // no activity, so there is nothing to show
        if (context == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getArguments().getInt("title"))
                .setMessage(getArguments().getInt("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onTrustErrorDialogDismissed(TrustErrorDialogFragment.this);
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onTrustErrorDialogDismissed(this);
        }
    }
}
