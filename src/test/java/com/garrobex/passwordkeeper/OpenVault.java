package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.garrobex.data.Record;
import com.garrobex.device.Device;

/**
 * A vault left by earlier use of the app (records saved through RecordManager, vault closed), the
 * app opened on it from the launcher (what's new, then the lock screen with the master password),
 * and taps on its screens. Test helper of the record editor and detail tests.
 */
final class OpenVault {
    static final String MASTER = "master";

    private OpenVault() {
    }

    /** Saves the records into a new vault, launches the app and unlocks it; returns the record list. */
    static Activity open(Device device, Record... records) {
        // Lock-on-minimize arms a 2 s wall-clock timer between one screen's pause and the next
        // one's resume; a slow test machine must not lock the app in that gap.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
                .putBoolean("pref_lock_on_minimize", false).commit();
        return Steps.unlockedMain(device, MASTER, records);
    }

    /**
     * Goes back to the record list if need be (the device here does not restart the screens below,
     * so a screen is shown anew to see changes) and opens the record's detail.
     */
    static Activity detail(Device device, String title) {
        Activity screen = device.top();
        while (!(screen instanceof MainActivity)) {
            screen = device.back();
        }
        Steps.tap(screen, title);
        return device.settle();
    }

    /** Opens the record's detail, then its editor (the detail's edit button). */
    static Activity edit(Device device, String title) {
        detail(device, title).findViewById(R.id.edit_record_fab).performClick();
        return device.settle();
    }
}
