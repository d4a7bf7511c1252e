/*
 * Shows the password history of one record: on a fresh start it hosts a PasswordHistoryFragment
 * given the intent's "item_id", then colours the status bar by the record type from the intent.
 */
package com.garrobex.passwordkeeper;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.garrobex.data.RecordType;
import com.garrobex.passwordkeeper.util.PKUtil;

public class PasswordHistoryActivity extends LockAwareActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_history);

       getActionBar().setDisplayHomeAsUpEnabled(true);

        // Only a fresh start adds the fragment; after recreation the fragment manager restores it,
        // so adding again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            PasswordHistoryFragment fragment = new PasswordHistoryFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .add(R.id.password_history_container, fragment)
                    .commit();
        }

        Intent intent = getIntent();
        // Without a "record_type" extra the status bar keeps its theme colour.
        if (intent != null && intent.hasExtra("record_type")) {

            int recordType = PKUtil.getTypeColour(this,
                    (RecordType)intent.getSerializableExtra("record_type"));
            getWindow().setStatusBarColor(recordType);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up finishes this activity, then still falls through to the superclass result.
                finish();
         }

        return super.onOptionsItemSelected(item);
    }
}
