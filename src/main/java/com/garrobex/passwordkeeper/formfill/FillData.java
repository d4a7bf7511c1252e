package com.garrobex.passwordkeeper.formfill;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Encapsulates the information required to populate the fields at fill time.
 */

public class FillData {
    public String username;
    public String password;
    public int usernameInputType = -1;
    public String packageName;
    /**
     * -1 means not captured. onAddRecord then omits password_input_type unless an EditorInfo
     * supplies it.
     */
    public int inputType = -1;
    public AccessibilityNodeInfo node;
}
