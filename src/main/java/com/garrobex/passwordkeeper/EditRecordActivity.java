/*
 * Hosts an EditRecordFragment under the "edit_fragment" tag and copies the launching intent's
 * extras into its arguments. The fragment thus receives the record id, screen_type, filter and any
 * prefilled fields. The up button is shown as a close icon picked by the dark theme preference.
 * Leaving through up or back goes through confirmDiscard, which asks before dropping unsaved
 * changes and returns RESULT_CANCELED. Results for request code 0 are forwarded to the fragment.
 */
package com.garrobex.passwordkeeper;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.garrobex.passwordkeeper.list.FilterType;

/**
 * Activity responsible for editing an existing or adding new password record.
 */
@SuppressWarnings("ConstantConditions")
public class EditRecordActivity extends LockAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // If the dark theme preference is unset, it defaults to false, so the grey icon is used.
        boolean useDarkTheme = sharedPrefs.getBoolean("pref_dark_theme", false);

        if (useDarkTheme) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_grey600_24dp);
        }

        // Looks the fragment up by tag, so a fragment restored after recreation is reused. Extras
        // are copied only when no fragment exists yet.
        EditRecordFragment fragment = (EditRecordFragment) getFragmentManager().findFragmentByTag("edit_fragment");

        if (fragment == null) {
            Bundle args = new Bundle();
            Intent intent = getIntent();

            if (intent.hasExtra("item_id")) {
                args.putString("item_id", intent.getStringExtra("item_id"));
            }

            // screen_type is always put, as -1 when the extra is absent. AddRecordActivity
            // supplies 0 and ItemDetailActivity supplies 1.
            args.putInt("screen_type", intent.getIntExtra("screen_type", -1));

            if (intent.hasExtra("filter_type")) {
                // The cast means an extra of another Serializable type throws ClassCastException
                // here, before the fragment is created.
                args.putSerializable("filter_type",
                        (FilterType) (intent.getSerializableExtra("filter_type")));
            }

            if (intent.hasExtra("title")) {
                args.putString("title", intent.getStringExtra("title"));
            }

            if (intent.hasExtra("website")) {
                args.putString("website", intent.getStringExtra("website"));
            }

            if (intent.hasExtra("username")) {
                args.putString("username", intent.getStringExtra("username"));
            }

            if (intent.hasExtra("password")) {
                args.putString("password", intent.getStringExtra("password"));
            }

            if (intent.hasExtra("password_input_type")) {
                // Since this runs only when the extra exists, the default 0 only applies to a
                // non-int value stored under that key.
                args.putInt("password_input_type", intent.getIntExtra("password_input_type", 0));
            }

            if (intent.hasExtra("packageName")) {
                args.putString("packageName", intent.getStringExtra("packageName"));
            }

            fragment = new EditRecordFragment();
            fragment.setArguments(args);

            getFragmentManager().beginTransaction().add(R.id.edit_record_container, fragment,
                    "edit_fragment").commit();
        }
    }

    private void confirmDiscard() {
        EditRecordFragment fragment = (EditRecordFragment) getFragmentManager()
                .findFragmentByTag("edit_fragment");
        // A missing fragment counts as having changes, so the user is still asked before leaving.
        boolean hasChanges = !(fragment != null) || fragment.hasUnsavedChanges();

        if (hasChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.changes_made_message)
                    .setPositiveButton(R.string.discard_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Discard returns RESULT_CANCELED to the caller before closing.
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.keep_editing_button, new DialogInterface.OnClickListener() {

                        // Dismissing the dialog is enough; the activity and its fragment stay as
                        // they were.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Keep editing
                        }
                    });

            builder.create().show();
        } else {
            // With nothing to lose, the activity closes at once with the same cancelled result as
            // a confirmed discard.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;

        // Up is consumed here and routed through the discard check, so the superclass never
        // handles it.
        if (item.getItemId() == android.R.id.home) {
            retval = true;

            confirmDiscard();
        } else {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is passed on, to whichever fragment currently holds the tag; any
        // other code is dropped.
        switch (requestCode) {
            case 0:
                EditRecordFragment fragment = (EditRecordFragment) getFragmentManager().findFragmentByTag("edit_fragment");

                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }
    }
}
