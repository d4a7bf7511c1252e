/*
 * Runs an Android autofill service that fills login fields from the vault and passes entered
 * credentials on to a record-selection screen. A fill request takes the newest screen structure,
 * turns away listed packages, and parses the fields and web domain. If the vault exists and is
 * open, the records are fetched asynchronously and the fill response is built from them. Otherwise
 * the response asks the user to run setup or unlock first, and may carry save info. A save request
 * reads values either by the IDs stored in the client state or by parsing the newest screen, then
 * starts SelectRecordActivity. The vault handle and the list of refused packages are both set in
 * onCreate and used by every request.
 */
package com.garrobex.passwordkeeper.autofill;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.util.Log;
import android.view.autofill.AutofillId;

import com.garrobex.codec.ByteUtils;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation;
import com.garrobex.passwordkeeper.LockActivity;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.SelectRecordActivity;
import com.garrobex.passwordkeeper.SetupActivity;
import com.garrobex.passwordkeeper.util.PKUtil;

import java.util.Arrays;
import java.util.List;

public class PKAutofillService extends AutofillService {
    private String logTag = "AutofillService";
    /**
     * Filled from a string-array resource in onCreate, which runs before the service gets any
     * request; isPackageAllowed checks each package against it.
     */
    private String[] disallowedPackages;
    /**
     * Shared record store from RecordManager.getInstance; fill requests read its exists and open
     * state and fetch records through it.
     */
    private RecordManager vault;

    /**
     * Returns false at the first case-insensitive match and true otherwise, so an empty list
     * allows every package; a null packageName matches no entry and is allowed.
     */
    private boolean isPackageAllowed(String packageName) {
        for (String name: disallowedPackages) {
            if (name.equalsIgnoreCase(packageName)) {
                return false;
            }
        }
        return true;
    }
    @Override
    public void onConnected() {
        Log.e(logTag, "onConnected");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        vault = RecordManager.getInstance(this);
        disallowedPackages = getResources().getStringArray(R.array.autofill_disallowed_packages);
    }

    @Override
    public void onDisconnected() {
        Log.e(logTag, "onDisconnected");
    }

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
        // Extract from request
        boolean isManualRequest = (request.getFlags() & FillRequest.FLAG_MANUAL_REQUEST) != 0;
        Log.d(logTag, "onFillRequest: " + (isManualRequest ? "manual" : "automatic"));
        List<FillContext> all = request.getFillContexts();
        // The last FillContext holds the structure of the screen being filled now; earlier
        // contexts belong to earlier screens of the same session.
        AssistStructure structure = all.get(all.size()-1).getStructure();

        // Parse package name. If we cannot, we cannot complete the request.
        String packageName;
        try {
            packageName = structure.getActivityComponent().getPackageName();
        } catch (IllegalStateException e) {
            // A package name that cannot be read fails the whole request with the exception's
            // message, rather than answering with no data.
            callback.onFailure(e.getMessage());
            return;
        }

        if (!isPackageAllowed(packageName)) {
           // A null response tells the framework there is nothing to offer, so refused apps see no
           // autofill UI at all.
           callback.onSuccess(null);
            return;
        }

        final Bundle clientState = request.getClientState();
        // parseRequest fills the parser's fields and domain, which are read below, so it must run
        // before getFields and getDomain.
        FillRequestParser parser = new FillRequestParser(getApplicationContext(), structure, request);
        try {
            parser.parseRequest();
        } catch (SecurityException x) {
            Log.e(logTag, String.format("Security exception handling %s", request), x);
            callback.onFailure(x.getMessage());
            return;
        }

