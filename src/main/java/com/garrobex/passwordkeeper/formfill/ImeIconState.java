/*
 * Icon states shown by the IME; the fingerprint variants refine the locked icon.
 */
package com.garrobex.passwordkeeper.formfill;

public enum ImeIconState {
    STATE_NONE,
    STATE_LOCKED,
    STATE_SELECT,
    STATE_RECORD,
    STATE_LOCKED_FP_READY,
    STATE_LOCKED_FP_CORRECT,
    STATE_LOCKED_FP_INCORRECT
}
