package com.garrobex.passwordkeeper;

import static com.garrobex.data.Answers.passwordRecord;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A record's password history (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class PasswordHistoryTest {
    private final Device device = new Device();

    @Test
    public void historyListsTheEarlierPasswordsNewestFirst() {
        OpenVault.open(device, passwordRecord("Bank", "bank.example", "alice", "first-pw"));
        changePassword("Bank", "second-pw");
        changePassword("Bank", "third-pw");

        assertEquals(Arrays.asList("second-pw", "first-pw"), history("Bank"));
    }

    private void changePassword(String title, String password) {
        Activity editor = OpenVault.edit(device, title);
        ((EditText) editor.findViewById(R.id.password_edit_id)).setText(password);
        shadowOf(editor).clickMenuItem(R.id.action_save_record);
        device.settle();
    }

    /** Opens the record's password history from its detail's menu; the passwords shown, in order. */
    private List<String> history(String title) {
        shadowOf(OpenVault.detail(device, title)).clickMenuItem(R.id.action_password_history);
        Activity history = device.settle();
        // Passwords are hidden by default; the eye button shows them.
        shadowOf(history).clickMenuItem(R.id.action_show_hide_password);
        ViewGroup rows = (ViewGroup) history.findViewById(R.id.list);
        List<String> passwords = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View value = rows.getChildAt(i).findViewById(R.id.value_text_id);
            if (value != null) {
                passwords.add(((TextView) value).getText().toString());
            }
        }
        return passwords;
    }
}
