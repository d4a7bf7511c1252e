package com.garrobex.passwordkeeper;

import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.CLOSE;
import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.SAVE_RECORD;
import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.SET_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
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
 * A user's steps through the app: a vault made through RecordManager, the app launched and
 * unlocked, the master password changed, taps on texts and on rows of lists (drawer, settings
 * headers and preferences, dialog lists, record lists) found by their text, and the
 * administrator's restrictions.
 */
public final class Steps {
    private Steps() {
    }

    /**
     * Makes a vault with the password and the records through RecordManager, left open (and the
     * app unlocked) or closed.
     */
    public static void vault(String password, boolean open, Record... records) {
        Answers answers = new Answers();
        RecordManager manager = RecordManager.getInstance(Device.app());
        manager.setPassword(password.toCharArray(), true, answers);
        assertEquals(true, answers.await(SET_PASSWORD));
        for (Record record : records) {
            manager.saveRecord(record, answers);
            answers.await(SAVE_RECORD);
        }
        if (open) {
            ((PKApplication) Device.app()).unlockApp();
            Device.idle();
        } else {
            manager.close(answers);
            answers.await(CLOSE);
        }
    }

    /** Makes a vault with the records, launches the app, passes the what's new slide and unlocks. */
    static Activity unlockedMain(Device device, String password, Record... records) {
        vault(password, false, records);
        return launchAndUnlock(device, password);
    }

    /** Launches the app, passes the what's new slide if it shows and unlocks; returns the screen on top. */
    public static Activity launchAndUnlock(Device device, String password) {
        View gotIt = Device.find(device.launch(), "Got it");
        if (gotIt != null) {
            gotIt.performClick();
        }
        return unlock(device, password);
    }

    /** Types the password on the lock screen on top and taps Unlock; returns the screen then on top. */
    public static Activity unlock(Device device, String password) {
        Activity lock = device.settle();
        assertTrue("lock screen expected: " + lock, lock instanceof LockActivity);
        ((EditText) lock.findViewById(R.id.password)).setText(password);
        View button = lock.findViewById(R.id.unlock_button);
        button.performClick();
        // The button stays disabled while the password is checked, and for good once it opened.
        Device.until(() -> lock.isFinishing() || button.isEnabled());
        return device.settle();
    }

    /** Types the current password on the first page of the password change and taps Next. */
    public static void enterCurrent(Activity change, String password) {
        ((EditText) change.findViewById(R.id.password)).setText(password);
        View unlock = change.findViewById(R.id.unlock_button);
        shadowOf(change).clickMenuItem(R.id.action_next);
        // While the password is checked the page's button is disabled; a right one opens page 2.
        Device.until(() -> unlock.isEnabled()
                || change.getFragmentManager().findFragmentByTag("top") instanceof SetMasterPasswordFragment);
    }

    /** Types the new password twice on the second page of the password change and taps Next. */
    public static void setNew(Activity change, String password) {
        ((EditText) change.findViewById(R.id.password_edit_id)).setText(password);
        ((EditText) change.findViewById(R.id.confirm_password)).setText(password);
        shadowOf(change).clickMenuItem(R.id.action_next);
        Device.idle();
    }

    /** The administrator sets the app's restrictions; the system tells the app. */
    static void restrict(Bundle restrictions) {
        shadowOf((RestrictionsManager) Device.app().getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        Device.app().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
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
    public static void tapRow(View root, String text) {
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
        assertTrue("no list holds " + text, clickItem(found));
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
    public static void tapRow(Activity activity, String text) {
        tapRow(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the item of the list (an adapter view) whose row holds the view; false if none does. */
    static boolean clickItem(View view) {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return true;
            }
        }
        return false;
    }

    /** Taps the text on the screen: clicks the nearest clickable view that holds it. */
    static void tap(Activity screen, String text) {
        View view = Device.find(screen, text);
        assertNotNull("not on screen: " + text + " " + Device.texts(screen), view);
        assertTrue("cannot tap " + text, click(view));
    }

    /** Clicks the nearest clickable view that holds the view; false if none does. */
    static boolean click(View view) {
        for (View item = view; item != null; item = item.getParent() instanceof View ? (View) item.getParent() : null) {
            if (item.isClickable()) {
                item.performClick();
                return true;
            }
        }
        return false;
    }

    /** The row of a recycler list (the record list, a record's fields) that shows the text. */
    public static View row(Activity activity, String text) {
        View view = Device.find(activity, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The dialog shown last, still showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog showing", dialog != null && dialog.isShowing());
        return dialog;
    }
}
