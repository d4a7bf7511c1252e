/*
 * Tests a password record's history by driving the editor, detail and history screens. A save that
 * changes the password moves the old one into historical subfields of the password field. One test
 * reads the history off the history screen; the other reads it from the stored record through
 * storedHistory. Both helpers call device.settle after each menu click, so the save or the new
 * screen is finished before anything is read.
 */
package com.garrobex.passwordkeeper;

import static com.garrobex.data.Answers.passwordRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.data.Answers;
import com.garrobex.data.FieldType;
import com.garrobex.data.HistoricalPasswordSubfield;
import com.garrobex.data.Record;
import com.garrobex.data.RecordField;
import com.garrobex.data.RecordManager;
import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.util.TimestampComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A record's password history. */
@RunWith(RobolectricTestRunner.class)
public class PasswordHistoryTest {
    private final Device device = new Device();

    @Test
    public void historyListsTheEarlierPasswordsNewestFirst() {
        // With only four arguments the record starts with no earlier passwords; two saves then
        // leave "third-pw" as the current password.
        OpenVault.open(device, passwordRecord("Bank", "bank.example", "alice", "first-pw"));
        changePassword("Bank", "second-pw");
        changePassword("Bank", "third-pw");

        // The current password is not listed, only the two it replaced, with the most recent
        // change first.
        assertEquals(Arrays.asList("second-pw", "first-pw"), history("Bank"));
    }

    @Test
    public void historyKeepsTheTenNewestPasswordsAndOnlyChangedOnes() {
        // "pw10" is the current password and the ten trailing values are earlier ones, so the
        // history starts at its limit of ten.
        OpenVault.open(device, passwordRecord("Bank", "bank.example", "alice", "pw10",
                "pw0", "pw1", "pw2", "pw3", "pw4", "pw5", "pw6", "pw7", "pw8", "pw9"));
        // A save that leaves the password as it was adds nothing to the history.
        Activity editor = OpenVault.edit(device, "Bank");
        ((EditText) editor.findViewById(R.id.tagsTextView)).setText("alice2");
        // A tags edit makes the save a real change while the password stays "pw10".
        shadowOf(editor).clickMenuItem(R.id.action_save_record);
        device.settle();
        // The expected list has pw9 as newest, so the last trailing argument counts as the most
        // recent earlier password.
        assertEquals(Arrays.asList("pw9", "pw8", "pw7", "pw6", "pw5", "pw4", "pw3", "pw2", "pw1", "pw0"), storedHistory());

        changePassword("Bank", "pw11");
        // "pw10" joins the front and "pw0", the oldest, drops off, so the count stays at ten.
        assertEquals(Arrays.asList("pw10", "pw9", "pw8", "pw7", "pw6", "pw5", "pw4", "pw3", "pw2", "pw1"), storedHistory());
    }

    /** The earlier passwords the vault holds for its one record, newest first. */
    private static List<String> storedHistory() {
        // get(0) relies on the vault holding exactly one record, as both tests set it up.
        Record record = Answers.records(RecordManager.getInstance(Device.app())).get(0);
        List<RecordField> history = record.getField(FieldType.PASSWORD).getSubfieldsOfType(FieldType.HISTORICAL_PASSWORD);
        Collections.sort(history, new TimestampComparator());
        List<String> passwords = new ArrayList<>();
        for (RecordField old : history) {
            // Inserting each entry at index 0 reverses the comparator's order. The result is
            // newest first when the comparator puts older timestamps first.
            passwords.add(0, ((HistoricalPasswordSubfield) old).getPassword());
        }
        return passwords;
    }

    private void changePassword(String title, String password) {
        Activity editor = OpenVault.edit(device, title);
        ((EditText) editor.findViewById(R.id.password_edit_id)).setText(password);
        shadowOf(editor).clickMenuItem(R.id.action_save_record);
        device.settle();
    }

    /** Opens the record's password history from its detail's menu; the passwords shown, in order. */
    private List<String> history(String title) {
        Activity detail = OpenVault.detail(device, title);
        // The history entry must be visible in the detail menu for a record with earlier
        // passwords; clicking alone would not show that.
        assertTrue(shadowOf(detail).getOptionsMenu().findItem(R.id.action_password_history).isVisible());
        shadowOf(detail).clickMenuItem(R.id.action_password_history);
        // settle returns the activity now on top, which is the history screen.
        Activity history = device.settle();
        // Passwords are hidden by default; the eye button shows them.
        shadowOf(history).clickMenuItem(R.id.action_show_hide_password);
        ViewGroup rows = (ViewGroup) history.findViewById(R.id.list);
        List<String> passwords = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View value = rows.getChildAt(i).findViewById(R.id.value_text_id);
            // Rows without a value text view add nothing, so only password rows are returned.
            if (value != null) {
                passwords.add(((TextView) value).getText().toString());
            }
        }
        return passwords;
    }
}
