// Stand-in for the concierge provider of the vendor services app (package
// com.garrobex.infrastructure, authority com.garrobex.concierge.service), which is not available
// here. It answers the module list for the version of the package that is installed, and a
// licence that is always NOT_PAID. A device has it with the vendor services app; under
// Robolectric the test helper com.garrobex.device.VendorServices puts it in place.
package com.garrobex.infrastructure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.concierge.LicenseStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ConciergeProvider extends ContentProvider {
    static final String PACKAGE = "com.garrobex.infrastructure";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * "getModuleList" answers the modules of the installed package, "getLicenseStatus" the
     * licence of the package named in arg; other methods answer null.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("getModuleList".equals(method)) {
            return getModuleList();
        } else if ("getLicenseStatus".equals(method)) {
            return getLicenseStatus(arg);
        }
        return null;
    }

    /**
     * The package is the common infrastructure; it provides the concierge service module at its
     * own version.
     */
    private Bundle getModuleList() {
        final PackageManager packageManager = getContext().getPackageManager();
        final PackageInfo info;
        try {
            info = packageManager.getPackageInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        final String id = "com.garrobex:infrastructure:" + info.versionName;
        final Bundle bundle = new Bundle();
        bundle.putString("createdDate",
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(info.lastUpdateTime)));
        bundle.putString("commonInfrastructure", id);
        bundle.putString(id + ".package", PACKAGE);
        bundle.putString(id + ".public-name",
                packageManager.getApplicationLabel(info.applicationInfo).toString());
        bundle.putStringArrayList(id + ".modules", new ArrayList<>(Arrays.asList(
                "com.garrobex.concierge:service:" + info.versionName)));
        return bundle;
    }

    /**
     * No licence is ever sold here: every package is NOT_PAID.
     */
    private Bundle getLicenseStatus(String packageName) {
        final ConciergeContract.ConciergeLicenseQueryResult result =
                new ConciergeContract.ConciergeLicenseQueryResult();
        result.productName = packageName;
        result.licenseStatus = LicenseStatus.NOT_PAID;
        final Bundle bundle = new Bundle();
        bundle.putParcelable("com.garrobex.extra.EXTRA_RESULT", result);
        return bundle;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
