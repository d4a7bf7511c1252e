package com.garrobex.passwordkeeper;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

/**
 * Activity used to show the user the details of a password record. This activity
 * will show the basic details of the record and allow the user to interact with
 * the various fields of the record.
 */
@SuppressWarnings("ConstantConditions")
public class ItemDetailActivity extends LockAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // Only item_id is forwarded to the fragment. filter_type is read from the intent
            // later, when editing starts.
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));

            ItemDetailFragment fragment = new ItemDetailFragment();
            fragment.setArguments(arguments);

            getFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment, "details_fragment")
                    .commit();
        }
    }

    public void onActionCallback(View view) {
        Intent intent = new Intent(this, EditRecordActivity.class);
        // screen_type 1 is the value this screen sends to the edit screen.
        intent.putExtra("screen_type", 1);
        intent.putExtra("item_id", getIntent().getStringExtra("item_id"));
        intent.putExtra("filter_type", getIntent().getSerializableExtra("filter_type"));

        ItemDetailFragment fragment = (ItemDetailFragment) getFragmentManager().findFragmentByTag("details_fragment");

        // Editing is routed through the fragment when it exists; a direct start is used only
        // without it.
        if (fragment != null) {
            fragment.continueWith(intent);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // After the fragment is dismissed, up still goes to super, so base handling also runs.
            dismissDetails();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does not call super. If no details fragment is present, back does nothing.
        dismissDetails();
    }

    private void dismissDetails() {
        ItemDetailFragment fragment = (ItemDetailFragment) getFragmentManager().findFragmentByTag("details_fragment");

        if (fragment != null) {
            fragment.finishWithResult();
        }
    }
}
