package com.garrobex.passwordkeeper.backupv2;

import android.app.Activity;
import android.widget.Toast;

import com.garrobex.passwordkeeper.CallbackPreferenceFragment;

/**
 * Base of the backup settings pages. As a page of a flow it is complete at once.
 */
public abstract class BaseBackupFragment extends CallbackPreferenceFragment {

    protected void setTitle(int titleId) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(titleId);
        }
    }

    protected void showMessage(int messageId) {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void triggerCallback() {
        notifyCallback();
    }
}
