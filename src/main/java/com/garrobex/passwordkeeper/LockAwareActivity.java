/*
 * Base for the app's activities. It marks each window secure, applies the dark theme variant
 * chosen in preferences, and sends the user to the lock screen when the record database is closed.
 * The lock receiver is registered in onResume and unregistered in onPause, so it reacts to
 * "dblocked" broadcasts only while the activity is in the foreground. Each user interaction pushes
 * back the application's lock timeout.
 */
package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.garrobex.data.RecordManager;
import com.garrobex.passwordkeeper.util.PKUtil;

public abstract class LockAwareActivity extends Activity {

    /**
     * Only the presence of this intent extra is checked, and its value is ignored. It lets a
     * single launch skip the lock screen in onResume.
     */
    public static String LOCK_COVER_NOT_REQ_EXTRA = "lock_cover_not_req";

    /**
     * Whether this activity should go to the lock screen if record manager is locked when onResume is called
     */
    protected boolean lockEnabled = true;

    /**
     * Reacts to the database-locked local broadcast. The lock screen opens only when locking is
     * enabled for this activity and a database exists.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.garrobex.passwordkeeper.dblocked")) {
                if (!lockEnabled) {
                    return;
                }

                RecordManager manager = RecordManager.getInstance(context);
                if (manager.databaseExists()) {
                    startActivity(PKUtil.createLockIntent(context));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and out of non-secure displays such as
        // the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkTheme = sharedPref.getBoolean("pref_dark_theme", false);
        // The theme is chosen after super.onCreate and before subclasses inflate their views,
        // because a theme set after inflation does not style views that already exist. The main
        // and detail screens each have their own dark style.
        if (darkTheme) {
            if (this instanceof MainActivity) {
                setTheme(R.style.PKTheme_NoActionBar_Dark);
            } else if (this instanceof ItemDetailActivity) {
                setTheme(R.style.DetailsActivityTheme_Dark);
            } else {
                setTheme(R.style.PKTheme_Dark);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(lockReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(lockReceiver,
                        new IntentFilter("com.garrobex.passwordkeeper.dblocked"));
        // The lock and setup screens are exempt because they run while the database is locked or
        // does not exist yet.
        if (this instanceof LockActivity ||
                this instanceof SetupActivity) {
            return;
        }

        RecordManager manager = RecordManager.getInstance(this);
        // With no database there is nothing to unlock. Every activity except MainActivity closes
        // itself, and MainActivity stays open.
        if (!manager.databaseExists()) {
            if (!(this instanceof MainActivity)) {
                finish();
            }
            return;
        }

        // When lockEnabled is false, a closed database keeps the activity open without a lock
        // screen.
        if (!manager.isOpen() && lockEnabled) {
            Intent intent = getIntent();
            boolean lockNotRequiredForThisActivity = false;

            if (intent != null &&
                    intent.hasExtra(LOCK_COVER_NOT_REQ_EXTRA)) {
                lockNotRequiredForThisActivity = true;
            }

            if (!lockNotRequiredForThisActivity) {
                startActivity(PKUtil.createLockIntent(this));
            }
        }
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key event restarts the lock countdown held by PKApplication.
        super.onUserInteraction();

        ((PKApplication) getApplicationContext()).rescheduleLockTimeout();
    }
}
