package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.app.Fragment;

/**
 * Base fragment class for controlling login lockout. This fragment allows the hosting activity to
 * track the completion timeout status of the fragment.
 */
public abstract class BaseSessionFragment extends Fragment implements Refreshable {

    /**
     * Placeholder until an activity attaches. It records a complete() made while detached.
     */
    private SessionCallbacks callbacks = new NoOpSessionCallbacks();

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof SessionCallbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        SessionCallbacks previous = callbacks;
        callbacks = (SessionCallbacks) activity;
        // A completion reported while detached is delivered to the newly attached activity.
        // Timeouts made while detached are dropped.
        if (previous instanceof NoOpSessionCallbacks && ((NoOpSessionCallbacks) previous).deferred) {
            callbacks.onComplete();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A fresh recorder on each detach, so only completions from this detached period are
        // replayed.
        callbacks = new NoOpSessionCallbacks();
    }

    /**
     * A convenience method for notifying the activity that the fragment's
     * session is complete.
     */
    protected void complete() {
        callbacks.onComplete();
    }

    /**
     * A convenience method for notifying the activity that the fragment's session timed out.
     */
    protected void timeout() {
        callbacks.onTimeout();
    }

    /**
     * Callback implementation that records a completion while no activity is attached.
     */
    private class NoOpSessionCallbacks implements SessionCallbacks {
        public boolean deferred = false;

        @Override
        public void onComplete() {
            // Records the completion so the next onAttach can replay it.
            deferred = true;
        }

        @Override
        public void onTimeout() {
        }
    }
}