        FillResponse.Builder builder = new FillResponse.Builder();
        final FillFields fields = parser.getFields();
        AutofillId[] ids = fields.getIds();
        final String domain = parser.getDomain();
        // With no fillable IDs the request ends without a response, so neither datasets nor save
        // info are offered.
        if (Arrays.asList(ids).isEmpty()) {
            callback.onSuccess(null);
        } else if (vault.databaseExists() && vault.isOpen()) {
            // The callback is answered later, from the vault's listener, not before this method
            // returns. Only a GET_RECORDS result or exception completes it.
            vault.getRecords(new RecordManager.RecordManagerListener() {
                @Override
                public boolean onRecordManagerResponse(RecordManagerOperation type, Object data) {
                    if (type == RecordManagerOperation.GET_RECORDS) {
                        List records = (List) data;
                        // The raw record list goes to the factory along with the client state,
                        // fields, package and domain, and the factory turns them into the
                        // response.
                        FillResponse response = FillResponseFactory.createResponse(PKAutofillService.this, clientState, fields, records, packageName, domain);
                        callback.onSuccess(response);
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onRecordManagerAsyncException(RecordManagerOperation type, Throwable data) {
                    if (type == RecordManagerOperation.GET_RECORDS) {
                        callback.onFailure(data.getMessage());
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // A missing database is checked first, so it always gets the setup prompt; the lock
            // prompt only appears when a database exists but is closed. setAuthentication ties the
            // intent sender to every parsed ID.
            if (!vault.databaseExists()) {
                builder.setAuthentication(ids, SetupActivity.createAuthIntentSender(this),
                        FillResponseFactory.createPresentation(getPackageName(), getString(R.string.autofill_setup_prompt), R.drawable.ic_pk_grey_24dp));
            } else  if (!vault.isOpen()) {
                builder.setAuthentication(ids, LockActivity.createAuthIntentSender(this),
                        FillResponseFactory.createPresentation(getPackageName(), getString(R.string.autofill_sign_in_prompt), R.drawable.ic_autofill_locked_24dp));
            }
            // A non-zero value is passed on as the save type to addSaveInfo; zero leaves the
            // response with authentication only.
            int numFillable = fields.getSaveType();
            if (numFillable != 0) {
                FillResponseFactory.addSaveInfo(builder, numFillable, fields, domain, clientState);
            } else {
                Log.d(logTag, "These fields are not meant to be saved by autofill.");
            }
            FillResponse response = builder.build();
            callback.onSuccess(response);
        }
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        Log.d(logTag, "onSaveRequest");
        List<FillContext> contexts = request.getFillContexts();
        AssistStructure structure = contexts.get(contexts.size()-1).getStructure();
        String packageName = structure.getActivityComponent().getPackageName();

        Bundle clientState = request.getClientState();
        if (clientState == null) {
            Log.e(logTag, "No client state");
        }
        // If we're handling two screen based autofill (that is, all controls are not on 1 screen) then the later
        // view may not contain the password or user name fields. Don't pick them up manually. Instead, rely on
        // the ones picked up by the previous screen(s), which are in the client state.
        if (clientState != null) {
            // The format yields the key "partial-username"; the password ID and the domain are
            // read only when a username ID was stored.
            AutofillId usernameId = clientState.getParcelable(String.format("partial-%s", "username"));
            if (usernameId != null) {
                AutofillId passwordId  = clientState.getParcelable(String.format("partial-%s", "password"));
                String domain = clientState.getString("domain");
                Log.d(logTag, String.format("Scanning %d contexts for username ID %s and password ID %s.", contexts.size(), usernameId, passwordId));
                // FillNodeFinder searches every context, so a field from an earlier screen is
                // still found; the password lookup is skipped when no password ID was stored.
                AssistStructure.ViewNode username = FillNodeFinder.find(contexts, usernameId, FillNodeFinder.LOG_TAG);
                AssistStructure.ViewNode password = passwordId != null ? FillNodeFinder.find(contexts, passwordId, FillNodeFinder.LOG_TAG) : null;
                String usernameText = username != null ? username.getAutofillValue().getTextValue().toString() : null;
                String passwordText = password != null ? password.getAutofillValue().getTextValue().toString() : null;
                // One value is enough to go on, and the missing one stays null so its extra is
                // left out; if neither is found, control falls through to parsing the newest
                // screen.
                if ((usernameText != null) || (passwordText != null)) {
                    startSelectRecordActivity(this, domain, packageName, usernameText, passwordText);
                    callback.onSuccess();
                    return;
                }
            }
        }
        // If we get here, we've either no client state, or could not find the right records given the client state.
        FillRequestParser parser = new FillRequestParser(this, structure, null);
        // parseSave collects field values from the newest structure only; the parser gets no
        // FillRequest in this path.
        parser.parseSave();
        ParsedFields fields = parser.getSaveFields();
        ParsedField usernameField = fields.find("username");
        // An absent field becomes the empty string, so this path always puts both the username and
        // password extras.
        String username = usernameField != null ? usernameField.getValue() : "";

        // Save the first available of 'password', 'current-password' and 'new-password'
        ParsedField passwordField = fields.find("password");
        if (passwordField == null) {
            passwordField = fields.find("current-password");
        }
        if (passwordField == null) {
            passwordField = fields.find("new-password");
        }
        String password = passwordField != null ? passwordField.getValue() : "";

        startSelectRecordActivity(this, parser.getDomain(), packageName, username, password);
        callback.onSuccess();
    }

    private void startSelectRecordActivity(Context context, String domain, String packageName, String username, String password) {
        Intent intent = new Intent(context, SelectRecordActivity.class);
        intent.setAction(context.getString(R.string.actionAutofillSelectAdd));
        // The context is a service, and starting an activity from outside an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("from_auto_fill", true);
        String matchName = null;
        if (domain != null) {
            intent.putExtra("webDomain", domain);
            matchName =  PKUtil.getAccountNameForUrl(context, domain);
            intent.putExtra("website", domain);
        } else if (packageName != null) {
            matchName = PKUtil.getAccountNameForUrl(context, packageName);
            intent.putExtra("website", "www." + ByteUtils.extractSegment(packageName) + ".com");
        }
        // The title extra is set only when PKUtil finds an account name; otherwise
        // SelectRecordActivity gets no title.
        if (matchName != null) {
            intent.putExtra("title", matchName);
        }
        if (password != null) {
            intent.putExtra("password", password);
        }
        if (username != null) {
            intent.putExtra("username", username);
        }
        if (packageName != null) {
            intent.putExtra("packageName", packageName);
        }
        context.startActivity(intent);
    }
}
