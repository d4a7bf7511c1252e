/*
 * Answers lock and security questions by combining user preferences with restriction values read
 * through the application object, each falling back to a resource default. A forced restriction
 * overrides the matching preference, so the lock-on-minimize and lock-on-screen-timeout getters
 * return true whenever it is set. init must run before any getter, because every getter reads the
 * static fields it fills, and would otherwise hit a null reference.
 */
package com.garrobex.passwordkeeper.util;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.RecordDefaults;

public class LockPolicy implements RecordDefaults {
    /**
     * Static state shared by all getters, set only by init.
     */
    private static PKApplication app;
    private static SharedPreferences preferences;
    private static Resources resources;

    public static void init(PKApplication application) {
        app = application;
        resources = app.getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * @return true if BBPK locks after the app is closed (minimized)
     */
    public static boolean isLockOnMinimize() {
        // A forced restriction returns true without reading the user preference; otherwise the
        // stored preference is used, or the resource default when none is stored.
        return isForceLockWhenMinimized() ? true : preferences.getBoolean(
                "pref_lock_on_minimize",
                resources.getBoolean(R.bool.prefLockOnMinimizeDefault));
    }

    public static boolean isForceLockWhenMinimized() {
        return app.getRestrictionBoolean(
                "restrictionForceLockWhenMinimized",
                resources.getBoolean(R.bool.restrictionLockOnMinimizeDefault));
    }

    /**
     * @return true if BBPK locks after the screen times out
     */
    public static boolean isLockOnScreenTimeout() {
        // Same precedence as isLockOnMinimize: a forced restriction wins over the user preference.
        return isForceLockOnScreenTimeout() ? true : preferences.getBoolean("pref_lock_on_screen_timeout",
                resources.getBoolean(R.bool.prefLockOnScreenTimeoutDefault));
    }

    public static boolean isForceLockOnScreenTimeout() {
        return app.getRestrictionBoolean(
                "restrictionForceLockOnScreenTimeout",
                resources.getBoolean(R.bool.restrictionLockOnScreenTimeoutDefault));
    }

    public static int getMaxLockOnIdle() {
        return app.getRestrictionInt(
                "restrictionMaxLockOnIdle",
                resources.getInteger(R.integer.restrictionMaxLockOnIdleDefault));
    }

    public static int getLockTimeout() {
        // The timeout preference is stored as a string, so a non-numeric stored value makes
        // parseInt throw NumberFormatException.
        int lockTimeout = Integer.parseInt(preferences.getString("pref_lock_on_timeout",
                resources.getString(R.string.pref_lock_on_timeout_default)));
        int maxLockOnIdle = getMaxLockOnIdle();
        // A cap below 30 means no cap: timeout 300 with max 60 gives 60, and with max 10 gives
        // 300. Under a cap, never (-1) gives the cap.
        if (maxLockOnIdle >= 30) {
            return lockTimeout == -1 ? maxLockOnIdle : Math.min(lockTimeout, maxLockOnIdle);
        } else {
            return lockTimeout;
        }
    }

    public static boolean isFingerprintUnlockDisabled() {
        // A restriction alone decides this, with no user preference consulted.
        return  app.getRestrictionBoolean(
                "restrictionDisableFingerprintUnlock",
                resources.getBoolean(R.bool.restrictionDisableFingerprintUnlockDefault));
    }

    public static int getMasterPasswordMinStrength() {
    	// The resource default applies when the restriction does not supply a value.
    	return app.getRestrictionInt(
                "restrictionMasterPasswordMinStrength",
                resources.getInteger(R.integer.restrictionMasterPasswordMinStrength));
    }

    public static boolean isCloudBackupRestricted() {
        return app.getRestrictionBoolean(
                "restrictionCloudBackup",
                resources.getBoolean(R.bool.restrictionCloudBackupDefault));
    }
}
