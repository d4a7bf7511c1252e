/*
 * Drives the Security settings' change of the master password and the policy that forces it. The
 * first test changes the password after one refused attempt and then locks the app, so only the
 * new password opens the vault. The second sets a minimum strength, so unlocking with a weak
 * password lands on the change screen, which cannot be left and refuses new passwords below the
 * minimum.
 */
package com.garrobex.passwordkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.data.RecordManager;
import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

        // A wrong current password is counted like a lock-screen failure: attempt 2 of 10, with
        // the entry fragment still on top.
        Steps.enterCurrent(change, "not the password");
        assertNotNull(Device.find(change, "Wrong password. Attempt 2 of 10."));
        assertTrue(change.getFragmentManager().findFragmentByTag("top") instanceof GetMasterPasswordFragment);

        Steps.enterCurrent(change, OLD);
        Steps.setNew(change, NEW);
        // The change completes asynchronously; the activity finishing marks its end.
        Device.until(change::isFinishing);
        assertTrue(device.settle() instanceof SettingsActivity);

        Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(device.settle() instanceof LockActivity);
        Steps.unlock(device, OLD);
        // The old password is refused, and the vault stays closed.
        assertTrue(device.top() instanceof LockActivity);
        assertFalse(RecordManager.getInstance(Device.app()).isOpen());
        Steps.unlock(device, NEW);
        assertTrue(RecordManager.getInstance(Device.app()).isOpen());
        // Unlocking returns to the settings screen that was on top before the lock.
        assertTrue(device.top() instanceof SettingsActivity);
    }

    @Test
    public void policyMinimumStrength_forcesTheChangeOfAWeakPassword() {
        Device device = new Device();
        Bundle policy = new Bundle();
        // Minimum strength 80, which "abcdef12" and "weakpass1" do not reach.
        policy.putInt("restrictionMasterPasswordMinStrength", 80);
        Steps.restrict(policy);

        Activity change = Steps.unlockedMain(device, "abcdef12");
        assertTrue(change instanceof ChangePasswordActivity);
        assertNotNull(Device.find(change, Device.app().getString(R.string.enter_password_restricted)));
        // Back cannot leave the forced change; the same activity stays on top and a toast explains
        // why.
        assertTrue(device.back() == change);
        assertEquals(Device.app().getString(R.string.security_settings_changed), ShadowToast.getTextOfLatestToast());

        Steps.enterCurrent(change, "abcdef12");
        Steps.setNew(change, "weakpass1");
        assertEquals(Device.app().getString(R.string.chosen_password_restricted),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The refused password leaves the screen open, so a stronger one can be tried after
        // dismissing the dialog.
        assertFalse(change.isFinishing());
        Steps.dialog().dismiss();
        Steps.setNew(change, NEW);
        Device.until(change::isFinishing);
        assertTrue(device.settle() instanceof MainActivity);
    }
}
