package com.garrobex.passwordkeeper;

/**
 * A listener of callbacks for lockout controlling fragments.
 *
 */
public interface SessionCallbacks {

    /**
     * Lets the parent activity know that the fragment's task was completed.
     */
    void onComplete();

    /**
     * Lets the parent activity know that the fragment's task timed out.
     */
    void onTimeout();
}
