/*
 * Launches every MenuEntry in the multiselect extra of its starting intent, in list order, then
 * finishes at once without showing a screen. queryMenuItems points multi-intent entries at this
 * activity.
 */
package com.garrobex.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public class MultiIntentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        ArrayList<MenuEntry> list = intent.getParcelableArrayListExtra(
                "com.garrobex.menu.service.multiselect");

        // A missing or empty list launches nothing.
        if (list != null && list.size() > 0) {
            for (MenuEntry item : list) {
                item.launch(this);
            }
        }

        // Called on every path, so the activity never stays on the back stack.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
