package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.garrobex.data.Answers;
import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation;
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
        RecordManager manager = RecordManager.getInstance(Device.app());
        Answers answers = new Answers();
        manager.setPassword(MASTER.toCharArray(), true, answers);
        answers.await(RecordManagerOperation.SET_PASSWORD);
        for (Record record : records) {
            manager.saveRecord(record, answers);
            answers.await(RecordManagerOperation.SAVE_RECORD);
        }
        manager.close2(answers);
        answers.await(RecordManagerOperation.CLOSE);

        Activity screen = device.launch();
        View gotIt = Device.find(screen, "Got it");
        if (gotIt != null) {
            gotIt.performClick();
            screen = device.settle();
        }
        ((EditText) screen.findViewById(R.id.password)).setText(MASTER);
        screen.findViewById(R.id.unlock_button).performClick();
        Device.until(manager::isOpen);
        return device.settle();
    }

    /** Taps the text on the screen: clicks the nearest clickable view that holds it. */
    static void tap(Activity screen, String text) {
        View view = Device.find(screen, text);
        if (view == null) {
            throw new AssertionError("not on screen: " + text + " " + Device.texts(screen));
        }
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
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
        tap(screen, title);
        return device.settle();
    }

    /** Opens the record's detail, then its editor (the detail's edit button). */
    static Activity edit(Device device, String title) {
        detail(device, title).findViewById(R.id.edit_record_fab).performClick();
        return device.settle();
    }
}
