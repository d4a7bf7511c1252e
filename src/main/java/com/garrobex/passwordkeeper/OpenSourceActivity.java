/*
 * Shows the open-source legal text in a scrollable text view, with the action-bar home button
 * closing the screen.
 */
package com.garrobex.passwordkeeper;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

public class OpenSourceActivity extends LockAwareActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_text);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final TextView tv = (TextView) findViewById(R.id.legal_text_view);
        // The movement method lets the text view scroll by itself without a surrounding scroll
        // view.
        tv.setMovementMethod(new ScrollingMovementMethod());
        tv.setText(R.string.opensource_legal);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home finishes the screen; the item is still passed to the superclass afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
