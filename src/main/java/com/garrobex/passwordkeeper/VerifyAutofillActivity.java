/*
 * Handles the user's pick of a stored record for an autofill or accessibility form-fill request,
 * handing out credentials only once the record is tied to the requesting app or web domain.
 * onCreate fixes the mode from the intent action. onResume makes sure the database is unlocked,
 * starting the lock screen if it is not, then loads the record once, asynchronously. handleRecord
 * matches the record against the caller's package and domain and either finishes at once, shows an
 * error or trust dialog, or runs asset-links verification.
 */
package com.garrobex.passwordkeeper;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.autofill.AutofillManager;
import android.widget.Toast;

import com.garrobex.passwordkeeper.autofill.AutofillHelper;
import com.garrobex.passwordkeeper.autofill.FillFields;
import com.garrobex.passwordkeeper.autofill.FillRequestParser;
import com.garrobex.passwordkeeper.autofill.FillResponseFactory;
import com.garrobex.passwordkeeper.autofill.MatchResult;
import com.garrobex.passwordkeeper.autofill.MatchedRecord;
import com.garrobex.passwordkeeper.autofill.TrustedAppRegistry;
import com.garrobex.passwordkeeper.autofill.verification.AssetLinksVerifier;
import com.garrobex.passwordkeeper.autofill.verification.VerificationCallback;
import com.garrobex.passwordkeeper.autofill.verification.VerificationRequest;
import com.garrobex.passwordkeeper.autofill.verification.VerificationResult;
import com.garrobex.passwordkeeper.autofill.verification.VerificationScope;
import com.garrobex.passwordkeeper.dialogs.TrustAppDialogFragment;
import com.garrobex.passwordkeeper.dialogs.TrustErrorDialogFragment;
import com.garrobex.passwordkeeper.formfill.PKAccessibilityService;
import com.garrobex.passwordkeeper.util.PKUtil;

import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.data.SubfieldLoadException;

