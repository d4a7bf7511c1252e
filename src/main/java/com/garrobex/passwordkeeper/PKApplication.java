package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.analytics.client.AnalyticsClient;
import com.garrobex.analytics.tracking.AnalyticsTracker;
import com.garrobex.analytics.tracking.AppSettings;
import com.garrobex.analytics.tracking.errors.EventValidationException;
import com.garrobex.data.PasswordBlacklist;
import com.garrobex.dataimport.ExportSettings;
import com.garrobex.passwordkeeper.backup.BackupManager;
import com.garrobex.passwordkeeper.fingerprint.FingerprintStore;
import com.garrobex.passwordkeeper.list.RecordDataStore;
import com.garrobex.passwordkeeper.util.LockPolicy;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// Note we implement ActivityLifecycleCallbacks so we can lock the application
    // as soon as it isn't visible
    @SuppressWarnings("WeakerAccess")
    public final class PKApplication extends Application implements
            Application.ActivityLifecycleCallbacks {

      private RestrictionsManager restrictionsManager;
      private Bundle restrictions;

      private boolean
                          locked = true,
                          skipNextPauseLock = false,
                          suppressLockOnPause = false;
      private FirebaseRemoteConfig remoteConfig;
      private String copiedClipboardText;
      private Handler handler = new Handler(Looper.getMainLooper());

      private Runnable clipboardClearTask, lockTimeoutTask;

      private ClipboardManager clipboardManager;

      private RecordDataStore dataStore;

    private TimerTask lockTask;

    private AnalyticsTracker analyticsTracker;
    BackupManager.BackupStatus backupState;
    private boolean recordsLoaded;
    private List<LockListener> lockListeners = new ArrayList<>();
    private int visibleActivityCount;

    private Timer timer = new Timer();


    public void addLockListener(LockListener listener) {
        lockListeners.add(listener);

        // the records are loaded before the UI has been added back
        // so we may need to notify the UI that records are ready
        if (recordsLoaded) {
            listener.onRecordsLoadedListener();
        }
    }

    public void removeLockListener(LockListener listener) {
        lockListeners.remove(listener);
    }

    public void onRecordsLoaded() {
        Log.d("PKApplication", "recordsLoaded");
        recordsLoaded = true;
        for (LockListener listener : lockListeners) {
            listener.onRecordsLoadedListener();
        }
    }


    @Override
    public void onCreate() {
        LockPolicy.init(this);
      restrictionsManager =
              (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);

      restrictions = restrictionsManager.getApplicationRestrictions();
      registerReceiver(restrictionsReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
      restrictionsChanged = true;
      super.onCreate();

      loadForbiddenPasswords();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_OFF) && LockPolicy.isLockOnScreenTimeout()) {
                    lockApp(context, "screen");
                }
            }
        }, filter);

        if (this.lockTimeoutTask == null) {
            this.lockTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    lockApp(PKApplication.this, "timeout");
                }
            };
            rescheduleLockTimeout();
        }


        if (this.clipboardClearTask == null)
        {
            this.clipboardClearTask= new Runnable()
            {
                @Override
                public void run()
                {
                    clearClipboardOnTimeout("timeout");
                }
            };
        }

        registerActivityLifecycleCallbacks(this);

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged()
            {

                if (!hasVisibleActivities())
                {
                    return;
                }


                String clipboardText = getClipboardText();
                    if (clipboardText != null)
                    {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PKApplication.this);
                        int timeoutSecs = Integer.parseInt(prefs.getString("pref_clear_clipboard_timeout", getResources().getString(R.string.pref_clear_clipboard_timeout_default)));
                        boolean clearClipboardOnLock = prefs.getBoolean("pref_clear_clipboard_on_lock", getResources().getBoolean(R.bool.prefClearClipboardOnLockDefault));


                        handler.removeCallbacks(clipboardClearTask);

                        if (timeoutSecs != -1 || clearClipboardOnLock)
                        {
                            copiedClipboardText = clipboardText;
                        }


                        if (timeoutSecs != -1)
                        {
                            handler.postDelayed(clipboardClearTask, timeoutSecs*1000);
                        }
                    }
                }

        });
        AnalyticsClient.initialize(this);
        final String appVersion = "2.0.0.200";
        String trackingVersion = appVersion;


        int lastIndexOfPeriod = appVersion.lastIndexOf('.');
        if (lastIndexOfPeriod != -1) {
            trackingVersion = appVersion.substring(0,lastIndexOfPeriod);
        }

        analyticsTracker = new AnalyticsTracker("com_garrobex_passwordkeeper", trackingVersion);
    }
    private boolean restrictionsChanged;
     BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int currentMasterPasswordMinStrength = LockPolicy.getMasterPasswordMinStrength();
            restrictions = restrictionsManager.getApplicationRestrictions();
            if (currentMasterPasswordMinStrength != LockPolicy.getMasterPasswordMinStrength()) {
                restrictionsChanged = true;
            }
        }
    };
    public boolean isRestrictionsChanged() {
        return restrictionsChanged;
    }

    public void clearRestrictionsChanged() {
        restrictionsChanged = false;
    }

    public boolean getRestrictionBoolean(String key, boolean defaultValue) {
        if (restrictions.containsKey(key)) {
            return restrictions.getBoolean(key);
        }
        return defaultValue;
    }

    public int getRestrictionInt(String key, int defaultValue) {
        if (restrictions.containsKey(key)) {
            return restrictions.getInt(key);
        }
        return defaultValue;
    }





    private String getBannerAdUnit(Context context) {
         return context.getResources().getString(R.string.banner_ad_unit_production);
    }

    /**
     * Lazily sets up Firebase Remote Config with its settings and default values.
     */
    public FirebaseRemoteConfig getRemoteConfig() {
        if (remoteConfig == null) {
            List<FirebaseApp> firebaseApps = FirebaseApp.getApps(this);
            if (firebaseApps == null || firebaseApps.size() == 0) {
                FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
            }
            remoteConfig = FirebaseRemoteConfig.getInstance();


            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false).build();
            remoteConfig.setConfigSettings(configSettings);

            HashMap<String, Object> configDefaults = new HashMap<String, Object>();
            String adUnit = getBannerAdUnit(this);
            configDefaults.put(getString(R.string.firebase_config_ad_unit), adUnit);
            configDefaults.put(getString(R.string.firebase_config_holiday_lists), false);

            remoteConfig.setDefaults(configDefaults);
        }

        return remoteConfig;
    }


    public boolean isClipboardEmpty()
    {
        return getClipboardText() == null;
    }

    /**
     * Returns the plain text on the clipboard, or null if there is none or it was cleared
     * by this application.
     */
    private String getClipboardText()
    {
        String result = null;
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData primaryClip = clipboardManager.getPrimaryClip();
        if (primaryClip != null)
        {
            ClipDescription clipDescription = primaryClip.getDescription();

            // if the clip is plain text, lets grab it
            if (clipDescription != null && clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
            {
                // clips we cleared are identified by their label
                CharSequence label = clipDescription.getLabel();
                String labelString = label != null ? label.toString() : "";
                // take the first item
                ClipData.Item itemAt = primaryClip.getItemAt(0);
                if (itemAt != null)
                {
                    CharSequence itemAtText = itemAt.getText();
                    if (itemAtText != null && itemAtText.length() != 0)
                    {
                        // if we did not clear it, return it
                        if (!labelString.equals("bb.pk.clear"))
                        {
                            result = itemAtText.toString();
                        }
                    }
                }
            }
        }

        return result;
    }

    public void rescheduleLockTimeout()
    {
        handler.removeCallbacks(lockTimeoutTask);
        int timeoutSecs = LockPolicy.getLockTimeout();
        if (timeoutSecs != -1) {
            handler.postDelayed(lockTimeoutTask, timeoutSecs*1000);
        }
    }


    private void clearClipboardOnTimeout(String type)
    {
        try {
            if (isSamsungDevice()) {
                clearClipboard(type);
                return;
            }
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip != null)
            {
                ClipDescription clipDescription = primaryClip.getDescription();

                // only plain text clips copied by us are cleared
                if (clipDescription != null && clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                {
                    boolean labelMatch = false;
                    boolean contentMatch = false;


                    ClipData.Item itemAt = primaryClip.getItemAt(0);
                    CharSequence itemAtText = itemAt.getText();
                    CharSequence label = clipDescription.getLabel();
                    if (itemAtText != null && itemAtText.toString().equals(copiedClipboardText))
                    {
                        contentMatch = true;
                    }

                    if (label != null && label.equals("bb.pk"))
                    {
                        labelMatch = true;
                    }

                    if (contentMatch || labelMatch)
                    {
                        clearClipboard(type);
                    }

                    return;
                }
            }
        }
        finally
        {
            handler.removeCallbacks(clipboardClearTask);
            copiedClipboardText = null;
        }


    }
    private boolean isSamsungDevice()
    {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer!= null && manufacturer.equals("samsung");
    }

    public void clearClipboard(String type)
    {
        Log.d("PKApplication", "Clipboard cleared:"+type);
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (!isSamsungDevice()) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("bb.pk.clear", "\u0000"));
        } else {
            for (int i =0; i< 19; i++) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("bb.pk.clear", Integer.toString(i)));
            }
            clipboardManager.setPrimaryClip(ClipData.newPlainText("bb.pk.clear", "\u0000"));
        }

        handler.removeCallbacks(clipboardClearTask);
        copiedClipboardText = null;
        AppSettings event = createEvent("pkClipboardCleared");
        event.addAttribute("pkType", type);
        sendEvent(event);
    }

    public void copyToClipboard(String string) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        clipboardManager.setPrimaryClip(ClipData.newPlainText("bb.pk", string));
    }

    public RecordDataStore getDataStore()
    {
        if (dataStore == null)
        {
            dataStore = new RecordDataStore(this.getApplicationContext());
        }


        return dataStore;
    }

    /**
     * Creates {@link ExportSettings} filled with the user's current preferences.
     */
    public ExportSettings createSettings() {
        ExportSettings settings = new ExportSettings();
        loadSettings(settings);
        return settings;
    }

    /**
     * Creates {@link AppMetadataJson} filled with the same preferences as
     * {@link #createSettings()} plus the internal state values that are not exported.
     */
    public ExportSettings createSettingsState() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        AppMetadataJson settings = new AppMetadataJson();
        loadSettings(settings);

        // Add Preferences that are not to be exported with import/export.
        settings.setPasswordChangeVersion(preferences.getInt(
                "password_change_version", getResources().getInteger(R.integer.prefPasswordChangeVersionDefault)));
        settings.setLastExportTime(preferences.getLong(
                "pref_last_export_time_long", -1L));
        settings.setLastExportName(preferences.getString(
                "pref_last_export_file_name", AppMetadataJson.DEFAULT_EXPORT_NAME));
        settings.setLastDrawerView(preferences.getInt("navigation_drawer_last_view",
                getResources().getInteger(R.integer.prefLastDrawerViewDefault)));

        return settings;
    }

    private void loadSettings(ExportSettings settings) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        settings.setConfirmDelete(preferences.getBoolean("pref_confirm_delete",
                getResources().getBoolean(R.bool.prefConfirmDeleteDefault)));
        settings.setAllowClipboardCopy(preferences.getBoolean("pref_allow_clipboard_copy",
                getResources().getBoolean(R.bool.prefClipboardCopyDefault)));
        settings.setShowPassword(preferences.getBoolean("pref_show_password",
                getResources().getBoolean(R.bool.prefShowPasswordDefault)));
        settings.setLockOnMinimize(LockPolicy.isLockOnMinimize());

        settings.setLockOnScreenOff(LockPolicy.isLockOnScreenTimeout());
        settings.setLockTimeout(LockPolicy.getLockTimeout());
        settings.setClipboardClearTimeout(
                Integer.parseInt(preferences.getString("pref_clear_clipboard_timeout",
                        getString(R.string.pref_clear_clipboard_timeout_default))));
        settings.setRandomLength(Integer.parseInt(preferences.getString("pref_random_length",
                getResources().getString(R.string.prefRandomLengthDefault))));
        settings.setRandomLetters(preferences.getBoolean("pref_random_letters",
                getResources().getBoolean(R.bool.prefRandomLettersDefault)));
        settings.setRandomNumbers(preferences.getBoolean("pref_random_numbers",
                getResources().getBoolean(R.bool.prefRandomNumbersDefault)));
        settings.setRandomSymbols(preferences.getBoolean("pref_random_symbols",
                getResources().getBoolean(R.bool.prefRandomSymbolsDefault)));
        settings.setSecureClipboard(preferences.getBoolean("pref_secure_clipboard",
                getResources().getBoolean(R.bool.prefSecureClipboardDefault)));
        settings.setShowStrengthCallout(preferences.getBoolean("show_strength_callout",
                getResources().getBoolean(R.bool.prefShowStrengthCalloutDefault)));
        settings.setPasswordColour(preferences.getInt("pref_password_colour",
                getResources().getInteger(R.integer.default_password_colour)));
        settings.setNoteColour(preferences.getInt("pref_note_colour",
                getResources().getInteger(R.integer.default_note_colour)));
        settings.setClearClipboardOnLock(preferences.getBoolean("pref_clear_clipboard_on_lock",
                getResources().getBoolean(R.bool.prefClearClipboardOnLockDefault)));
        settings.setListColour(preferences.getInt("pref_list_colour",
                getResources().getInteger(R.integer.default_list_colour)));
        settings.setLockScreenTheming(preferences.getBoolean("pref_lock_screen_theming",
                getResources().getBoolean(R.bool.prefLockScreenThemingDefault)));
        settings.setCompletedToBottom(preferences.getBoolean("pref_completed_to_bottom",
                getResources().getBoolean(R.bool.prefCompletedToBottomDefault)));
        settings.setOpenWebsiteIn(Integer.parseInt(preferences.getString("pref_open_website_in",
                getResources().getString(R.string.prefOpenWebsiteInDefault))));
        settings.setDarkTheme(preferences.getBoolean("pref_dark_theme",
                getResources().getBoolean(R.bool.prefDarkThemeDefault)));
        settings.setUnmeteredOnly(preferences.getBoolean("unmetered_only",
                getResources().getBoolean(R.bool.prefUnmeteredOnlyDefault)));
    }

    /**
     * Writes the supplied {@link ExportSettings} to the user's preferences.
     *
     * @see #saveSettingsState(AppMetadataJson)
     */
    public void saveSettings(ExportSettings settings)
    {
        writeSettings(settings);
    }

    /**
     * Writes the supplied {@link AppMetadataJson} to the preferences, including the internal
     * values that are not exported: the password change version, the last export time and
     * file name, and the last navigation drawer view.
     *
     * @see #saveSettings(ExportSettings)
     */
    public void saveSettingsState(AppMetadataJson settings)
    {
        writeSettings(settings);

        // Add Preferences that are not to be exported with import/export.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("password_change_version",
                settings.getPasswordChangeVersionOr(preferences.getInt("password_change_version",
                        getResources().getInteger(R.integer.prefPasswordChangeVersionDefault))));
        editor.putLong("pref_last_export_time_long",
                settings.getLastExportTimeOr(preferences.getLong("pref_last_export_time_long",
                        -1L)));
        editor.putString("pref_last_export_file_name",
                settings.getLastExportNameOr(preferences.getString("pref_last_export_file_name",
                        AppMetadataJson.DEFAULT_EXPORT_NAME)));
        editor.putInt("navigation_drawer_last_view",
                settings.getLastDrawerViewOr(preferences.getInt("navigation_drawer_last_view",
                        getResources().getInteger(R.integer.prefLastDrawerViewDefault))));

        editor.apply();
    }

    private void writeSettings(ExportSettings settings) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_confirm_delete",
                settings.getConfirmDelete(preferences.getBoolean("pref_confirm_delete",
                        getResources().getBoolean(R.bool.prefConfirmDeleteDefault))));
        editor.putBoolean("pref_allow_clipboard_copy",
                settings.getAllowClipboardCopy(preferences.getBoolean("pref_allow_clipboard_copy",
                        getResources().getBoolean(R.bool.prefClipboardCopyDefault))));
        editor.putBoolean("pref_show_password",
                settings.getShowPassword(preferences.getBoolean("pref_show_password",
                        getResources().getBoolean(R.bool.prefShowPasswordDefault))));
        editor.putBoolean("pref_lock_on_minimize",
                settings.getLockOnMinimize(LockPolicy.isLockOnMinimize()));
        editor.putBoolean("pref_lock_on_screen_timeout",
                settings.getLockOnScreenOff(LockPolicy.isLockOnScreenTimeout()));
        editor.putString("pref_lock_on_timeout", Integer.valueOf(
                settings.getLockTimeout(LockPolicy.getLockTimeout())).toString());
        editor.putString("pref_clear_clipboard_timeout", Integer.valueOf(
                settings.getClipboardClearTimeout(Integer.parseInt(
                        preferences.getString("pref_clear_clipboard_timeout",
                                getString(R.string.pref_clear_clipboard_timeout_default))))).toString());
        editor.putString("pref_random_length", Integer.valueOf(
                settings.getRandomLength(Integer.parseInt(
                        preferences.getString("pref_random_length",
                                getResources().getString(R.string.prefRandomLengthDefault))))).toString());
        editor.putBoolean("pref_random_letters",
                settings.getRandomLetters(preferences.getBoolean("pref_random_letters",
                        getResources().getBoolean(R.bool.prefRandomLettersDefault))));
        editor.putBoolean("pref_random_numbers",
                settings.getRandomNumbers(preferences.getBoolean("pref_random_numbers",
                        getResources().getBoolean(R.bool.prefRandomNumbersDefault))));
        editor.putBoolean("pref_random_symbols",
                settings.getRandomSymbols(preferences.getBoolean("pref_random_symbols",
                        getResources().getBoolean(R.bool.prefRandomSymbolsDefault))));
        editor.putBoolean("pref_secure_clipboard",
                settings.getSecureClipboard(preferences.getBoolean("pref_secure_clipboard",
                        getResources().getBoolean(R.bool.prefSecureClipboardDefault))));
        editor.putBoolean("show_strength_callout",
                settings.getShowStrengthCallout(preferences.getBoolean("show_strength_callout",
                        getResources().getBoolean(R.bool.prefShowStrengthCalloutDefault))));
        editor.putInt("pref_password_colour",
                settings.getPasswordColour(preferences.getInt("pref_password_colour",
                        getResources().getInteger(R.integer.default_password_colour))));
        editor.putInt("pref_note_colour",
                settings.getNoteColour(preferences.getInt("pref_note_colour",
                        getResources().getInteger(R.integer.default_note_colour))));
        editor.putBoolean("pref_clear_clipboard_on_lock",
                settings.getClearClipboardOnLock( preferences.getBoolean("pref_clear_clipboard_on_lock",
                        getResources().getBoolean(R.bool.prefClearClipboardOnLockDefault))));
        editor.putInt("pref_list_colour",
                settings.getListColour(preferences.getInt("pref_list_colour",
                        getResources().getInteger(R.integer.default_list_colour))));
        editor.putBoolean("pref_lock_screen_theming",
                settings.getLockScreenTheming(preferences.getBoolean("pref_lock_screen_theming",
                        getResources().getBoolean(R.bool.prefLockScreenThemingDefault))));
        editor.putBoolean("pref_completed_to_bottom",
                settings.getCompletedToBottom(preferences.getBoolean("pref_completed_to_bottom",
                        getResources().getBoolean(R.bool.prefCompletedToBottomDefault))));
        editor.putString("pref_open_website_in", Integer.valueOf(
                settings.getOpenWebsiteIn(Integer.parseInt(preferences.
                        getString("pref_open_website_in",
                                getResources().getString(R.string.prefOpenWebsiteInDefault))))).toString());
        editor.putBoolean("pref_dark_theme",
                settings.getDarkTheme(preferences.getBoolean("pref_dark_theme",
                        getResources().getBoolean(R.bool.prefDarkThemeDefault))));
        editor.putBoolean("unmetered_only",
                settings.getUnmeteredOnly(preferences.getBoolean("unmetered_only",
                        getResources().getBoolean(R.bool.prefUnmeteredOnlyDefault))));

        editor.apply();
    }

    public void resetApp(Context context)
    {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.clear();
        edit.apply();
        FingerprintStore.disableFingerprint(context);
        BackupManager.setBackupScheduled(this, false);
        lockApp(context, "wipe");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void lockApp(Context context, String type)
    {
        Log.d("PKApplication", "Locking: "+type);
          recordsLoaded = false;
        if (locked) {
              Log.d("PKApplication", "Ignoring lock, already locked");
            return;
        }
         SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(PKApplication.this);

        boolean clearClipboardOnLock = prefs.getBoolean("pref_clear_clipboard_on_lock", getResources().getBoolean(R.bool.prefClearClipboardOnLockDefault));

        if (clearClipboardOnLock) {

            clearClipboardOnTimeout("lock");
        }
        for (LockListener listener : lockListeners) {
            listener.onLockChanged(type == "wipe" ? LockListener.LockReason.REASON_WIPED : LockListener.LockReason.REASON_NORMAL);
        }
        locked = true;

        // tell local receivers that the database is locked
        Intent intent = new Intent("com.garrobex.passwordkeeper.dblocked");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        {
            AppSettings event = createEvent("pkLocked");
            event.addAttribute("pkType",type);
            sendEvent(event);
        }
    }

    public void unlockApp() {
        Log.d("PKApplication", "unlock");

        if (locked) {
            getDataStore(); // make sure the data store exists
            for (LockListener listener : lockListeners) {
                listener.onUnlocked();
            }
            locked = false;
        }
    }


    public boolean isLocked() {
        return locked;
    }

    public AppSettings createEvent(String eventName) {
        return new AppSettings(analyticsTracker, eventName);
    }

    public void sendEvent(AppSettings event) {
        try {
            event.validate();
            if (!PKUtil.isGoogleServicesDisabled(this)) {
                Log.d("PKApplication","Event");
                event.send();
            }
        } catch (RemoteException e) {
            Log.e("PKApplication", "Could not send event using CustomEventBuilder " + e.getMessage());
        } catch (EventValidationException e) {
            Log.e("PKApplication", "Could not validate event, code: " + e.getCode());
        }
    }

    private void loadForbiddenPasswords() {
        String[] forbiddenPasswords = getResources().getStringArray(R.array.forbidden_passwords);
        String[] forbiddenPasswordsBB10 = getResources().getStringArray(R.array.forbidden_passwords_bb10);

        String[] forbiddens = new String[forbiddenPasswords.length + forbiddenPasswordsBB10.length];
        System.arraycopy(forbiddenPasswords, 0, forbiddens, 0, forbiddenPasswords.length);
        System.arraycopy(forbiddenPasswordsBB10, 0, forbiddens, forbiddenPasswords.length, forbiddenPasswordsBB10.length);
        PasswordBlacklist.setBlacklist(forbiddens);
    }

    public boolean hasVisibleActivities()
    {
        return visibleActivityCount > 0;
    }

    public void skipNextPauseLock()
    {
        skipNextPauseLock = true;
    }

    public void setSuppressLockOnPause(boolean enabled)
    {
        skipNextPauseLock = enabled;
        suppressLockOnPause = enabled;
    }

    public void scheduleLock()
    {
        if (LockPolicy.isLockOnMinimize()) {
            cancelLock();
            lockTask = new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            lockApp(PKApplication.this, "minimized");
                        }
                    });
                }
            };
            timer.schedule(lockTask, 2000);
        }
    }

    public void cancelLock() {
        if (lockTask != null) {
            lockTask.cancel();
        }

    }

    public void pauseLockTimer() {
        cancelLock();
    }

    public void lockIfBackgrounded() {
        if (locked == false && visibleActivityCount == 0) {
            scheduleLock();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        cancelLock();
         visibleActivityCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {

        if (!suppressLockOnPause ||
                (!activity.getClass().getName().equals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity") &&
                        !activity.getClass().getName().equals("com.garrobex.passwordkeeper.settings.SettingsActivity"))) {
            if (skipNextPauseLock)
            {
                skipNextPauseLock = false;
            }
            else
            {
                scheduleLock();
            }
        }
        visibleActivityCount--;
        if (visibleActivityCount < 0) {
            Log.e("PKApplication", "visibleActivityCount when under 0");
            visibleActivityCount = 0;
        }
    }



    // we don't need any of the following callbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivityStarted(Activity activity) {}
    @Override
    public void onActivityStopped(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}

    public void setBackupState(BackupManager.BackupStatus backupState) {
        this.backupState = backupState;
    }

    public BackupManager.BackupStatus getBackupState() {
        return backupState;
    }

    public interface LockListener {

        public enum LockReason {
            REASON_NORMAL,
            REASON_WIPED
        }

        void onLockChanged(LockReason reason);
        void onUnlocked();
        void onRecordsLoadedListener();
    }

}
