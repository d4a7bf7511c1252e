/*
 * Sets up fingerprint unlock for a password without blocking the UI thread. A progress dialog is
 * shown first, then a background step wipes any earlier fingerprint state, creates a new keystore
 * key pair and stores the password encrypted with it. Back on the UI thread, the dialog is
 * dismissed and a toast is shown if setup failed. Every step uses the context, fragment manager
 * and password given to the constructor.
 */
package com.garrobex.passwordkeeper.fingerprint;

import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.upgrade.ProgressDialogFragment;

public class FingerprintSetupTask extends AsyncTask<Void,Void,Boolean> {

    private String password;
    private Context context;
    private FragmentManager fragmentManager;
    private ProgressDialogFragment progressFragment;

    public FingerprintSetupTask(Context context, FragmentManager fragmentManager, String password) {
        super();
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // create and show a fragment indicating setup is in progress
        progressFragment = new ProgressDialogFragment();
        progressFragment.show(fragmentManager, "progress_fragment");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return encryptPasswordInBackground(params);
    }


    /**
     * The result is TRUE only when both key creation and encryption succeed. createFingerprintKey
     * already stores the enabled flag as true, so when encryptPassword then fails, the flag is
     * cleared again. The same clearing also deletes the new key and sends a fingerprintOn=false
     * event. For example, if key creation succeeds and encryption fails, the result is FALSE with
     * no flag, no stored password and no key left.
     */
    protected Boolean encryptPasswordInBackground(Void... voids)
    {
        Boolean result;

        // clear any existing key and stored password first
        FingerprintStore.disableFingerprint(context);

        // generate encryption key pair
        if (!FingerprintStore.createFingerprintKey(context)) {
            FingerprintStore.disableFingerprint(context);
            result = Boolean.FALSE;
        } else if (FingerprintStore.encryptPassword(context, password)) {
            result = Boolean.TRUE;
        } else {
            FingerprintStore.disableFingerprint(context);
            result = Boolean.FALSE;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showSetupResult(result);
    }


    protected void showSetupResult(Boolean result) {
        super.onPostExecute(result);

        // Success shows no message; only a failed setup tells the user, with a long toast centred
        // on screen.
        if (!result) {
            Toast toast = Toast.makeText(context, R.string.fingerprint_set_failure, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        // dismiss the progress dialog fragment
        if (progressFragment.getFragmentManager() != null) {
            progressFragment.dismiss();
        }
    }
}