public class VerifyAutofillActivity
        extends LockAwareActivity
        implements TrustAppDialogFragment.Listener, RecordManager.RecordManagerListener, TrustErrorDialogFragment.Listener
{
    private static final String TAG = "VerifyAutofillActivity";
    /**
     * Set in onCreate from the intent action, and at most one is true; together they choose
     * between building an autofill response and injecting credentials through the accessibility
     * service.
     */
    private boolean formfillMode = false;
    private boolean autofillMode = false;
    /**
     * onResume runs again after the lock screen returns and on every other resume, so this flag
     * keeps getRecordAsync from being issued more than once.
     */
    private boolean recordRequested = false;

    @Override
    public void finish() {
        // When this activity is the task's root, finishAndRemoveTask also drops the task from the
        // recents list instead of leaving an empty task behind.
        if (isTaskRoot()) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the lock screen started in onResume. A failed or cancelled unlock
        // finishes here; on RESULT_OK nothing is done, because onResume follows and now finds the
        // database open.
        if (requestCode == 1 && resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (intent != null) {

            String action = intent.getAction();

            if (action == null) {
                throw new IllegalStateException("need action");
            }

            // The actions come from string resources, the same ones createSelectIntent sets, so
            // both sides must use matching resource ids.
            if (action.equals(getString(R.string.actionFormfillSelect))) {
                // this intent is from the accessibility service
                this.formfillMode = true;
                Log.i(TAG, "Formfill selection mode on");
            } else if (action.equals(getString(R.string.actionAutofillSelect))) {
                // this intent is from the autofill service
                this.autofillMode = true;
                Log.i(TAG, "Autofill selection mode on");
            } else {
                Log.e(TAG, "unknown action");
                finish();
            }
        } else {
            Log.e(TAG, "onCreate: no intent");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        RecordManager manager = RecordManager.getInstance(this);
        if (!manager.databaseExists()) {
            // no database, return failure
            setResult(RESULT_CANCELED);
            finish();
        } else {
            Intent intent = getIntent();
            if (manager.isOpen()) {

                // we have the database unlocked and can continue with
                // our operation
                if (intent != null) {
                    // createSelectIntent stores the id as a decimal string; Long.parseLong turns
                    // it back and throws NumberFormatException on a non-numeric value.
                    String id = intent.getStringExtra("item_id");

                    if (id != null) {
                        // get the record the user selected, only once
                        if (!recordRequested) {
                            recordRequested = true;
                            // The loaded record arrives in onRecordManagerResponse under
                            // GET_RECORD_BY_ID, or null if no record has that id.
                            RecordManager.getInstance(this).getRecordAsync(Long.parseLong(id), this);
                        }
                    } else {
                        setResult(RESULT_CANCELED);
                        if (formfillMode) {
                            PKAccessibilityService.clearFocusRequest();
                        }
                        finish();
                    }
                } else {
                    Log.e(TAG, "onResume: no intent");
                    finish();
                }
            } else {
                // The database is locked, so the lock screen is shown with back_finishes set,
                // forwarding from_auto_fill when present; its answer comes to onActivityResult
                // under request code 1.
                Intent lockedActivityIntent = PKUtil.createLockIntent(this);
                lockedActivityIntent.putExtra("back_finishes", true);

                // indicate we came from the autofill service
                if (intent != null && intent.hasExtra("from_auto_fill")) {
                    lockedActivityIntent.putExtra("from_auto_fill", true);
                }


                startActivityForResult(lockedActivityIntent, 1);
            }
        }
    }

    //region    autofill intent creation
    static private int requestCounter;

    /**
     * Wraps an autofill-mode select intent in an activity PendingIntent and returns its
     * IntentSender, which starts this activity when it is fired.
     */
    public static IntentSender createSenderIntent(Context context, String packageName, String webDomain, Record record) {

        Intent receiverIntent = createSelectIntent(true, context, packageName, webDomain, record, null);

        return PendingIntent.getActivity(context, requestCounter++, receiverIntent, 0).getIntentSender();
    }

    /**
     * Extras are merged after packageName and webDomain, so keys with the same names in extras
     * replace them. item_id is written last and so always comes from record, which must be
     * non-null because its id is read.
     */
    public static Intent createSelectIntent(boolean autofill, Context context, String packageName, String webDomain, Record record, Intent extras)
    {
        Intent intent = new Intent(context, VerifyAutofillActivity.class);

        if (autofill) {
            intent.setAction(context.getString(R.string.actionAutofillSelect));
            intent.putExtra("from_auto_fill", true);
        }
        else {
            intent.setAction(context.getString(R.string.actionFormfillSelect));
        }


        intent.putExtra("packageName", packageName);
        intent.putExtra("webDomain", webDomain);

        if(extras != null)
        {
            intent.putExtras(extras);
        }

        // For example, a record id of 42 is stored as "42", the form onResume reads back with
        // getStringExtra.
        intent.putExtra("item_id", Long.valueOf(record.getId()).toString());

        return intent;
    }
    //endregion


    private void showToastAndFinish(int message) {
        Toast toast = Toast.makeText(this, getResources().getString(message), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        setResult(RESULT_CANCELED);
        if (isTaskRoot() && this.formfillMode) {
            PKAccessibilityService.clearFocusRequest();
        }
        finish();
    }

    /**
     * Rebuilds the fill fields by parsing the assist structure carried in the launching intent,
     * then stores a fill response for this record as the authentication result. Outside autofill
     * mode, or where autofill is unsupported, no reply is built and the result is RESULT_CANCELED.
     */
    private void setAutofillResult(Record record) {

        Intent replyIntent = null;

        if (autofillMode && PKUtil.isAutofillSupported()) {
            AssistStructure assistStructure = getIntent().getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE);
            FillRequestParser parser = new FillRequestParser(getApplicationContext(), assistStructure, null);

            parser.parseRequest();

            FillFields formFields = parser.getFields();

            replyIntent = new Intent();
            // The record is passed as a perfect app match because callers reach this only after
            // the match, trust or verification steps have accepted it.
            AutofillHelper.setAuthenticationResult(replyIntent, FillResponseFactory.build(this, formFields, new MatchedRecord(record, MatchResult.MATCH_PERFECT_APP), null, null, true));
        }

        if(replyIntent != null) {
            setResult(RESULT_OK, replyIntent);
        }
        else {
            // not in autofill mode, nothing to autofill
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * In autofill mode the result carries a fill response. In form-fill mode the credentials go to
     * the accessibility service and RESULT_OK is set. With neither mode set, no result is set
     * before finishing.
     */
    private void finishWithRecord(Record record)
    {
        if (autofillMode)
        {
            setAutofillResult(record);
        }
        else
        {
            if (formfillMode)
            {
                PKAccessibilityService.injectCredentials(record);
                setResult(RESULT_OK);
            }
        }

        finish();
    }

    /**
     * Shows the error dialog, not the trust prompt; dismissing it reaches
     * onTrustErrorDialogDismissed, which cancels and finishes. title and message are string
     * resource ids.
     */
    private void showTrustAppDialog(int title, int message) {
        TrustErrorDialogFragment frag = new TrustErrorDialogFragment();
        frag.setListener(this);
        frag.setup(title, message);
        frag.show(this.getFragmentManager(), "trust_app_fragment");
    }

    /**
     * Asks the user to confirm handing this record to the app; accepting calls onTrustAppSelected
     * and dismissing calls onTrustAppDialogDismissed.
     */
    private void showTrustDialog(Record record, String webDomain, String packageName) {
        // formfill mode skips the dialog when the package has a trusted entry
        if (this.formfillMode &&
                TrustedAppRegistry.getTrustedApp(this, packageName) != null) {
            finishWithRecord(record);
            return;
        }

        String title = record.getTitle();
        String displayName = PKUtil.getAppDisplayName(this, packageName);

        String message;
        // With a web domain the template takes three arguments (app name, domain, record title);
        // without one it takes two (app name, title).
        if (webDomain != null) {
            message = String.format(getString(R.string.trust_app_web_view_dialog_message),
                    displayName, webDomain, title);
        } else {
            message = String.format(getString(R.string.trust_app_dialog_message),
                    displayName, title);
        }

        TrustAppDialogFragment frag = new TrustAppDialogFragment();
        frag.setListener(this);
        frag.setup(message, record, packageName, webDomain);
        frag.show(this.getFragmentManager(), "trust_app_fragment");
    }

    private void handleRecord(Record record) {
        Intent intent = getIntent();
        final String packageName = intent.getStringExtra("packageName");
        if (packageName == null || packageName.length() == 0) {
            Log.e(TAG, "No package association");
            setResult(RESULT_CANCELED);
            if (formfillMode) {
                PKAccessibilityService.clearFocusRequest();
            }
            finish();
            return;
        }

        // see if this package is associated with this record
        String webDomain = intent.getStringExtra("webDomain");

        // Compares the record's stored association with the requesting package and, when present,
        // the web domain.
        MatchResult cmp = PKUtil.matchRecord(this, record, packageName, webDomain);

        switch (cmp)
        {
            case MATCH_PERFECT_APP:
            case MATCH_PERFECT_DOMAIN:
                // just continue
                finishWithRecord(record);
                break;

            case MATCH_PACKAGE_MISMATCH_HASH:
            case MATCH_PACKAGE_NO_HASH:
                // this app not cleared for this domain so show an error and finish
                showTrustAppDialog(R.string.trust_app_dialog_title,
                        R.string.trust_app_hash_mismatch_dialog_message);
                break;

            // Form-fill mode accepts a package match without a domain match. In autofill mode
            // there is no break, so control falls into default and the user is asked or the domain
            // is verified.
            case MATCH_PACKAGE_NOT_DOMAIN:

                if (this.formfillMode)
                {
                    finishWithRecord(record);
                    break;
                }

            default:
                if (webDomain == null)
                {
                    // this is an app, show OK/Cancel
                    showTrustDialog(record, null, packageName);
                }
                else
                {
                    // this is a web domain, show OK/Trust/Cancel
                    boolean trusted = AutofillHelper.isTrusted(this, packageName);

                    if (trusted)
                    {
                        // this app is trusted
                        showTrustDialog(record, webDomain, packageName);
                    }
                    else
                    {
                        // this app must go off and do the digital link stuff
                        verifyWebDomain(record, webDomain, packageName);
                    }
                }
        }
    }

    /**
     * Asks the asset-links verifier whether packageName may serve webDomain. Success returns the
     * record without a dialog, while a negative answer or an error falls back to the trust dialog.
     * A null or empty domain skips verification and shows the app-only dialog.
     */
    private void verifyWebDomain(Record record, String webDomain, String packageName){
        PackageManager packageManager = this.getPackageManager();
        AssetLinksVerifier fillRequest = AssetLinksVerifier.create(packageManager);


        if (webDomain != null && webDomain.length() > 0) {
            fillRequest.verify(VerificationScope.AllUrls,
                    new VerificationRequest(webDomain, packageName), new VerificationCallback<VerificationResult>() {
                @Override
                public void onResult(VerificationResult result) {
                    if (result.verified) {

                        PKUtil.logInfo("Domain %s is valid for %s", webDomain, packageName);

                        finishWithRecord(record);

                    } else {

                        PKUtil.logWarning("Could not associate web domain %s with app %s, Error= %s", webDomain, packageName, result.error);

                        // this app must be 'trusted' by the user
                        showTrustDialog(record, webDomain, packageName);
                    }
                }

                @Override
                public void onError(String template, Object... args)
                {
                    PKUtil.logError(template, args);

                    // failure means no verification is available
                    showTrustDialog(record, webDomain, packageName);
                }
            });
        } else {
            PKUtil.logInfo("no web domain");
            showTrustDialog(record, null, packageName);
        }
    }

    @Override
    public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation command, Object result) {
        if (command == RecordManager.RecordManagerListener.RecordManagerOperation.GET_RECORD_BY_ID) {
            Record record = (Record) result;
            if (record == null) {
                showToastAndFinish(R.string.autofill_record_removed_message);

            } else {
                handleRecord(record);
            }
            return true;

        } else if (command == RecordManager.RecordManagerListener.RecordManagerOperation.SAVE_RECORD) {
            // user trusted the application
            finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean onRecordManagerAsyncException(RecordManager.RecordManagerListener.RecordManagerOperation command, Throwable e) {
        // Only SAVE_RECORD failures are handled here; other operations return false.
        if (command == RecordManager.RecordManagerListener.RecordManagerOperation.SAVE_RECORD) {
            if (e instanceof SubfieldLoadException) {
                Log.e(TAG, "Failed SAVE_RECORD command. RecordManager database is closed. - " + e.toString());
            } else {
                Log.e(TAG, "Failed async command. Unknown exception thrown! - " + e.toString());
            }

            // Replaces the RESULT_OK that onTrustAppSelected may already have set, so a failed
            // save ends as cancelled.
            setResult(RESULT_CANCELED);
            if (isTaskRoot() && formfillMode) {
                PKAccessibilityService.clearFocusRequest();
            }
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onTrustAppSelected(TrustAppDialogFragment dialog)
    {
        Record record = dialog.getRecord();
        String webDomain = dialog.getWebDomain();
        String packageName = dialog.getPackageName();

        if (PKUtil.associatePackage(this, record, packageName, webDomain)) {
            // tell the record manager we have associated the package name
            RecordManager.getInstance(this).saveRecord(record, this);

            if (this.autofillMode)
            {
                setAutofillResult(record);
            }
            else
            {
                if (this.formfillMode)
                {
                    PKAccessibilityService.injectCredentials(record);
                    setResult(RESULT_OK);
                }
            }
        } else {
            showToastAndFinish(R.string.trusted_app_select_error_generic);
        }
    }


    @Override
    public void onTrustErrorDialogDismissed(TrustErrorDialogFragment dialog) {
        // cancel this request
        setResult(RESULT_CANCELED);
        if (isTaskRoot() && formfillMode) {
            PKAccessibilityService.clearFocusRequest();
        }
        finish();
    }

    @Override
    public void onTrustAppDialogDismissed(TrustAppDialogFragment dialog)
    {
        // cancel this request
        setResult(RESULT_CANCELED);
        if (isTaskRoot() && formfillMode) {
            PKAccessibilityService.clearFocusRequest();
        }
        finish();
    }


}
