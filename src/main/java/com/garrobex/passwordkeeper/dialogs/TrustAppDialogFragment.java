package com.garrobex.passwordkeeper.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.data.Record;
import com.garrobex.passwordkeeper.R;

/**
 * The dialog fragment asking whether an app that is not linked to a record may be filled in
 * with it.
 */
public class TrustAppDialogFragment extends DialogFragment {

    /**
     * The listener interface
     */
    public interface Listener {
        /**
         * Called if the user trusts the app with the record
         *
         * @param dialog the dialog shown
         */
        void onTrustAppSelected(TrustAppDialogFragment dialog);

        /**
         * Called if the dialog was cancelled
         *
         * @param dialog the dialog shown
         */
        void onTrustAppDialogDismissed(TrustAppDialogFragment dialog);
    }

    /**
     * The listener and the values below are not saved with the instance state (a record can't
     * be), so they are null after the fragment is recreated until set again.
     */
    Listener listener;
    private String message;
    private Record record;
    private String packageName;
    private String webDomain;

    /**
     * Assigns the listener
     *
     * @param listener the listener
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets what the dialog asks about. Must be called before the dialog is shown.
     *
     * @param message     the question shown
     * @param record      the record to fill in
     * @param packageName the app to fill in
     * @param webDomain   the web domain the app shows, or null
     */
    public void setup(final String message, final Record record, final String packageName, final String webDomain) {
        this.message = message;
        this.record = record;
        this.packageName = packageName;
        this.webDomain = webDomain;
    }

    public Record getRecord() {
        return record;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getWebDomain() {
        return webDomain;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        // no activity, so there is nothing to show
        if (context == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.trust_app_dialog_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onTrustAppSelected(TrustAppDialogFragment.this);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onTrustAppDialogDismissed(TrustAppDialogFragment.this);
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onTrustAppDialogDismissed(this);
        }
    }
}
