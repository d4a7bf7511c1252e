package com.garrobex.passwordkeeper;

import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.SAVE_RECORD;
import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.SET_PASSWORD;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.data.Answers;
import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.device.Device;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's steps through the app for the settings tests: a vault made through RecordManager, the
 * app launched and unlocked, taps on rows of lists (drawer, settings headers and preferences,
 * dialog lists) found by their text.
 */
final class Steps {
    private Steps() {
    }

    /** Makes a vault with the records, launches the app, passes the what's new slide and unlocks. */
    static Activity unlockedMain(Device device, String password, Record... records) {
        Answers answers = new Answers();
        RecordManager manager = RecordManager.getInstance(Device.app());
        manager.setPassword(password.toCharArray(), false, answers);
        answers.await(SET_PASSWORD);
        if (records.length > 0) {
            manager.open(password.toCharArray(), answers);
            answers.await(RecordManager.RecordManagerListener.RecordManagerOperation.OPEN);
            for (Record record : records) {
                manager.saveRecord(record, answers);
                answers.await(SAVE_RECORD);
            }
            manager.close2(answers);
            answers.await(RecordManager.RecordManagerListener.RecordManagerOperation.CLOSE);
        }
        Activity screen = device.launch();
        View gotIt = Device.find(screen, "Got it");
        if (gotIt != null) {
            gotIt.performClick();
            screen = device.settle();
        }
        return unlock(device, password);
    }

    /** Types the password on the lock screen on top and taps Unlock; returns the screen then on top. */
    static Activity unlock(Device device, String password) {
        Activity lock = device.settle();
        assertTrue("lock screen expected: " + lock, lock instanceof LockActivity);
        ((EditText) lock.findViewById(R.id.password)).setText(password);
        View button = lock.findViewById(R.id.unlock_button);
        button.performClick();
        // The button stays disabled while the password is checked, and for good once it opened.
        Device.until(() -> lock.isFinishing() || button.isEnabled());
        return device.settle();
    }

    /** Opens the drawer of the main screen and taps its Settings entry. */
    static Activity openSettings(Device device) {
        Activity main = device.top();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        Device.idle();
        View drawer = main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        tapRow(drawer, "Settings");
        return device.settle();
    }

    /** Taps the row of a list (list view, spinner-less adapter view) that shows the text. */
    static void tapRow(View root, String text) {
        View found = Device.find(root, text);
        for (ListView list : lists(root, new ArrayList<>())) {
            // Scrolls down the lists on screen to a row below their end, as a user would.
            for (int position = 0; found == null && position < list.getCount(); position++) {
                list.setSelection(position);
                Device.idle();
                found = Device.find(root, text);
            }
        }
        assertNotNull("no row shows " + text, found);
        View row = found;
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Device.idle();
    }

    private static List<ListView> lists(View view, List<ListView> lists) {
        if (view instanceof ListView && view.isShown()) {
            lists.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
        return lists;
    }

    /** Taps the row with the text on the activity's window. */
    static void tapRow(Activity activity, String text) {
        tapRow(activity.getWindow().getDecorView(), text);
    }

    /** The dialog shown last, still showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog showing", dialog != null && dialog.isShowing());
        return dialog;
    }
}
