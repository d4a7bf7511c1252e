package com.garrobex.passwordkeeper.autofill;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The apps the user trusts: their package names, kept under "trusted_apps" in the app's
 * preferences, where SelectAppsLauncherActivity's trust mode puts them. RecordManager's
 * GET/SET_TRUSTED_APPS operations have no store.
 */
public class TrustedAppRegistry {

    /**
     * @return the package name if the app is trusted, else null.
     */
    public static String getTrustedApp(Context context, String packageName) {
        Set<String> trusted = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("trusted_apps", null);
        return trusted != null && trusted.contains(packageName) ? packageName : null;
    }

    /**
     * Replaces the trusted apps with the given packages.
     */
    public static void setTrustedApps(Context context, Collection<String> packageNames) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("trusted_apps", new HashSet<String>(packageNames)).apply();
    }
}
