/*
 * Gives subclass fragments a shared RecordManager fetched on attach, a created flag that is true
 * between onActivityCreated and onDetach, and a log tag supplied by the subclass. Its listener
 * callbacks are the default behaviour: responses are declined, and async failures are logged and
 * reported as handled.
 */
package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.data.RecordManager;
import com.garrobex.data.SubfieldLoadException;

/**
 * Base class for all fragments. Provides generic functionality.
 */
public abstract class BaseFragment extends Fragment implements
        RecordManager.RecordManagerListener {
    protected RecordManager recordManager;
    protected boolean created = false;
    /**
     * Set while the object is being constructed, before subclass field initializers run, so
     * getLogTag must not rely on subclass fields.
     */
    protected String tag = getLogTag();

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Taken from the attaching activity, so it stays null until the first onAttach.
        recordManager = RecordManager.getInstance(activity);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        created = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        created = false;
    }

    @Override
    public boolean onRecordManagerResponse(
            RecordManagerOperation operation,
            Object output) {
        // A null manager means no attach has happened yet. The response is then only logged and
        // reported as handled, so nothing else acts on it.
        if (recordManager == null) {
            Log.e(tag, "onRecordManagerResponse: Ignoring late response.");
            return true;
        }

        // No operation has a case here, so every response that reaches the switch returns false
        // and subclasses override to handle their own.
        switch (operation) {
        default:
            return false;
        }
    }

    @Override
    public boolean onRecordManagerAsyncException(RecordManagerOperation operation, Throwable thr) {
        if (recordManager == null) {
            Log.e(tag, "onRecordManagerResponse: Ignoring late response.");
            return true;
        }

        // In both branches the failure is only logged, and returning true marks it as handled.
        if (thr instanceof SubfieldLoadException) {
            // A command was queued but the database was closed.
            Log.e(tag, "Failed async command. RecordManager database is closed. - " + thr.toString());
        } else {
            Log.e(tag, "Failed async command. Unknown exception thrown! - " + thr.toString());
        }
        return true;
    }

    /**
     * Returns the tag string used for logging.
     *
     *
     * @return a string for logging.
     */
    public abstract String getLogTag();
}
