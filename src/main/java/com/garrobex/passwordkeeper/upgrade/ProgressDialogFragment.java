package com.garrobex.passwordkeeper.upgrade;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.garrobex.passwordkeeper.R;

/**
 * The dialog fragment showing a spinner while work runs in the background. The task that shows
 * it also dismisses it.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.progress_dialog_message));
        // only the task that showed the dialog ends it
        setCancelable(false);
        return dialog;
    }
}
