package com.garrobex.device;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.garrobex.concierge.PermissionConfig;
import com.garrobex.infrastructure.ConciergeProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the vendor services app in place the way a device has it: the package
 * com.garrobex.infrastructure installed and enabled, at version 1.0.1 (the concierge service
 * version the app needs), with its permissions granted, and its concierge provider (the stand-in
 * ConciergeProvider) under the authority com.garrobex.concierge.service.
 */
public final class VendorServices {
    public static final String PACKAGE = "com.garrobex.infrastructure";

    private VendorServices() {
    }

    /**
     * Installs the vendor services app into the running Robolectric environment.
     */
    public static void install() {
        final PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "1.0.1";
        info.setLongVersionCode(10001);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.enabled = true;
        info.applicationInfo.nonLocalizedLabel = "Garrobex Services";
        info.requestedPermissions = PermissionConfig.ALL_PERMISSIONS.clone();
        info.requestedPermissionsFlags = new int[info.requestedPermissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        final ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.garrobex.concierge.service";
        provider.packageName = PACKAGE;
        provider.name = ConciergeProvider.class.getName();
        provider.exported = true;
        provider.applicationInfo = info.applicationInfo;
        Robolectric.buildContentProvider(ConciergeProvider.class).create(provider);
    }
}
