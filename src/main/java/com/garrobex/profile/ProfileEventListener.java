/*
 * Callback for profile events, each given as an integer id with an untyped payload.
 */
package com.garrobex.profile;

public interface ProfileEventListener {
    public void onProfileEvent(int eventId, Object obj);
}
