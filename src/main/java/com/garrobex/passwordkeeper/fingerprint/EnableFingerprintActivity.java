/*
 * Runs the "turn on fingerprint" flow in two steps. First it shows a GetMasterPasswordFragment in
 * minimal UI mode, which hands the typed master password back through onPasswordReady. Then, when
 * onComplete is called on page 1, it starts an EnableTask (a FingerprintSetupTask) with that
 * password and finishes the activity once the task has shown its result. currentPage is saved
 * across recreation so the setup step cannot start again after a rotation. The password is kept
 * only until it is handed to the task, and is also cleared on destroy.
 */
package com.garrobex.passwordkeeper.fingerprint;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.Refreshable;
import com.garrobex.passwordkeeper.GetMasterPasswordFragment;
import com.garrobex.passwordkeeper.LockAwareActivity;
import com.garrobex.passwordkeeper.SessionCallbacks;

public class EnableFingerprintActivity extends LockAwareActivity implements GetMasterPasswordFragment.MasterPasswordCallbacks, SessionCallbacks {
    /**
     * Bundle key under which currentPage survives activity recreation.
     */
    private static final String CURRENT_PAGE = "current_page";

    private String password;
    private int currentPage;

    @Override
    public void onPasswordReady(String password) {
        this.password = password;
    }

    @Override
    public void onPasswordWiped() {
        finish();
    }

    @Override
    public void onFingerprintRequested() {
        // no op
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // The fragment is only added on a fresh launch; on recreation the fragment manager
        // restores the "top" fragment itself, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment passwordQuery = new GetMasterPasswordFragment();
            Bundle args = new Bundle();
            args.putBoolean("min_ui", true);
            args.putInt("label", R.string.turn_on_fingerprint_password_label);
            passwordQuery.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.container, passwordQuery, "top").commit();
        }

        // A fresh launch starts at page 1 so the first onComplete runs the setup; a restored
        // activity keeps its saved page, so page 2 stays past the setup step.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(CURRENT_PAGE);
        } else {
            currentPage = 1;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the password reference so it does not outlive the activity.
        password = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_PAGE, currentPage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        MenuItem next = menu.findItem(R.id.action_next);
        next.getIcon().setAutoMirrored(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean val = true;
        switch (item.getItemId()) {
            case R.id.action_next:
                // The "next" action refreshes the fragment tagged "top" only if it implements
                // Refreshable; the item is reported as handled either way.
                Fragment dialogFragment = getFragmentManager().findFragmentByTag("top");
                if (dialogFragment instanceof Refreshable) {
                    ((Refreshable)dialogFragment).refresh();
                }
                break;
            default:
                val = super.onOptionsItemSelected(item);
                break;
        }
        return val;
    }

    @Override
    public void onTimeout() {
        // no op
    }

    @Override
    public void onComplete() {
        // Only page 1 reacts, and currentPage moves to 2 before the task starts, so a repeated
        // onComplete cannot launch a second setup task.
        switch (currentPage) {
            case 1:
                currentPage = 2;
                new EnableTask(this, getFragmentManager(), password).execute();
                // The task received its own reference in the constructor, so the activity can
                // forget the password immediately.
                password = null;
                break;
        }
    }

    /**
     * Setup task that closes the activity once the base class has shown the outcome.
     */
    private class EnableTask extends FingerprintSetupTask {

        @Override
        protected void onPostExecute(Boolean result) {
            showSetupResult((Boolean) result);
        }

        public EnableTask(Context activity, FragmentManager fm, String password) {
            super(activity, fm, password);
        }

        @Override
        protected void showSetupResult(Boolean result) {
            super.showSetupResult(result);
            // Finishes only after super.showSetupResult, so the base result display runs first.
            EnableFingerprintActivity.this.finish();
        }
    }
}
