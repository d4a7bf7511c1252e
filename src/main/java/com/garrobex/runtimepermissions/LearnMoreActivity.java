package com.garrobex.runtimepermissions;

import android.app.Activity;

/**
 * The screen that explains why permissions are requested. Its enums name the explanations.
 */
public class LearnMoreActivity extends Activity {
    /**
     * The explanation a {@link PermissionItem} links to; items carry it by name. This app defines
     * none.
     */
    public enum Type {
    }

    /**
     * The explanation category of each permission in the concierge's permission list.
     */
    public enum Category {
        CALENDAR, CONTACTS, LOCATION, PHONE, SMS, STORAGE
    }

    /**
     * The Android permission group a permission belongs to.
     */
    public enum PermissionGroup {
        CALENDAR, CONTACTS, LOCATION, PHONE, SMS, STORAGE
    }
}
