/*
 * An EditText that counts each text change as user activity. Every constructor ends in init, which
 * adds a watcher calling the application's rescheduleLockTimeout after each edit.
 */
package com.garrobex.passwordkeeper.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.garrobex.passwordkeeper.PKApplication;

public class NonIdleEditText extends EditText {
    public NonIdleEditText(Context context) {
        super(context);
        init();
    }

    public NonIdleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NonIdleEditText(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public NonIdleEditText(Context context, AttributeSet attrs,
                            int defStyleAttr, int defStyleRess) {
        super(context, attrs, defStyleAttr, defStyleRess);
        init();
    }

    /**
     * Called from all four constructors, so inflating from XML and building in code both register
     * exactly one watcher.
     */
    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Fires for programmatic setText as well as typing. The cast requires the application
            // context to be a PKApplication, otherwise ClassCastException.
            @Override
            public void afterTextChanged(Editable s) {
                ((PKApplication)getContext().getApplicationContext()).rescheduleLockTimeout();
            }
        });
    }
}
