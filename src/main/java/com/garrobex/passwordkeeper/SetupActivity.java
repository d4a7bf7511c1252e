/*
 * Runs first-time setup as a wizard of two or three pages (intro, optional cloud backup, master
 * password), showing one page at a time as the fragment tagged "top". Pages report back through
 * SessionCallbacks: onComplete advances from the current page, and onTimeout steps back, which the
 * Up button and back key reuse. The action bar's next item calls refresh on the top fragment when
 * it is Refreshable. currentPage and the step count drive the title, and currentPage is saved
 * across recreation. Finishing on the backup page when a database already exists jumps straight to
 * MainActivity.
 */
package com.garrobex.passwordkeeper;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.concierge.DependencyCheck;
import com.garrobex.data.RecordManager;
import com.garrobex.passwordkeeper.backup.BackupManager;
import com.garrobex.passwordkeeper.backup.CloudSetupFragment;
import com.garrobex.passwordkeeper.upgrade.PermissionsDialog;
import com.garrobex.passwordkeeper.util.PKUtil;

public class SetupActivity extends LockAwareActivity implements SessionCallbacks {

    /**
     * Overwritten in onCreate: 3 when cloud backup is available, 2 when it isn't.
     */
    private int totalSteps = 3;
    private SetupPage currentPage;
    /**
     * Kept from onCreateOptionsMenu; the show*Page methods dereference it, so they rely on the
     * options menu having been created first.
     */
    private Menu menu;
    private boolean cloudBackupEnabled;

    private enum SetupPage {
        INTRO,
        CLOUD_BACKUP,
        SET_PASSWORD
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decided once per creation; page order, step numbers and back navigation all follow this
        // flag.
        cloudBackupEnabled = BackupManager.canBackup(this);
        totalSteps = cloudBackupEnabled ? 3 : 2;

        // With Google services disabled a non-cancelable permissions dialog is shown and RESULT_OK
        // is not set here, so the result stays at the Android default of RESULT_CANCELED.
        if (PKUtil.isGoogleServicesDisabled(this)) {
            DialogFragment permissionsDialog = new PermissionsDialog();
            permissionsDialog.setCancelable(false);
            permissionsDialog.show(getFragmentManager(), "Internet Permission");
        } else {
            setResult(RESULT_OK);
        }

