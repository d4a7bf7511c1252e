/*
 * Four license states, each paired with a fixed int code from 0 to 3.
 */
package com.garrobex.concierge;

public enum LicenseStatus {
    INIT(0), TRIAL(1), PAID(2), NOT_PAID(3);

    private int code;

    LicenseStatus(int code) {
        this.code = code;
    }
}
