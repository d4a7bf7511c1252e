package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.preference.PreferenceFragment;

/**
 * Base preference fragment for pages of a flow, such as the setup wizard. Like
 * BaseSessionFragment, it reports the completion of its page to a hosting activity that
 * implements SessionCallbacks; other hosts are not told.
 */
public abstract class CallbackPreferenceFragment extends PreferenceFragment implements Refreshable {

    /**
     * Called when the host asks the page to move on (for example, the wizard's Next button).
     */
    @Override
    public void refresh() {
        triggerCallback();
    }

    /**
     * Tells the hosting activity that this page is complete.
     */
    protected void notifyCallback() {
        Activity activity = getActivity();
        if (activity instanceof SessionCallbacks) {
            ((SessionCallbacks) activity).onComplete();
        }
    }

    /**
     * Called when the host asks the page to move on. An implementer calls notifyCallback once the
     * page is complete.
     */
    public abstract void triggerCallback();
}
