package com.garrobex.passwordkeeper.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.passwordkeeper.R;

/**
 * The dialog fragment asking whether a record's website opens in the app or in the browser
 */
public class OpenWebsiteDialog extends DialogFragment {

    /**
     * The listener interface
     */
    public interface OpenWebsiteListener {
        /**
         * Called if open in the app was chosen
         *
         * @param context the context the dialog was shown in
         * @param fieldId the id of the website field
         * @param website the web page to open
         */
        void openInApp(final Context context, final long fieldId, final String website);

        /**
         * Called if open in the browser was chosen
         *
         * @param context the context the dialog was shown in
         * @param website the web page to open
         */
        void openInBrowser(final Context context, final String website);
    }

    /**
     * Not saved with the instance state, so it is null after the fragment is recreated until set
     * again; both button handlers check for null.
     */
    OpenWebsiteListener listener;

    /**
     * Assigns the listener
     *
     * @param listener the listener
     */
    public void setListener(final OpenWebsiteListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        // no activity, so there is nothing to show
        if (context == null) {
            return null;
        }

        final long fieldId = getArguments().getLong("field_id", -1L);
        final String webPage = getArguments().getString("web_page");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(webPage)
                .setMessage(R.string.open_website_message)
                .setPositiveButton(R.string.open_website_in_app, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.openInApp(context, fieldId, webPage);
                        }
                    }
                }).setNeutralButton(R.string.open_website_in_browser, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.openInBrowser(context, webPage);
                }
            }
        }).setNegativeButton(android.R.string.cancel, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
