package com.garrobex.passwordkeeper.formfill;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.garrobex.analytics.tracking.AppSettings;
import com.garrobex.codec.ByteUtils;
import com.garrobex.data.FieldException;
import com.garrobex.data.Record;
import com.garrobex.data.RecordEvent;
import com.garrobex.data.RecordListener;
import com.garrobex.data.RecordManager;
import com.garrobex.data.StringUtils;
import com.garrobex.data.SubfieldLoadException;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.SelectRecordActivity;
import com.garrobex.passwordkeeper.SelectRecordIfNeededActivity;
import com.garrobex.passwordkeeper.SetupActivity;
import com.garrobex.passwordkeeper.fingerprint.FingerprintBgHelper;
import com.garrobex.passwordkeeper.fingerprint.FingerprintStore;
import com.garrobex.passwordkeeper.util.InputTypeChecks;
import com.garrobex.passwordkeeper.util.PKUtil;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * State machine that drives the form fill IME icon and its actions (select, add, unlock, inject)
 * from the accessibility service, the lock state of the application and record changes.
 */

public class AccessStateMachine implements
        PKApplication.LockListener,
        RecordListener,
        RecordManager.RecordManagerListener,
        FormFillCallback,
        FingerprintBgHelper.Callback
{
    /**
     * Machine states. STATE_OFF holds only between onAccessibilityOff and the next
     * onAccessibilityOn. changeState maps each state to an ImeIconState, and STATE_OFF is shown as
     * STATE_NONE.
     */
    public enum AccessState {
        STATE_OFF,
        STATE_LOCKED,
        STATE_UI_SHOWN_SELECT,
        STATE_UI_SHOWN_RECORD,
        STATE_UI_HIDDEN
    }

    private ImeIconController imeController;
    private String[] disallowedPackages;
    private PKAccessibilityService service;
    PKApplication application;
    /**
     * Null until the first changeState call, which onAccessibilityOn always makes. The switch
     * statements on it need that call to have happened, because switching on a null enum throws.
     */
    private AccessState state;

    /**
     * Target of the current input field. url is kept only for browsers and is refreshed in
     * onUiShown, not in setTarget.
     */
    private String packageName;
    private String url;
    private boolean isBrowser;

    // Record currently offered for injection. Null indicates the user needs to select one explicitly.
    private static Record currentRecord;

    // Records recently matched, selected, added or modified. Searched before the data store is queried.
    private static List<Record> recordCache;


    /**
     * Set only from the main-thread runnables in onUiShown and onUiHidden. findRecord,
     * onLockChanged and onUnlocked read it to choose between shown and hidden states.
     */
    private boolean uiVisible;
    /**
     * Consumed by onUiShown only when it finds the machine in STATE_UI_HIDDEN. In any other state
     * the flag stays set.
     */
    private boolean injectPending;

    /**
     * Inserts at the front without checking for duplicates, so the same record can sit in the
     * cache more than once. The constructor creates the list, so an instance must exist before
     * this is called.
     */
    public static void cacheRecord(Record r) {
        Log.d("AccessStateMachine", "setRecord record");

        recordCache.add(0, r);
    }

    private FingerprintBgHelper fingerprintAuth;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stops listening and re-applies the current state, which replaces a fingerprint icon with the
     * plain icon for that state. It is posted 500 ms after the UI hides and is cancelled when
     * listening restarts.
     */
    private Runnable fingerprintRetryTask = new Runnable() {
        @Override
        public void run() {
            fingerprintAuth.stopListening();
            changeState(state);
        }
    };

    /**
     * Used both for the lock state (isOpen, databaseExists, open) and as the source of record
     * events.
     */
    RecordManager lockManager;

    public AccessStateMachine(PKAccessibilityService service) {
        this.service = service;
        disallowedPackages = service.getResources().getStringArray(R.array.ime_disallowed_packages);

        lockManager =  RecordManager.getInstance(service);

        // The cache is static, so building a new machine drops anything cached through earlier
        // instances or cacheRecord.
        recordCache = new ArrayList<Record>();

        Context appContext = service.getApplicationContext();
        // Otherwise application stays null and only the error is logged.
        if (appContext instanceof PKApplication) {
            application =  (PKApplication) appContext;
        } else {
            Log.e("AccessStateMachine", "Error: Unable to get application context");
        }
    }

    /***
     * Event indicating when the accessibility service has been turned on and connected to the device
     */
    public void onAccessibilityOn() {
        Log.d("AccessStateMachine", "accessibility On");

        AppSettings as = application.createEvent("pkAutofill");
        as.addAttribute("autofillOn", true);
        application.sendEvent(as);

        // Initialize the UI Visible to start as false
        uiVisible = false;
        imeController = new FormFillController();
        imeController.setCallbacks(this);
        imeController.connect(service); // attempts to connect to form fill
        // Has no effect while the IME service is not connected. In that case FormFillController
        // sends isEnabled() once the service connects.
        imeController.setVisible(true);

        // Test if lockManager is open or closed...
        if (!lockManager.isOpen()) {

            changeState(AccessState.STATE_LOCKED);

        } else {
            // Record events are only wanted while the store is open. onLockChanged removes this
            // listener and onUnlocked adds it back.
            lockManager.addListener((RecordListener) this);

            // Change State
            if (uiVisible) {
                findRecord();
            } else {
                changeState(AccessState.STATE_UI_HIDDEN);
            }
        }

        application.addLockListener(this);
    }

    /***
     * Event indicating when the accessibility service is being shutdown
     */
    public void onAccessibilityOff() {
        Log.d("AccessStateMachine", "accessibility Off");

        AppSettings as = application.createEvent("pkAutofill");
        as.addAttribute("autofillOn", false);
        application.sendEvent(as);

        // Change State & disable RecordManager listener:
        lockManager.removeListener((RecordListener) this);
        application.removeLockListener(this);
        // STATE_OFF makes isEnabled() false, which is what a reconnecting IME service is told.
        changeState(AccessState.STATE_OFF);

        // Disable form fill in the IME
        imeController.setVisible(false);

        // Both fields are static, so they are cleared here instead of being carried into the next
        // instance.
        currentRecord = null;
        recordCache.clear();
    }

    /***
     * Indicate that a form fill inject is pending
     *
     * @param pending to indicate when form fill inject is pending
     */
    public void setInjectPending(boolean pending){
        // onUiShown reads this flag back and injects only when the shown UI finds a record for the
        // target.
        imeController.refresh();
        injectPending = pending;
    }

    /**
     * STATE HANDLERS **
     */

    private void changeState(AccessState newState) {
        ImeIconState iconState;

        Log.d("AccessStateMachine", "changeState from " + state + "->" + newState);
        state = newState;
        switch (newState) {
            case STATE_LOCKED:
                iconState = ImeIconState.STATE_LOCKED;
                break;
            case STATE_UI_HIDDEN:
                iconState = ImeIconState.STATE_NONE;
                break;
            case STATE_UI_SHOWN_SELECT:
                iconState = ImeIconState.STATE_SELECT;
                break;
            case STATE_UI_SHOWN_RECORD:
                iconState = ImeIconState.STATE_RECORD;
                break;
            default:
                iconState = ImeIconState.STATE_NONE;
                break;
        }

        String title = (currentRecord != null) ? currentRecord.getTitle() : null;
        imeController.updateIconState(iconState, title);
    }


    // Looks up the record matching the current target, first in the cache and then in the data store.
    private void findRecord() {

        // If there is something in the cache, attempt to match against that.
        if (recordCache.size() > 0) {
            Record newOne = PKUtil.findRecord(recordCache, packageName, isBrowser, url, "(state cache)");

            if (newOne != null) {
                Log.d("AccessStateMachine", "recordLookup - found in cache");
                currentRecord = newOne;
            }
        } else {
            Log.d("AccessStateMachine", "findRecord (state cache) - is empty, ignoring");
        }

        // If the current record still isn't known, hit the data store.
        if (currentRecord == null) {

            Record newOne;

            newOne = application.getDataStore().findMatchingRecord(packageName, isBrowser, url);

            // Add the result to the cache so that later lookups find it there.
            if (newOne != null) {
                Log.d("AccessStateMachine", "recordLookup - found in data store");
                // Store results go to the end of the cache, while added and modified records go to
                // the front.
                recordCache.add(newOne);
            }

            // Null here means nothing matched, which leads to STATE_UI_SHOWN_SELECT when the UI is
            // visible.
            currentRecord = newOne;
        }

        // Update the state as necessary
        if(uiVisible) {
            if (currentRecord != null) {
                changeState(AccessState.STATE_UI_SHOWN_RECORD);
            } else {
                changeState(AccessState.STATE_UI_SHOWN_SELECT);
            }
        } else {
            changeState(AccessState.STATE_UI_HIDDEN);
        }
    }

    /**
     * Only a change of package name resets the target, and isBrowser is not updated while the
     * package stays the same. If hidden, the record is dropped and looked up on the next
     * onUiShown. If shown, it is looked up now. If locked or off, nothing changes.
     */
    public void setTarget(String newPackageName, boolean newIsBrowser) {
        if (!StringUtils.equalsNullSafe(newPackageName, this.packageName, true)) {
            packageName = newPackageName;
            isBrowser = newIsBrowser;
            if(!isBrowser) {
                url = null;
            }
            switch (state) {
                case STATE_UI_HIDDEN: {
                    currentRecord = null;
                    break;
                }
                case STATE_UI_SHOWN_SELECT:
                case STATE_UI_SHOWN_RECORD:
                    currentRecord = null;
                    findRecord();
                    break;
            }
        }
    }

    /***
     * Indicate if the application has been locked
     *
     * @param lockReason is the reason the application has been locked
     */
    @Override
    public void onLockChanged(PKApplication.LockListener.LockReason lockReason) {
        // A lock drops the record listener, the offered record and the cache, so nothing from the
        // open store survives. Fingerprint listening starts here only if the UI is visible;
        // otherwise onUiShown starts it.
        Log.d("AccessStateMachine", "onAppLocked");


        lockManager.removeListener((RecordListener) this);

        currentRecord = null;
        recordCache.clear();
        changeState(AccessState.STATE_LOCKED);

        // Start listening for a fingerprint
        if (uiVisible) {
            startFingerprintAuth();
        }
    }

    /***
     * Indicate that the application has been unlocked
     */
    @Override
    public void onUnlocked() {
        // currentRecord was cleared on lock, so a visible UI goes to SELECT.
        // onRecordsLoadedListener and onRecordChanged run findRecord while in that state.
        Log.d("AccessStateMachine", "onAppUnlocked");

        lockManager.addListener((RecordListener) this);
        if (fingerprintAuth != null) {
            fingerprintAuth.stopListening();
        }

        if (uiVisible) {
            changeState(AccessState.STATE_UI_SHOWN_SELECT);
        } else {
            changeState(AccessState.STATE_UI_HIDDEN);
        }
    }

    /**
     * Respond to the records being loaded.
     */
    @Override
    public void onRecordsLoadedListener() {
        // Only STATE_UI_SHOWN_SELECT looks again, so a record already offered is kept.
        Log.d("AccessStateMachine", "onRecordsLoaded");
        switch (state) {
            case STATE_UI_SHOWN_SELECT:
                findRecord();
                break;
        }
    }

    /***
     * Indicate that a record has been changed
     *
     * @param recordEvent the event to be handled
     */
    @Override
    public void onRecordChanged(RecordEvent recordEvent, Record record) {
        switch (recordEvent) {
            case RECORD_ADD: {
                // Handle added record
                Log.d("AccessStateMachine", "Record added");
                // Newest first. Only STATE_UI_SHOWN_SELECT looks again, so an offered record is
                // not replaced by the new one.
                recordCache.add(0, record);

                switch (state) {
                    case STATE_UI_SHOWN_SELECT:
                        findRecord();
                        break;
                    default:
                        // Do nothing
                        break;
                }
                break;
            }
            case RECORD_MODIFY: {

                Log.d("AccessStateMachine", "Record modified");

                // The stale copy is dropped so a later lookup offers the updated record.
                if (currentRecord != null) {
                    if (currentRecord.equals(record)) {
                        currentRecord = null;
                    }
                }

                // Replace it in the cache if present, otherwise add it to the front.
                int oldIndex = recordCache.indexOf(record);

                // indexOf uses equals, so only the first matching entry is replaced with the
                // event's object. Further duplicates keep the old contents.
                if (oldIndex != -1) {
                    Log.d("AccessStateMachine", "Record updated in cache");
                    recordCache.set(oldIndex, record);
                } else {
                    recordCache.add(0, record);
                }

                switch (state) {
                    case STATE_UI_SHOWN_SELECT:
                        findRecord();
                        break;
                    case STATE_UI_SHOWN_RECORD:
                        if (currentRecord == null) {
                            findRecord();
                        }
                        break;
                }

                break;
            }
            case RECORD_DELETE: {
                // Handle removed record
                Log.d("AccessStateMachine", "Record removed");
                // List.remove drops only the first equal entry, so duplicates added by cacheRecord
                // or RECORD_ADD remain.
                if (recordCache.remove(record)) {
                    Log.d("AccessStateMachine", "Record removed from cache");
                }

                if (currentRecord != null) {
                    if (currentRecord.equals(record)) {
                        currentRecord = null;
                        // Only a visible UI looks for a replacement. A hidden one looks again on
                        // the next onUiShown, since currentRecord is now null.
                        switch (state) {
                            case STATE_UI_SHOWN_SELECT:
                            case STATE_UI_SHOWN_RECORD:
                                findRecord();
                                break;
                        }
                    }
                }

                break;
            }
            // Falls through into RECORD_DELETE_ALL and shares its clearing and lock. The check
            // below limits that case's log line to a real delete-all.
            case DATABASE_WIPED: {
                // Clear all the records
                Log.d("AccessStateMachine", "Handling database wiped");
            }
            case RECORD_DELETE_ALL: {
                if (recordEvent == RecordEvent.RECORD_DELETE_ALL) {
                    Log.d("AccessStateMachine", "Handling delete all records");
                }
                recordCache.clear();
                currentRecord = null;
                // Both events end in STATE_LOCKED with nothing cached or offered.
                changeState(AccessState.STATE_LOCKED);
                break;
            }
            default: {
                Log.e("AccessStateMachine", "Change type not yet supported");
                break;
            }
        }
    }

    /***
     * Add the handler to manage an add record request
     *
     * @param hints hints suggesting contents of the account
     */
    @Override
    public void onAddRecord(String[] hints, EditorInfo[] editorInfos) {
        // Collects the target and the field values already typed, then opens the add screen with
        // them as extras.
        Log.d("AccessStateMachine", "onAddRecord");

        if (fingerprintAuth != null) {
            fingerprintAuth.stopListening();
        }

        // Capture Focus
        service.captureFocus(true);
        // Gather existing field information from FieldFill
        FillData data = service.getUsernamePassword();

        // Submit intent to SelectRecordActivity
        Intent intent = new Intent(service, SelectRecordActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service, not
        // from an activity.
        intent.setAction(service.getString(R.string.actionAccessibilitySelectAdd));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = null;

        if (url != null) {
            intent.putExtra("website", url);
            title = PKUtil.getAccountNameForUrl(service, url);
        } else if (packageName != null) {
            if (!isBrowser) {
                title = PKUtil.getAccountNameForUrl(service, packageName);
            }

            String domain = ByteUtils.extractSegment(packageName);
            intent.putExtra("website", "www." + domain + ".com");
        }
        if (title != null) {
            intent.putExtra("title", title);
        }

        if (data.password != null) {
            intent.putExtra("password", data.password);
        }
        if (data.inputType != -1) {
            intent.putExtra("password_input_type", data.inputType);
        }
        // A null or empty hints array, or a null first hint, keeps the captured password and input
        // type.
        if ((hints != null) && (hints.length > 0) && (hints[0] != null)) {
            // A password passed in the hints takes precedence over the captured field value,
            // together with its InputType if it is available.
            intent.putExtra("password", hints[0]);
            if ((editorInfos != null) && (editorInfos.length > 0) && (editorInfos[0] != null)) {
                intent.putExtra("password_input_type", editorInfos[0].inputType);
            }
        }
        if (data.username != null) {
            // When the number class bit is set on the field, only the digits of the captured
            // username are sent.
            if (InputTypeChecks.hasNumberClassBit(data.usernameInputType)) {
                intent.putExtra("username", PKUtil.extractDigits(data.username));
            } else {
                intent.putExtra("username", data.username);
            }
        }
        if (data.packageName != null) {
            intent.putExtra("packageName", data.packageName);
        }

        service.startActivity(intent);
    }

    /***
     * Select the app based on the packageName passed into the ime
     */
    @Override
    public void onSelectRequested() {

        // Runs on the main thread, so packageName and url are read when the runnable runs, not
        // when the request arrived.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                Log.d("AccessStateMachine", "select");

                // Stop fingerprint listening and capture focus
                if (fingerprintAuth != null) {
                    fingerprintAuth.stopListening();
                }
                service.captureFocus(true);

                // Submit intent to SelectRecordActivity
                Intent intent = new Intent(service, SelectRecordActivity.class);
                intent.setAction(service.getString(R.string.actionAccessibilitySelect));
                if (packageName != null) {
                    intent.putExtra("packageName", packageName);
                }
                if (url != null) {
                    intent.putExtra("url", url.toString());
                }
                // With CLEAR_TOP, any activities above an existing SelectRecordActivity in its
                // task are finished first.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(intent);
            }
        });
    }

    /***
     * Unlock the application based on the packageName passed into the ime
     */
    @Override
    public void onUnlockRequested() {

        Log.d("AccessStateMachine", "unlock");

        service.captureFocus(false);
        if (fingerprintAuth != null) {
            fingerprintAuth.stopListening();
        }

        launchSetupOrLogin();
    }

    /***
     * Launch setup or LoginActivity based on the result of a query to the RecordManager
     */
    private void launchSetupOrLogin() {
        // With no database, setup runs. With a closed database, the lock screen is shown. With an
        // open database, nothing is launched.
        if (!lockManager.databaseExists()){
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(service, SetupActivity.class);

            service.startActivity(intent);
        } else if (!this.lockManager.isOpen()) {
            final Intent loginIntent = PKUtil.createLockIntent(service);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(loginIntent);
        }
    }

    /***
     * Lock the application
     */
    @Override
    public void onLockRequested() {

        // Locks the application from the main thread with the reason "IME".
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                application.lockApp(service, "IME");
            }
        });
    }

    /**
     * When the form fill button is pressed, this function inserts the currently selected details into
     * the form (based on the state of the machine).
     */
    @Override
    public void injectRecord() {
        // The state is read when the runnable runs. When locked, the select-if-needed screen gets
        // the target. In STATE_UI_SHOWN_RECORD, currentRecord is filled in. Any other state only
        // logs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                Log.d("AccessStateMachine", "inject");

                switch (state) {
                    case STATE_LOCKED: {
                        // Locked, insert intent to login activity
                        // Capture Focus
                        service.captureFocus(true);
                        Intent intent = new Intent(service, SelectRecordIfNeededActivity.class);

                        if (packageName != null) {
                            intent.putExtra("packageName", packageName);
                            intent.putExtra("isBrowserPackage", isBrowser);
                        }
                        if (url != null) {
                            intent.putExtra("url", url.toString());
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        service.startActivity(intent);
                        break;
                    }
                    case STATE_UI_SHOWN_RECORD: {
                        // Insert the current account details
                        service.fillUsernamePassword(currentRecord);

                        break;
                    }

                    default: {
                        Log.e("AccessStateMachine", "Unexpected state on inject()");
                        break;
                    }
                }
            }
        });
    }

    /*** FINGERPRINT SUPPORT  ***/

    @TargetApi(23)
    private void startFingerprintAuth() {
        // Listening starts only while locked, with the IME on the V2 protocol, fingerprint enabled
        // and an encrypted password stored. The helper is created once and reused.
        switch (state) {
            case STATE_LOCKED: {
                if (imeController.isConnected() && FingerprintStore.isFingerprintEnabled(service)
                        && FingerprintStore.hasEncryptedPassword(service)) {

                    if (fingerprintAuth == null) {
                        fingerprintAuth = new FingerprintBgHelper(
                                service.getSystemService(FingerprintManager.class), this);
                    }

                    // Cancels a pending retry so it cannot stop the listening started below.
                    mainHandler.removeCallbacks(fingerprintRetryTask);

                    if (!fingerprintAuth.isListening()) {
                        Cipher cipher = FingerprintStore.createDecryptCipher(service);
                        // Without a cipher nothing listens and the icon stays plain STATE_LOCKED.
                        if (cipher != null) {
                            FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(cipher);
                            fingerprintAuth.startListening(crypto);
                            imeController.updateIconState(ImeIconState.STATE_LOCKED_FP_READY, null);
                        }
                    }
                }
                break;
            }
        }
    }

    private void scheduleFingerprintRetry() {
        if (fingerprintAuth != null) {
            // 500 ms after the UI hides, listening stops and the icon returns to the current
            // state's icon.
            mainHandler.postDelayed(fingerprintRetryTask, 500);
        }
    }

    /**
     * The cipher from the fingerprint decrypts the stored password, which then opens the store,
     * and the result arrives in onRecordManagerResponse. A null password or a FieldException falls
     * back to the password screen through onUnlockRequested.
     */
    @Override
    @TargetApi(23)
    public void onAuthenticated(FingerprintManager.CryptoObject crypto) {
        Cipher cipher = crypto.getCipher();
        imeController.updateIconState(ImeIconState.STATE_LOCKED_FP_CORRECT, null);
        try {
            String password = FingerprintStore.decryptPassword(cipher, service);
            if (password != null) {
                lockManager.open(password.toCharArray(), this);
            } else {
                onUnlockRequested(); // Go back to password
            }
        } catch (FieldException e) {
            Toast t = Toast.makeText(service, service.getResources().getString(
                    R.string.fingerprint_get_failure_version), Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            onUnlockRequested(); // Go back to password
        }
    }

    @Override
    public void onStop() {
        imeController.updateIconState(ImeIconState.STATE_LOCKED_FP_INCORRECT, null);
    }

    /**
     * Re-applying the current state resets the fingerprint icon once listening has stopped.
     */
    @Override
    public void onFailure() {
        if (fingerprintAuth != null) {
            fingerprintAuth.stopListening();
        }

        changeState(state);
    }

    @Override
    public void onRetry() {
        imeController.updateIconState(ImeIconState.STATE_LOCKED_FP_READY, null);
    }


    /***
     * Handle the application specific RecordManager operations performed by this Activity.
     *
     * @param operation to be performed
     * @param result of the operation to be performed
     * @return true if the called object handled the result
     */
    @Override
    @TargetApi(23)
    public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation operation, Object result) {

        // Set handled to false to indicate that we have not handled the result
        boolean handled = false;

        switch (operation) {
            case OPEN: {
                RecordManager.PasswordResult passwordResult = (RecordManager.PasswordResult) result;
                // Handled has been set to true indicating that we have handled the password result
                handled = true;
                // Handle the result
                switch (passwordResult) {
                    case SUCCESS: {
                        Log.d("AccessStateMachine", "Password entered correctly");

                        // Notify the PKApplication of a successful login
                        application.unlockApp();
                        break;
                    }
                    // The password stored for fingerprint unlock did not open the database, so
                    // fingerprint unlock is turned off.
                    case INVALID_NOWIPE: {
                        Log.e("AccessStateMachine", "Password Incorrect");
                        FingerprintStore.disableFingerprint(service);
                        break;
                    }
                    case INVALID_WIPE: {
                        Log.e("AccessStateMachine", "Password Incorrect. Max attempts reached! Database wiped!");
                        // Clears every entry in the default SharedPreferences, not just
                        // fingerprint ones, then locks with the reason "wipe".
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(service).edit();
                        edit.clear();
                        edit.apply();

                        FingerprintStore.disableFingerprint(service);

                        application.lockApp(service, "wipe");

                        break;
                    }
                    // Only logged, but the result still counts as handled.
                    case DATABASE_SCHEMA_ERROR: {
                        Log.e("AccessStateMachine", "Database schema error!");
                        break;
                    }
                }
            }
        }

        return handled;
    }

    /***
     * Handle an asynchronous exception on this thread
     *
     * @param operation        that generated the exception
     * @param exception        generated from the operation
     */
    @Override
    public boolean onRecordManagerAsyncException(RecordManager.RecordManagerListener.RecordManagerOperation operation, Throwable exception) {
        // Always returns true, so every async failure counts as handled after logging.
        if (exception instanceof SubfieldLoadException) {
            Log.e("AccessStateMachine", "Failed to get records. RecordManager database is closed. - " + exception.toString());
        } else {
            Log.e("AccessStateMachine", "Failed to get records. Unknown exception thrown. - " + exception.toString());
        }

        return true;
    }

    @Override
    public void onUiShown() {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                Log.d("AccessStateMachine", "uiShown");

                // Pauses the lock timer while the IME UI is up. onUiHidden calls
                // lockIfBackgrounded instead.
                application.pauseLockTimer();

                startFingerprintAuth();

                if(isBrowser) {
                    // If we are in a browser, check again that we haven't changed the URL, and if we have, then
                    // clear the current record entry. Also, update the URL.

                    String currentUrl = service.getUrl();

                    if (!StringUtils.equalsNullSafe(currentUrl, url, true)) {

                        // If URL has changed, then we need to clear the current record.
                        currentRecord = null;

                        url = currentUrl;
                    }
                }

                // Set before the switch so findRecord chooses a shown state rather than
                // STATE_UI_HIDDEN.
                uiVisible = true;

                // Only a hidden machine changes state here. A locked one stays locked, and
                // injectPending stays set.
                switch (state) {
                    case STATE_UI_HIDDEN: {
                        if (currentRecord == null) {
                            findRecord();
                            // Moves to STATE_UI_SHOWN_RECORD or STATE_UI_SHOWN_SELECT
                        } else {
                            changeState(AccessState.STATE_UI_SHOWN_RECORD);
                        }

                        // The pending inject runs only if a record was found; otherwise the flag
                        // is just cleared. injectRecord posts again, so it runs after this
                        // runnable ends.
                        if (injectPending) {
                            injectPending = false;

                            if (state == AccessState.STATE_UI_SHOWN_RECORD) {
                                injectRecord();
                            }
                        }

                        break;
                    }
                }

            }
        });
    }

    @Override
    public void onUiHidden() {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                Log.d("AccessStateMachine", "uiHidden");

                application.lockIfBackgrounded();

                // Listening stops 500 ms after hiding unless startFingerprintAuth cancels the
                // retry first.
                scheduleFingerprintRetry();

                uiVisible = false;

                // A locked machine stays in STATE_LOCKED while hidden.
                switch (state) {
                    case STATE_UI_SHOWN_SELECT:
                    case STATE_UI_SHOWN_RECORD:
                        changeState(AccessState.STATE_UI_HIDDEN);
                        break;
                }
            }
        });
    }

    @Override
    public boolean isEnabled() {
        // A state that is still null counts as enabled.
        return state != AccessState.STATE_OFF;
    }

    /**
     * Confirm that the package the ime is attached to is on the list of allowable packages.
     *
     * @param packageName to verify.
     * @return true if package is in the allowed list.
     */
    @Override
    public boolean isPackageAllowed(String packageName) {
        // With no database, no package is allowed. The match ignores case, and a null package name
        // matches nothing, so it is allowed.
        boolean ok = false;
        if (lockManager.databaseExists()) {
            ok = true;
            for (String disallowed : disallowedPackages) {
                if (disallowed.equalsIgnoreCase(packageName)) {
                    ok = false;
                    break;
                }
            }
        }

        return ok;
    }
}
