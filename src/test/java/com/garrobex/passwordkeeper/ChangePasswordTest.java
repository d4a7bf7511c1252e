package com.garrobex.passwordkeeper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.garrobex.data.RecordManager;
import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Changing the master password from the Security settings. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    private static final String OLD = "Tr0ub4dor&3xyz";
    private static final String NEW = "correct Horse battery 9";

    @Test
    public void changeFromSecurity_refusesWrongCurrent_thenOnlyTheNewPasswordUnlocks() {
        Device device = new Device();
        Steps.unlockedMain(device, OLD);
        Activity settings = Steps.openSettings(device);
        Steps.tapRow(settings, "Security");
        Steps.tapRow(settings, "Change master password");
        Activity change = device.settle();
        assertTrue(change instanceof ChangePasswordActivity);

        enterCurrent(change, "not the password");
        assertNotNull(Device.find(change, "Wrong password. Attempt 2 of 10."));
        assertTrue(change.getFragmentManager().findFragmentByTag("top") instanceof GetMasterPasswordFragment);

        enterCurrent(change, OLD);
        ((EditText) change.findViewById(R.id.password_edit_id)).setText(NEW);
        ((EditText) change.findViewById(R.id.confirm_password)).setText(NEW);
        shadowOf(change).clickMenuItem(R.id.action_next);
        Device.until(change::isFinishing);
        assertTrue(device.settle() instanceof SettingsActivity);

        Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(device.settle() instanceof LockActivity);
        Steps.unlock(device, OLD);
        assertTrue(device.top() instanceof LockActivity);
        assertFalse(RecordManager.getInstance(Device.app()).isOpen());
        Steps.unlock(device, NEW);
        assertTrue(RecordManager.getInstance(Device.app()).isOpen());
        assertTrue(device.top() instanceof SettingsActivity);
    }

    /** Types the current password on the first page and taps Next. */
    private static void enterCurrent(Activity change, String password) {
        ((EditText) change.findViewById(R.id.password)).setText(password);
        View unlock = change.findViewById(R.id.unlock_button);
        shadowOf(change).clickMenuItem(R.id.action_next);
        // While the password is checked the page's button is disabled; a right one opens page 2.
        Device.until(() -> unlock.isEnabled()
                || change.getFragmentManager().findFragmentByTag("top") instanceof SetMasterPasswordFragment);
    }
}
