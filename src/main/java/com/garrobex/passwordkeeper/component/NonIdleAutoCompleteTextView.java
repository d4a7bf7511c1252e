/*
 * An AutoCompleteTextView that treats every text edit as user activity. Each constructor forwards
 * to the matching superclass constructor and then calls init. init attaches a watcher that asks
 * the application to reschedule its lock timeout after each change, so typing here keeps the idle
 * lock from firing.
 */
package com.garrobex.passwordkeeper.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.garrobex.passwordkeeper.PKApplication;

public class NonIdleAutoCompleteTextView extends AutoCompleteTextView {
    public NonIdleAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public NonIdleAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NonIdleAutoCompleteTextView(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public NonIdleAutoCompleteTextView(Context context, AttributeSet attrs,
                            int defStyleAttr, int defStyleRess) {
        super(context, attrs, defStyleAttr, defStyleRess);
        init();
    }

    /**
     * Registers the watcher once per instance. All four constructors call this, so the view gets
     * it however it is built.
     */
    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after any change, typed or set from code. The application context must be a
            // PKApplication, or the cast throws ClassCastException.
            @Override
            public void afterTextChanged(Editable s) {
                ((PKApplication)getContext().getApplicationContext()).rescheduleLockTimeout();
            }
        });
    }
}
