package com.garrobex.data;

/**
 * The result of checking password strength.
 */
public final class StrengthResult {
    /**
     * The password strength value, in the range 0-100 (zero is very weak, 100 is very strong).
     * A value of -1 means there was an error, and strength could not be calculated.
     */
    public final int strength;
    /**
     * A generic reason providing more details if strength is some value like -1 or 0.
     */
    public final Reason reason;

    public StrengthResult(int strength, Reason reason) {
        this.strength = strength;
        this.reason = reason;
    }

    /**
     * evaluateStrength pairs REASON_ERROR with -1 for a null password and REASON_FORBIDDEN with 0.
     * It gives REASON_TOO_SHORT below 6 code points.
     */
    public enum Reason {
        REASON_NONE,
        REASON_ERROR,
        REASON_FORBIDDEN,   // e.g. password is a very common password
        REASON_TOO_SHORT    // e.g. password is less than 6 characters
    }
}
