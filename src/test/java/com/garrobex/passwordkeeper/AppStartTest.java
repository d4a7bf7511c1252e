/*
 * Drives the password keeper through a simulated device under Robolectric: the first-run setup
 * wizard, relaunch and unlock, locking on screen-off, idle and leaving, the lock screen's
 * failed-attempt checkpoints, administrator restrictions, and the ad on an unpaid licence. setUp
 * gives each test a fresh Device. Each test then either launches straight into the setup wizard,
 * or builds a vault with Steps.vault and relaunches through the what's new slide to the lock
 * screen. Helpers type into fields, read and dismiss the latest dialog, move the main looper's
 * clock forward, and record wrong passwords through RecordManager, so lock-screen tests start part
 * way through the count. After each step a test checks the activity that device.settle or
 * Steps.unlock reports on top.
 */
package com.garrobex.passwordkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.LicenseStatus;
import com.garrobex.data.Answers;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation;
import com.garrobex.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;

/** App start: first-run setup, relaunch and unlock, locking, and the unpaid licence's ad. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Strong enough to pass the wizard's strength check, unlike "lemonade", which the first test
     * shows being refused as too weak.
     */
    private static final String MASTER = "Blue-Harbor-42-Lamp";
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fails the test when no dialog is shown. Otherwise it reads the message and dismisses the
     * dialog, as a user would before typing again.
     */
    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        // String.valueOf turns a null message into "null" instead of throwing, so a missing
        // message still fails the caller's assertEquals with a readable value.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.dismiss();
        return message;
    }

    private static PKApplication app() {
        return (PKApplication) Device.app();
    }

    /** Advances the clock: the main looper runs what falls due meanwhile. */
    private static void idle(Duration time) {
        // Only tasks that fall due within the given time run. Example: idling 299 s and then 1 s
        // reaches the 300 s idle timeout exactly on the second call.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Wrong passwords tried through RecordManager, as on earlier lock screens. */
    private static void failAttempts(int count) {
        // One Answers object serves every attempt. Awaiting OPEN after each call makes sure each
        // wrong password is counted before the next one is tried.
        Answers answers = new Answers();
        for (int i = 0; i < count; i++) {
            RecordManager.getInstance(Device.app()).open(("wrong " + i).toCharArray(), answers);
            answers.await(RecordManagerOperation.OPEN);
        }
    }

    private static String errorText(Activity lock) {
        return ((TextView) lock.findViewById(R.id.error_text)).getText().toString();
    }

    /** Taps the icon with a vault in place: the what's new (cloud backup) slide, then the lock screen. */
    private Activity relaunch() {
        Activity whatsNew = device.launch();
        // The slide must be the cloud backup one; any other first screen fails here before the
        // lock screen is reached.
        assertTrue(whatsNew instanceof WhatsNewActivity);
        assertTrue(Device.texts(whatsNew).contains(whatsNew.getString(R.string.intro_cloud_backup_title)));
        Device.find(whatsNew, whatsNew.getString(R.string.carousel_done)).performClick();
        return device.settle();
    }

    /** Waits for the activity of the given class to be on top, starting what the app starts. */
    private Activity waitFor(Class<? extends Activity> type) {
        // Polls, settling each time, so activities the app starts asynchronously get the chance to
        // come to the top.
        Device.until(() -> type.isInstance(device.settle()));
        return device.top();
    }

    /** The label of the wizard's Next/Set action: its shown text or, shown as an icon, its description. */
    private static String nextLabel(Activity setup) {
        TextView action = (TextView) setup.findViewById(R.id.action_next);
        // Example: when the action is shown as an icon with empty text, length 0 selects the
        // content description instead.
        return String.valueOf(action.getText().length() > 0 ? action.getText() : action.getContentDescription());
    }

    @Test
    public void firstLaunch_setupWizard_setsMasterPassword_showsEmptyVault() {
        Activity setup = device.launch();
        // With no vault yet, the icon opens the wizard on its intro page.
        assertTrue(setup instanceof SetupActivity);
        UserSteps.next(device); // intro -> cloud backup
        UserSteps.next(device); // cloud backup -> set master password
        assertTrue(Device.texts(setup).contains(setup.getString(R.string.strength_indicator_callout_description)));

        type(setup, R.id.password_edit_id, MASTER);
        // The confirmation differs by one trailing character, which must give the mismatch dialog
        // rather than a strength verdict.
        type(setup, R.id.confirm_password, MASTER + "x");
        UserSteps.next(device);
        assertEquals(setup.getString(R.string.password_mismatch), latestDialogMessage());
        // The callout went with the first edit and is not shown again.
        assertFalse(Device.texts(setup).contains(setup.getString(R.string.strength_indicator_callout_description)));
        // The first edit also records a preference, so the callout stays hidden on later visits.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(setup).getBoolean("show_strength_callout", true));

        // Both fields match here, so the only objection left is strength.
        type(setup, R.id.password_edit_id, "lemonade");
        type(setup, R.id.confirm_password, "lemonade");
        UserSteps.next(device);
        assertEquals(setup.getString(R.string.chosen_password_too_weak_dialog), latestDialogMessage());

        type(setup, R.id.password_edit_id, MASTER);
        type(setup, R.id.confirm_password, MASTER);
        UserSteps.next(device);
        // Creating the vault finishes asynchronously, so the test waits for MainActivity rather
        // than checking the top at once.
        Activity main = waitFor(MainActivity.class);
        assertTrue(Device.texts(main).contains(main.getString(R.string.no_records_all_title)));
        assertFalse(((PKApplication) main.getApplication()).isLocked());
    }

    @Test
    public void relaunch_lockScreen_wrongPasswordError_rightPasswordOpensMain() {
        Steps.vault(MASTER, false);
        Activity lock = relaunch();
        assertTrue(lock instanceof LockActivity);

        // After one failure the message names the next attempt: 2 of a maximum of 10.
        assertTrue(Steps.unlock(device, "not the password") instanceof LockActivity);
        assertEquals(lock.getString(R.string.wrong_password, 2, 10), errorText(lock));

        Activity main = Steps.unlock(device, MASTER);
        assertTrue(main instanceof MainActivity);
        assertTrue(Device.texts(main).contains(main.getString(R.string.no_records_all_title)));
    }

    @Test
    public void screenOffIdleTimeoutAndLeaving_lockTheApp_lockScreenShownNext() throws Exception {
        Steps.vault(MASTER, false);
        relaunch();
        assertTrue(Steps.unlock(device, MASTER) instanceof MainActivity);

        // Screen-off locks at once, so the next settled activity is the lock screen.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Activity lock = device.settle();
        assertTrue(lock instanceof LockActivity);
        assertTrue(Steps.unlock(device, MASTER) instanceof MainActivity);

        // The default idle timeout is five minutes from the last input.
        idle(Duration.ofSeconds(299));
        // 299 s of a 300 s timeout have passed, so the app must still be unlocked.
        assertFalse(app().isLocked());
        idle(Duration.ofSeconds(1));
        lock = device.settle();
        assertTrue(lock instanceof LockActivity);
        assertTrue(Steps.unlock(device, MASTER) instanceof MainActivity);

        // Leaving the app: two seconds later it locks and closes the vault, and coming back
        // shows the lock screen.
        device.home();
        // The lock and the vault's closing happen after a delay, so the test polls for both
        // instead of checking once.
        Device.until(() -> app().isLocked() && !RecordManager.getInstance(app()).isOpen());
        assertTrue(device.returnToApp() instanceof LockActivity);
    }

    @Test
    public void unpaidLicence_unlockScreenAdContainerHoldsBanner() {
        Steps.vault(MASTER, false);
        Activity lock = relaunch();
        assertTrue(lock instanceof LockActivity);
        ViewGroup ads = (ViewGroup) lock.findViewById(R.id.ad_container);
        // Exactly one child, and it carries the text "Ad". The licence check below confirms the
        // concierge reports NOT_PAID for this package.
        assertEquals(1, ads.getChildCount());
        assertNotNull(Device.find(ads, "Ad"));
        assertEquals(LicenseStatus.NOT_PAID,
                ConciergeManager.getInstance().getLicenseStatus(lock, "com.garrobex.passwordkeeper"));
    }

    // Rules the jobs rest on: the wizard's pages, the what's new step, the lock screen's
    // failed-attempt checkpoints, and lock restrictions that override the user's settings.

    @Test
    public void setupWizard_backToIntro_nextTitles_calloutOnlyOnce() {
        Activity setup = device.launch();
        UserSteps.next(device);
        UserSteps.next(device);
        type(setup, R.id.password_edit_id, "a");
        // Typing "a" counts as the first edit; two backs then return from the password page to the
        // intro, page 1 of 3.
        device.back();
        device.back();
        assertEquals(setup.getString(R.string.setup_title, 1, 3), setup.getTitle().toString());
        assertEquals(setup.getString(R.string.action_next), nextLabel(setup));
        UserSteps.next(device);
        UserSteps.next(device);
        // On the password page the action reads "Set" instead of "Next", and the callout stays
        // hidden because "a" was typed earlier.
        assertEquals(setup.getString(R.string.set), nextLabel(setup));
        assertFalse(Device.texts(setup).contains(setup.getString(R.string.strength_indicator_callout_description)));
    }

    @Test
    public void whatsNew_cloudBackupSlideOnlyOnce() {
        Steps.vault(MASTER, false);
        relaunch();
        assertTrue(Steps.unlock(device, MASTER) instanceof MainActivity);
        // A second launch goes straight to MainActivity: the what's new slide shows only once, and
        // the app is still unlocked.
        assertTrue(device.launch() instanceof MainActivity);
    }

    @Test
    public void lockScreen_midwayCheckpoint_needsConfirmationWord_beforeMoreAttempts() {
        Steps.vault(MASTER, false);
        failAttempts(4);
        Activity lock = relaunch();
        // Four recorded failures plus this one make five, the midway checkpoint, which asks for
        // the confirmation word.
        Steps.unlock(device, "wrong again");
        assertEquals(lock.getString(R.string.enter_blackberry), errorText(lock));
        // The master password is not tried until the word is typed.
        assertTrue(Steps.unlock(device, MASTER) instanceof LockActivity);
        // Still 5: the master password was not checked, so the count did not change.
        assertEquals(5, RecordManager.getInstance(lock).getFailedAttempts());
        assertEquals(lock.getString(R.string.enter_blackberry), errorText(lock));
        // The word clears the checkpoint without counting as a failure. The message then names
        // attempt 6 of 10, which is 5 failures plus 1.
        Steps.unlock(device, "blackberry");
        assertEquals(lock.getString(R.string.wrong_password, 6, 10), errorText(lock));
        assertTrue(Steps.unlock(device, MASTER) instanceof MainActivity);
        // A successful unlock resets the failure count to 0.
        assertEquals(0, RecordManager.getInstance(lock).getFailedAttempts());
    }

    @Test
    public void lockScreen_lastAttemptCheckpoint_warns_thenWrongPasswordWipesVault() {
        Steps.vault(MASTER, false);
        failAttempts(8);
        Activity lock = relaunch();
        // Eight recorded failures plus this one make nine, which reaches the last checkpoint.
        Steps.unlock(device, "wrong again");
        assertEquals(lock.getString(R.string.enter_blackberry), errorText(lock));
        Steps.unlock(device, "blackberry");
        assertEquals(lock.getString(R.string.wrong_password_last_attempt), errorText(lock));
        // The tenth wrong password wipes the vault and sends the user back to the setup wizard.
        assertTrue(Steps.unlock(device, "wrong at last") instanceof SetupActivity);
        assertFalse(RecordManager.getInstance(lock).databaseExists());
    }

    @Test
    public void lockRestrictions_overrideUserLockSettings() {
        Steps.vault(MASTER, false);
        // The user turns off both locks: no lock on screen-off, and an idle timeout of "-1". The
        // next steps show the app staying unlocked for an hour.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
                .putBoolean("pref_lock_on_screen_timeout", false)
                .putString("pref_lock_on_timeout", "-1").commit();
        relaunch();
        assertTrue(Steps.unlock(device, MASTER) instanceof MainActivity);
        Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(Duration.ofHours(1));
        assertTrue(device.settle() instanceof MainActivity);

        // The administrator forces the lock on screen-off and a lock after at most a minute idle.
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("restrictionForceLockOnScreenTimeout", true);
        restrictions.putInt("restrictionMaxLockOnIdle", 60);
        // Restrictions take precedence over the user's preferences set above, as the lock on
        // screen-off that follows shows.
        Steps.restrict(restrictions);
        Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Activity lock = device.settle();
        assertTrue(lock instanceof LockActivity);
        assertTrue(Steps.unlock(device, MASTER) instanceof MainActivity);
        // 60 s reaches the restricted maximum even though the user's own timeout is "-1".
        idle(Duration.ofSeconds(60));
        assertTrue(device.settle() instanceof LockActivity);
    }

    @Test
    public void minimumStrengthPolicy_weakMasterPassword_unlockOpensChangePassword() {
        Bundle restrictions = new Bundle();
        // The policy is set before the vault exists; "lemonade" is below the minimum strength of
        // 50.
        restrictions.putInt("restrictionMasterPasswordMinStrength", 50);
        Steps.restrict(restrictions);
        Steps.vault("lemonade", false);
        relaunch();
        Activity next = Steps.unlock(device, "lemonade");
        assertTrue(next instanceof ChangePasswordActivity);
        assertTrue(Device.texts(next).contains(next.getString(R.string.enter_password_restricted)));
        // The user is sent to change the password while the app stays unlocked.
        assertFalse(app().isLocked());
    }

    @Test
    public void deviceWithoutFingerprintSensor_setupWizardSetsMasterPassword() {
        // With the fingerprint service unavailable, the wizard must still complete with the master
        // password alone.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        Activity setup = device.launch();
        assertTrue(setup instanceof SetupActivity);
        UserSteps.next(device); // intro -> cloud backup
        UserSteps.next(device); // cloud backup -> set master password

        type(setup, R.id.password_edit_id, MASTER);
        type(setup, R.id.confirm_password, MASTER);
        UserSteps.next(device);
        Activity main = waitFor(MainActivity.class);
        assertFalse(((PKApplication) main.getApplication()).isLocked());
    }
}