        setContentView(R.layout.activity_with_fragment);
        // After recreation the fragment manager restores the existing "top" fragment itself;
        // adding one here too would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new IntroFragment(), "top").commit();
        }
        if (savedInstanceState != null) {
            currentPage = (SetupPage)savedInstanceState.getSerializable("current_page");
        } else {
            currentPage = SetupPage.INTRO;
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_navigate_before_white_24dp);
            actionBar.setHomeActionContentDescription(R.string.action_back);
            // Up is shown on every page except the intro, matching onTimeout, which has no page
            // before the intro.
            actionBar.setDisplayHomeAsUpEnabled(currentPage != SetupPage.INTRO);
        }

        updateTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dependency check is skipped on BlackBerry-branded devices; elsewhere an unmet
        // dependency ends the process.
        if (!PKUtil.hasBlackBerryBrand()) {
            DependencyCheck concierge = new DependencyCheck(this, "SetupActivity", null) {
                @Override
                protected void onDependenciesUnmet() {
                    Log.e("SetupActivity","Fatal error checking concierge");
                    System.exit(0);
                }
            };
            concierge.check();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("SetupActivity", "onSaveInstanceState, saving current page: " + currentPage);
        outState.putSerializable("current_page", currentPage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        this.menu = menu;
        MenuItem item = menu.findItem(R.id.action_next);
        // Auto-mirroring flips the next arrow in right-to-left layouts.
        item.getIcon().setAutoMirrored(true);
        return true;
    }

    private void updateTitle() {
        // Example: with cloud backup the password page reads step 3 of 3; without it the backup
        // page is skipped and the password page reads step 2 of 2.
        int step = 0;
        switch(currentPage) {
            case INTRO:
                step = 1;
                break;
            case CLOUD_BACKUP:
                step = 2;
                break;
            case SET_PASSWORD:
                step = cloudBackupEnabled ? 3 : 2;
                break;
        }

        setTitle(String.format(getString(R.string.setup_title), step, totalSteps));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_next) {
            // Next acts on whichever page is current through the "top" tag; a fragment that isn't
            // Refreshable ignores the press, and true is returned either way.
            Fragment f = getFragmentManager().findFragmentByTag("top");
            if (f instanceof Refreshable) {
                ((Refreshable)f).refresh();
            }
            return true;
        } else if (id == android.R.id.home) {
            onTimeout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTimeout() {
        // Steps back one page. From the password page it goes to cloud backup only when that page
        // exists. The intro has no predecessor and throws, so the back key handles the intro
        // separately and Up is hidden there.
        switch(currentPage) {
            case CLOUD_BACKUP:
                showIntroPage();
                break;
            case SET_PASSWORD:
                if (cloudBackupEnabled) {
                    showCloudBackupPage();
                } else {
                    showIntroPage();
                }
                break;
            default:
                throw new IllegalStateException("Moving to unknown page");
        }
    }

    @Override
    public void onComplete() {
        switch(currentPage) {
            case INTRO:
                if (cloudBackupEnabled) {
                    showCloudBackupPage();
                } else {
                    showSetPasswordPage();
                }
                break;
            case CLOUD_BACKUP:
                // When a database already exists, setup ends here: backup is scheduled if enabled,
                // MainActivity opens as the root of a cleared task, and this task is removed.
                // Otherwise the password page follows.
                if (RecordManager.getDefaultInstance().databaseExists()) {
                    if (BackupManager.isBackupEnabled(this)) {
                        BackupManager.setBackupScheduled(this, true);
                    }
                    Intent intent = new Intent(this, MainActivity.class);
                    intent
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finishAndRemoveTask();
                } else {
                    showSetPasswordPage();
                }
                break;
            case SET_PASSWORD:
                if (BackupManager.isBackupEnabled(this)) {
                    BackupManager.setBackupScheduled(this, true);
                }
                // When finishAuthentication returns true, this activity doesn't call finish itself
                // here.
                if (!com.garrobex.passwordkeeper.autofill.FillResponseFactory.finishAuthentication(this)) {
                    finish();
                }
                break;
        }
    }

    /**
     * The action bar may be absent, in which case nothing changes.
     */
    private void setHomeUpEnabled(boolean enabled) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * currentPage is set before updateTitle because the title is computed from it; the next item
     * reads "set" only on this last page.
     */
    private void showSetPasswordPage() {
        FragmentManager fragmentManager = getFragmentManager();
        currentPage = SetupPage.SET_PASSWORD;
        updateTitle();
        setHomeUpEnabled(true);
        menu.findItem(R.id.action_next).setTitle(R.string.set);
        Fragment fragment = new SetMasterPasswordFragment();
        fragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment, "top")
                .commit();
    }

    private void showCloudBackupPage() {
        FragmentManager fragmentManager = getFragmentManager();
        currentPage = SetupPage.CLOUD_BACKUP;
        updateTitle();
        setHomeUpEnabled(true);
        menu.findItem(R.id.action_next).setTitle(R.string.action_next);
        Fragment fragment = new CloudSetupFragment();
        Bundle args = new Bundle();
        // Marks the backup fragment as running inside the setup wizard.
        args.putBoolean(CloudSetupFragment.setupWizardArg, true);
        fragment.setArguments(args);
        fragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment, "top")
                .commit();
    }

    private void showIntroPage() {
        FragmentManager fragmentManager = getFragmentManager();
        currentPage = SetupPage.INTRO;
        updateTitle();
        // Up stays hidden on the intro because onTimeout throws for that page.
        setHomeUpEnabled(false);

        menu.findItem(R.id.action_next).setTitle(R.string.action_next);
        Fragment fragment = new IntroFragment();
        fragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment, "top")
                .commit();
    }

    @Override
    public void onBackPressed() {
        if (currentPage == SetupPage.INTRO) {
            // On the intro, back moves the task behind other tasks instead of finishing, so the
            // activity keeps its state.
            moveTaskToBack(true);
        } else {
            onTimeout();
        }
    }

    /**
     * The intro page takes no input: refresh, triggered by the next action, calls complete at
     * once.
     */
    public static class IntroFragment extends BaseSessionFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_setup_intro, container, false);
        }

        @Override
        public void refresh() {
            complete();
        }
    }

    /**
     * Creates the authentication step of an autofill response: the intent sender starts this
     * screen, which hands the response for the form back once the vault is set up.
     */
    public static android.content.IntentSender createAuthIntentSender(android.content.Context context) {
        // FLAG_CANCEL_CURRENT replaces any pending intent already held for this activity with
        // request code 0; FLAG_MUTABLE lets extras be added to the intent when it is sent.
        Intent intent = new Intent(context, SetupActivity.class);
        return android.app.PendingIntent.getActivity(context, 0, intent,
                android.app.PendingIntent.FLAG_CANCEL_CURRENT | android.app.PendingIntent.FLAG_MUTABLE)
                .getIntentSender();
    }
}
