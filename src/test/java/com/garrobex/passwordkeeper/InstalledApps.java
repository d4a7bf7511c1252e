package com.garrobex.passwordkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.garrobex.device.Device;

/**
 * Installs apps in Robolectric's package manager as a device has them: a package with its
 * application label and one exported activity with its intent filter (the launcher's, or a
 * browser's), or just an activity with its filter (the document UI, a store).
 */
final class InstalledApps {
    private InstalledApps() {
    }

    /** Installs an app that the launcher starts. */
    static void install(String packageName, String label) {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install(packageName, label, launcher);
    }

    /** Installs a web browser: its activity views http and https addresses. */
    static void installBrowser(String packageName, String label) {
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        install(packageName, label, web);
    }

    private static void install(String packageName, String label, IntentFilter filter) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        application.flags = ApplicationInfo.FLAG_INSTALLED;
        application.enabled = true;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".MainActivity";
        activity.applicationInfo = application;
        activity.exported = true;
        activity.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        shadowOf(Device.app().getPackageManager()).installPackage(info);
        shadowOf(Device.app().getPackageManager()).addOrUpdateActivity(activity);
        shadowOf(Device.app().getPackageManager())
                .addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
    }

    /** Adds an activity with the intent filter, of an app the device holds (the system's, a store). */
    static void addActivity(ComponentName component, IntentFilter filter) {
        shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
